/*
 * Robolectric tests that drive the action detail screen, the diese map screen and the profile's
 * map through real activities, checking both the intents they start and what ends up in the
 * database. setUp logs a user in through CalendarTest.logIn; the tests write their data with
 * CalendarTest.addFolder or DieselistServices, open screens with Screens and follow started
 * intents with next. sheetButton opens the toolbar's options sheet and taps one of its buttons,
 * and onlyAction reads back the single action of a folder. The first test needs the order share,
 * edit, delete, because the detail screen stays open through all three and only the delete
 * finishes it.
 */
package com.evnerel.dieselist;

import static com.evnerel.dieselist.RecordActionTest.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.evnerel.dieselist.fragment.AddRoomFragment;
import com.evnerel.dieselist.fragment.DieseListBottomDialogFragment;
import com.evnerel.dieselist.fragment.DieseMapFragment;
import com.evnerel.dieselist.fragment.ActionDetailFragment;
import com.evnerel.dieselist.viewmodel.Diese;
import com.evnerel.dieselist.viewmodel.Dieser;
import com.evnerel.dieselist.ws.DieselistServices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * One action's detail, with its folder, and what its owner can do with it; the map of a diese, and of
 * the dieser's dieses from the profile.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ActionDetailTest
{

  /**
   * The id of the logged-in user; setUp sets it, and the first test replaces it with the owner's
   * id so that folders are written and read under the owner.
   */
  private long dieserId;

  @Before
  public void setUp()
      throws Exception
  {
    // logIn also removes every folder in the database, so each test starts with none.
    dieserId = CalendarTest.logIn();
  }

  @Test
  public void theOwnerSharesWithTheirOnlyFriendEditsAndDeletesAnActionFromItsDetail()
      throws Exception
  {
    final ChatUsers.User bob = ChatUsers.signUp("bob");
    final ChatUsers.User owner = ChatUsers.signUp("owner");
    // The owner's only friend
    final String roomKey = ChatUsers.friends(owner, bob);
    // From here the folder written and read back belongs to the owner, not to the user setUp
    // logged in.
    dieserId = owner.id;
    // One folder holding a single kiss action stamped now, so the home list shows exactly one row
    // for it.
    final String folderKey = CalendarTest.addFolder(dieserId, "Alice", "ali", new Object[] { "action_kiss", System.currentTimeMillis() });
    final Activity home = Screens.start();
    final RecyclerView rows = home.findViewById(R.id.actionRecyclerView);
    // The list fills only after the folders are read, so the test waits for its one row before
    // tapping it.
    Screens.waitUntil(() -> rows.getChildCount() == 1);
    rows.getChildAt(0).performClick();
    final Activity detail = Screens.open(next(home));
    // The detail is taken as ready once its profile part shows the folder's nickname.
    Screens.waitUntil(() -> Screens.texts(detail.findViewById(R.id.profile)).contains("ali"));

    // The folder link
    Screens.click(detail.findViewById(R.id.frame));
    // Only the started intent is checked; the folder screen itself is never opened.
    final Intent folder = next(detail);
    assertEquals(FolderActivity.class.getName(), folder.getComponent().getClassName());

    // Share
    sheetButton(detail, R.id.buttonOne);
    final Intent share = next(detail);
    assertEquals(AddRoomActivity.class.getName(), share.getComponent().getClassName());
    // The share screen must come up in the mode that shares an action, not another room mode.
    assertEquals(AddRoomFragment.RoomModeType.SHARE_ACTION, share.getSerializableExtra(AddRoomFragment.Companion.getROOM_MODE_EXTRA()));
    final Activity shareWith = Screens.open(share);
    Screens.clickRow(shareWith.findViewById(R.id.recyclerView), bob.nickname);
    Screens.click(shareWith.findViewById(R.id.slyce_messaging_image_view_send));
    // Sending writes the action's type as the mime type of the room shared by owner and bob, so
    // the test waits on that database value.
    Screens.waitUntil(() -> "action_kiss".equals(ChatUsers.read("chat/rooms/" + roomKey + "/mime_type")));

    // Edit, saved in place
    sheetButton(detail, R.id.buttonTwo);
    final Activity edit = Screens.open(next(detail));
    ((EditText) edit.findViewById(R.id.comment)).setText("again");
    Screens.click(edit.findViewById(R.id.validate));
    // The edit screen finishes once it has saved.
    Screens.waitUntil(edit::isFinishing);
    // The comment lands on the same action rather than a new one, which is why onlyAction still
    // finds a single entry.
    assertEquals("again", onlyAction(folderKey).get("comment"));

    // Delete, once confirmed
    sheetButton(detail, R.id.buttonDelete);
    // Delete only asks first; nothing is removed until the positive button is tapped.
    final AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(detail.getString(R.string.Action_delete_action), shadowOf(confirm).getMessage().toString());
    confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Screens.waitUntil(detail::isFinishing);
    // With its only action gone the folder has no "actions" key at all, while the folder itself is
    // still there.
    assertFalse(CalendarTest.folders(dieserId).get(folderKey).containsKey("actions"));
  }

  @Test
  public void theMapOfADieseShowsOverItsDiese()
      throws Exception
  {
    // The diese travels whole in the intent extra, so nothing is written to the database for this
    // test.
    final Diese diese = new Diese();
    diese.id = 1L;
    diese.nickName = "bobby";
    diese.latitude = 48.85;
    diese.longitude = 2.35;
    final FragmentActivity map = (FragmentActivity) Screens.open(new Intent(RuntimeEnvironment.getApplication(), DieseMapActivity.class)
        .putExtra(ActionDetailFragment.Companion.getDIESE_EXTRA(), diese));
    assertFalse(map.isFinishing());
    assertTrue(map.getSupportFragmentManager().getFragments().stream().anyMatch(fragment -> fragment instanceof DieseMapFragment));
    assertEquals(map.getString(R.string.DieseMap_title), ((DieselistActivity) map).getToolbar().getTitle().toString());
  }

  @Test
  public void theMapOfTheProfileHasTheLocatedDiesesOfTheDieser()
      throws Exception
  {
    // Two located dieses of the logged-in user, added through the service in the order Alex then
    // Sam.
    for (String firstName : new String[] { "Alex", "Sam" })
    {
      final Diese diese = new Diese();
      diese.dieserId = String.valueOf(dieserId);
      diese.firstName = firstName;
      diese.latitude = 48.85;
      diese.longitude = 2.35;
      DieselistServices.getInstance().addDiese(diese);
    }
    final FragmentActivity map = (FragmentActivity) ProfileTest.openFromMyProfile(R.id.dieseMap, DieseMapActivity.class);
    assertEquals("Map", ((DieselistActivity) map).getToolbar().getTitle().toString());
    // The map draws nothing here (no Google Play services): what it would place is the dieser's dieses
    final Fragment fragment = map.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    // Nothing is drawn, so the test reads the fragment's private "dieser" field by reflection to
    // see what the map would place.
    final Dieser dieser = ReflectionHelpers.getField(fragment, "dieser");
    assertEquals(dieserId, (long) dieser.getId());
    // The dieses come back in the order they were added.
    assertEquals(Arrays.asList("Alex", "Sam"), dieser.dieselist.stream().map(diese -> diese.firstName).collect(Collectors.toList()));
    assertTrue(dieser.dieselist.stream().allMatch(diese -> diese.latitude == 48.85 && diese.longitude == 2.35));
  }

  @SuppressWarnings("unchecked")
  private Map<String, Object> onlyAction(String folderKey)
      throws Exception
  {
    // Takes the first value of the folder's actions map, which is the only one in the test that
    // calls it; a folder with no "actions" key fails here.
    return (Map<String, Object>) ((Map<String, Object>) CalendarTest.folders(dieserId).get(folderKey).get("actions")).values().iterator().next();
  }

  /**
   * Opens the action's options sheet from the toolbar and taps one of its buttons.
   */
  private static void sheetButton(Activity activity, int button)
  {
    activity.findViewById(R.id.options).performClick();
    // Idling lets the sheet fragment be added under the tag "addConfirmation" before it is looked
    // up.
    ShadowLooper.idleMainLooper();
    final DieseListBottomDialogFragment sheet = (DieseListBottomDialogFragment) ((FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("addConfirmation");
    final View view = sheet.getDialog().findViewById(button);
    // A hidden button fails here, before a tap that would do nothing.
    assertEquals(View.VISIBLE, view.getVisibility());
    view.performClick();
    // Idling again runs what the tap posted before the test goes on.
    ShadowLooper.idleMainLooper();
  }

}
