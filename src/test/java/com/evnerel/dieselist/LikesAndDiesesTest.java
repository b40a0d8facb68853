/*
 * Checks two screens under Robolectric against the back-end, reached through DieselistServices:
 * the list of who liked a diese and the picker of one's dieses. Each test starts from a freshly
 * logged-in account whose preferences already hold a PIN and a seen tutorial. It then creates its
 * own dieses and likes, and the first test also checks that a forced likes read drops the other
 * likes cached under the same kind.
 */
package com.evnerel.dieselist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evnerel.dieselist.fragment.ActionDetailFragment;
import com.evnerel.dieselist.fragment.LikesFragment;
import com.evnerel.dieselist.viewmodel.Diese;
import com.evnerel.dieselist.viewmodel.Dieser;
import com.evnerel.dieselist.viewmodel.Like;
import com.evnerel.dieselist.viewmodel.PushMessage;
import com.evnerel.dieselist.ws.DieselistServices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * Who liked a diese and the picker of one's dieses.
 */
@RunWith(RobolectricTestRunner.class)
public class LikesAndDiesesTest
{

  /**
   * Seeded from nanoTime, so nicknames built with it differ across runs as well as within one;
   * each use increments it first.
   */
  private static long counter = System.nanoTime();

  private Dieser me;

  @Before
  public void logIn()
      throws Exception
  {
    me = Screens.logIn("Liked" + (++counter)).content;
    // The PIN once chosen and the tutorial once seen, as the app remembers them.
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("savedPin", "1234").putBoolean("haveSeenTutorials", true).commit();
  }

  @Test
  public void theLikersOfADieseAreListedWithoutOneselfAndOpenTheirProfile()
      throws Exception
  {
    final long dieseId = addDiese(me, "Alex").id;
    final long otherDieseId = addDiese(me, "Sam").id;
    // Reading the other diese's likes from cache stores an empty list under its key and lists that
    // key for the Like kind.
    assertEquals(0, DieselistServices.getInstance().getLikes(true, String.valueOf(otherDieseId), "diese").size());
    final Dieser fan = DieselistServices.getInstance().addDieser(account("Fan")).content;
    // Each addLike remembers the Like token; the null id is sent as the string 'null'.
    DieselistServices.getInstance().addLike(null, dieseId, fan.getId());
    DieselistServices.getInstance().addLike(null, dieseId, me.getId());
    DieselistServices.getInstance().addLike(null, otherDieseId, fan.getId());
    // The fromCache false flag and the held token send this read to the server, remove the other
    // Like keys from the data cache and discard the token.
    final ArrayList<Like> likes = new ArrayList<>(DieselistServices.getInstance().getLikes(false, String.valueOf(dieseId), "diese"));
    // The fan's like and one's own, but not the fan's like on the other diese.
    assertEquals(2, likes.size());
    // The likes of the other diese, cached before, are read anew too
    assertEquals(1, DieselistServices.getInstance().getLikes(true, String.valueOf(otherDieseId), "diese").size());

    // Both likes are passed to the screen, yet it shows one row, the fan's, so one's own like is
    // left out.
    final Activity likers = Screens.open(new Intent(RuntimeEnvironment.getApplication(), LikesActivity.class).putExtra(LikesFragment.LIKES_EXTRA, likes));
    final RecyclerView list = likers.findViewById(fr.evnerel.dieselist.R.id.recyclerView);
    Screens.waitUntil(() -> list.getChildCount() == 1);
    assertEquals(fan.getNickName(), ((TextView) list.getChildAt(0).findViewById(fr.evnerel.dieselist.R.id.dieserNickName)).getText().toString());

    // Clicking the row starts the profile with the liker as its dieserExtra.
    list.getChildAt(0).performClick();
    final Intent profile = shadowOf(likers).getNextStartedActivity();
    assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
    assertEquals(fan.getId(), ((Dieser) profile.getSerializableExtra("dieserExtra")).getId());
  }

  @Test
  public void thePickerListsOnesDiesesFiltersThemAndConfirmsThePickedOne()
      throws Exception
  {
    addDiese(me, "Alex");
    addDiese(me, "Sam");
    // As the "had confirm" button of the diese counter starts it.
    final Activity picker = Screens.open(new Intent(RuntimeEnvironment.getApplication(), DiesePickerActivity.class));
    final RecyclerView list = picker.findViewById(fr.evnerel.dieselist.R.id.recyclerView);
    // Both dieses appear, Alex before Sam.
    Screens.waitUntil(() -> list.getChildCount() == 2);
    assertEquals("Alex", name(list, 0));
    assertEquals("Sam", name(list, 1));

    ((EditText) picker.findViewById(R.id.search_view)).setText("sa");
    Screens.waitUntil(() -> list.getChildCount() == 1);
    assertEquals("Sam", name(list, 0));

    // Picking a row starts AddActionActivity with the chosen diese and finishes the picker.
    list.getChildAt(0).performClick();
    final Intent confirm = shadowOf(picker).getNextStartedActivity();
    assertEquals(AddActionActivity.class.getName(), confirm.getComponent().getClassName());
    assertEquals("Sam", ((Diese) confirm.getSerializableExtra(ActionDetailFragment.Companion.getDIESE_EXTRA())).firstName);
    assertTrue(picker.isFinishing());
  }

  private static Dieser account(String name)
  {
    final Dieser dieser = new Dieser();
    dieser.setNickName(name + (++counter));
    dieser.setMail(dieser.getNickName().toLowerCase() + "@mail.example");
    dieser.setPassword("secret");
    return dieser;
  }

  /**
   * A diese of the dieser, added on the back-end.
   */
  static PushMessage addDiese(Dieser dieser, String firstName)
      throws Exception
  {
    final Diese diese = new Diese();
    // dieserId is a string field, so the numeric id is converted.
    diese.dieserId = String.valueOf(dieser.getId());
    diese.firstName = firstName;
    return DieselistServices.getInstance().addDiese(diese);
  }

  private static String name(RecyclerView list, int row)
  {
    // Reads the dieserName text shown in the given row.
    return ((TextView) list.getChildAt(row).findViewById(fr.evnerel.dieselist.R.id.dieserName)).getText().toString();
  }

}
