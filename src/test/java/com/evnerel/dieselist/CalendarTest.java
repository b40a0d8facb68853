/*
 * Tests the calendar home tab and holds the helpers that the other action tests share: logIn,
 * addFolder, folders, markedDays, tapDay and find. Folders live in the database under
 * chat/folders, each with a "user" field holding the owner's id and an "actions" map keyed by push
 * keys; addFolder writes one there and folders reads back those whose user matches. markedDays and
 * tapDay work on the month view from outside, one by recording what it draws and the other by
 * working out where a day's cell is and touching it. Database calls run asynchronously, so writes
 * are followed by idling the main looper and reads wait on a flag.
 */
package com.evnerel.dieselist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.evnerel.dieselist.calendar.CustomMonthView;
import com.evnerel.dieselist.viewmodel.ActionViewModel;
import com.evnerel.dieselist.viewmodel.Diese;
import com.evnerel.dieselist.ws.DieselistServices;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The calendar home tab, over the folders that the user's actions are kept in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class CalendarTest
{

  private long dieserId;

  @Before
  public void setUp()
      throws Exception
  {
    dieserId = logIn();
  }

  /**
   * A user logged in the way the app remembers one (ChatUsers.signUp); the other job tests of the actions share it.
   */
  static long logIn()
      throws Exception
  {
    // Signs up a user under the name "cal" and keeps its id.
    final long dieserId = ChatUsers.signUp("cal").id;
    // The back-end stand-in counts its ids from 1 again when another test sandbox restarts it, while the database
    // keeps what earlier tests wrote: the folders of a former user with this id go
    FirebaseDatabase.getInstance().getReference().child("chat").child("folders").removeValue();
    // Idling lets the removal go through before the test writes anything.
    ShadowLooper.idleMainLooper();
    return dieserId;
  }

  @Test
  public void theCalendarMarksTheDaysOfTheActionsAndListsThoseOfTheSelectedDay()
      throws Exception
  {
    final GregorianCalendar today = new GregorianCalendar();
    // The other day is the 15th, or the 14th when today is the 15th, so the two actions fall on
    // different days of the current month.
    final int otherDay = today.get(GregorianCalendar.DAY_OF_MONTH) == 15 ? 14 : 15;
    final GregorianCalendar other = new GregorianCalendar(today.get(GregorianCalendar.YEAR), today.get(GregorianCalendar.MONTH), otherDay, 12, 0);
    // A kiss action today and a date action on the other day, both in one folder.
    final String folderKey = addFolder(dieserId, "Alice", "ali", new Object[] { "action_kiss", today.getTimeInMillis() },
        new Object[] { "action_date", other.getTimeInMillis() });

    final Activity home = Screens.start();
    assertTrue(home instanceof HomeActivity);
    final RecyclerView rows = home.findViewById(R.id.actionRecyclerView);
    // Only today's action is listed at first, so the list settles at one row.
    Screens.waitUntil(() -> rows.getChildCount() == 1);
    final CustomMonthView monthView = find(home.getWindow().getDecorView(), CustomMonthView.class);
    final List<String> marked = markedDays(monthView);
    assertTrue(marked.toString(), marked.contains(String.valueOf(today.get(GregorianCalendar.DAY_OF_MONTH))));
    assertTrue(marked.toString(), marked.contains(String.valueOf(otherDay)));
    // The row's first text is the kiss label.
    assertEquals(home.getString(R.string.Action_kiss), Screens.texts(rows.getChildAt(0)).get(0));

    // A tap on the other day lists its action; a tap on the row shows that action's detail
    tapDay(monthView, otherDay);
    Screens.waitUntil(() -> rows.getChildCount() == 1 && Screens.texts(rows.getChildAt(0)).contains(home.getString(R.string.Action_date)));
    rows.getChildAt(0).performClick();
    final Intent detail = shadowOf(home).getNextStartedActivity();
    assertEquals(ActionDetailActivity.class.getName(), detail.getComponent().getClassName());
    // The detail intent carries the action under "actionExtra", with its folder's key.
    assertEquals(folderKey, ((ActionViewModel) detail.getSerializableExtra("actionExtra")).getFolderKey());

    home.findViewById(R.id.addAction).performClick();
    assertEquals(ActionActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void theDiesesOfTheFormerListBecomeFoldersWhenTheUserHasNone()
      throws Exception
  {
    final Diese diese = new Diese();
    diese.dieserId = String.valueOf(dieserId);
    diese.firstName = "Bob";
    diese.nickName = "bobby";
    diese.dateInMillisecond = System.currentTimeMillis();
    // The user has a diese from the former list and no folder at all.
    DieselistServices.getInstance().addDiese(diese);

    final Activity home = Screens.start();
    final RecyclerView rows = home.findViewById(R.id.actionRecyclerView);
    Screens.waitUntil(() -> rows.getChildCount() == 1);
    // The row shows the diese label and the nickname of the diese.
    assertEquals(Arrays.asList(home.getString(R.string.Action_diese), "bobby"), Screens.texts(rows.getChildAt(0)));
    final Map<String, Map<String, Object>> folders = folders(dieserId);
    assertEquals(1, folders.size());
    // Exactly one folder is created for the user, taking the diese's first name.
    assertEquals("Bob", folders.values().iterator().next().get("firstname"));
  }

  /**
   * Writes a folder of the logged-in user, with actions given as { type, timestamp }, where the app keeps them.
   */
  static String addFolder(long dieserId, String firstname, String nickname, Object[]... actions)
  {
    final DatabaseReference folder = FirebaseDatabase.getInstance().getReference().child("chat").child("folders").push();
    final Map<String, Object> values = new HashMap<>();
    // The id is stored as a long, the same type that folders matches with equalTo.
    values.put("user", dieserId);
    values.put("firstname", firstname);
    values.put("nickname", nickname);
    values.put("sex", "FEMALE");
    values.put("emoji", "\uD83D\uDE00");
    values.put("timestamp", System.currentTimeMillis());
    final Map<String, Object> actionValues = new HashMap<>();
    for (Object[] action : actions)
    {
      final Map<String, Object> value = new HashMap<>();
      value.put("action", action[0]);
      value.put("timestamp", action[1]);
      // push only makes a key here; the actions are written with the folder by setValue below.
      actionValues.put(folder.child("actions").push().getKey(), value);
    }
    values.put("actions", actionValues);
    // The whole folder is written in one setValue, and idling lets the write complete before its
    // key is returned.
    folder.setValue(values);
    ShadowLooper.idleMainLooper();
    return folder.getKey();
  }

  /**
   * The folders of the user, as the database holds them.
   */
  @SuppressWarnings("unchecked")
  static Map<String, Map<String, Object>> folders(long dieserId)
      throws Exception
  {
    final Map<String, Map<String, Object>> folders = new HashMap<>();
    // A one-cell flag that the listener can set, which waitUntil polls.
    final boolean[] read = new boolean[1];
    FirebaseDatabase.getInstance().getReference().child("chat").child("folders").orderByChild("user").equalTo(dieserId).addListenerForSingleValueEvent(new ValueEventListener()
    {
      @Override
      public void onDataChange(DataSnapshot snapshot)
      {
        // The value is null when no folder belongs to the user; the map then stays empty, and the
        // flag is still set.
        if (snapshot.getValue() != null)
        {
          folders.putAll((Map<String, Map<String, Object>>) snapshot.getValue());
        }
        read[0] = true;
      }

      @Override
      public void onCancelled(DatabaseError error)
      {
      }
    });
    Screens.waitUntil(() -> read[0]);
    return folders;
  }

  /**
   * The numbers of the days that the month view draws with an action icon.
   */
  static List<String> markedDays(View monthView)
  {
    final List<String> marked = new ArrayList<>();
    // The bitmap is at least 1 by 1, since Bitmap.createBitmap rejects a zero width or height, as
    // in a view not yet laid out.
    final Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, monthView.getWidth()), Math.max(1, monthView.getHeight()), Bitmap.Config.ARGB_8888))
    {
      // Set by any bitmap drawn with this overload, taken as an action icon.
      private boolean icon;

      @Override
      public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint)
      {
        icon = true;
      }

      @Override
      public void drawText(String text, float x, float y, Paint paint)
      {
        // A text drawn right after a bitmap is taken as a marked day; the flag is cleared after
        // every text, so a bitmap, then "12", then "13" gives only "12".
        if (icon)
        {
          marked.add(text);
        }
        icon = false;
      }
    };
    // The overridden calls only record, so nothing is actually painted.
    monthView.draw(canvas);
    return marked;
  }

  /**
   * Taps the cell of the day of the shown month, as the month view lays its rows of seven days out.
   */
  static void tapDay(View monthView, int day)
  {
    // The first day of the current month, so the month view must be showing that month.
    final GregorianCalendar first = new GregorianCalendar();
    first.set(GregorianCalendar.DAY_OF_MONTH, 1);
    // Counts the empty cells before day 1 in weeks starting on Monday; DAY_OF_WEEK runs from
    // Sunday as 1, so a Wednesday (4) gives (4 - 2 + 7) % 7 = 2 and a Sunday gives 6.
    final int lead = (first.get(GregorianCalendar.DAY_OF_WEEK) - GregorianCalendar.MONDAY + 7) % 7;
    // With a lead of 2, day 15 sits at cell 16.
    final int index = lead + day - 1;
    final float width = monthView.getWidth() / 7f;
    // A lead of 2 and a 31-day month fill 33 cells, so ceil(33 / 7) = 5 rows.
    final int rows = (int) Math.ceil((lead + first.getActualMaximum(GregorianCalendar.DAY_OF_MONTH)) / 7d);
    final float height = monthView.getHeight() / (float) rows;
    // The centre of the cell: cell 16 is in column 16 % 7 = 2 and row 16 / 7 = 2.
    final float x = (index % 7) * width + width / 2;
    final float y = (index / 7) * height + height / 2;
    final long time = SystemClock.uptimeMillis();
    // A down and an up 50 ms later at the same point make a tap, and idling runs what the view
    // posts in answer.
    monthView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
    monthView.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
    ShadowLooper.idleMainLooper();
  }

  /**
   * Searches depth-first in child order and returns the first view of the type, or null when the
   * tree holds none.
   */
  static <T extends View> T find(View view, Class<T> type)
  {
    if (type.isInstance(view))
    {
      return type.cast(view);
    }
    if (view instanceof ViewGroup)
    {
      for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++)
      {
        final T found = find(((ViewGroup) view).getChildAt(index), type);
        if (found != null)
        {
          return found;
        }
      }
    }
    return null;
  }

}
