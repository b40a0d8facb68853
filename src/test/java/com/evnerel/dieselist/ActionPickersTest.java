/*
 * Records one action through the real screens, the action list, the folder picker and the add
 * form, and opens each of the form's three pickers as an activity started for a result.
 * pickerScreen starts a picker from a row of the form, the test taps its choices, and returnResult
 * then hands the picker's result back to the form, which Robolectric does not do by itself.
 * pickerScreen and returnResult must be called in pairs: the first only peeks at the started
 * request and the second removes it. Once the form is validated and shared, the test reads the
 * saved action from the database and checks that each pick is stored in lower case under its own
 * key in "extras", with no other keys.
 */
package com.evnerel.dieselist;

import static com.evnerel.dieselist.Screens.clickRow;
import static com.evnerel.dieselist.RecordActionTest.next;
import static com.evnerel.dieselist.RecordActionTest.waitForNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

/**
 * The place type, the positions and the extras of an action, each picked on its own screen while recording it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ActionPickersTest
{

  /**
   * The id of the user that CalendarTest.logIn signs up, under which the folder is written and
   * read.
   */
  private long dieserId;

  @Before
  public void setUp()
      throws Exception
  {
    dieserId = CalendarTest.logIn();
    // The user let the app know the location before: the form asks nothing when it shows
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
  }

  @Test
  public void thePlaceTypeThePositionAndTheExtrasPickedAreSavedWithTheAction()
      throws Exception
  {
    // A folder with no actions, so the one read back at the end is the recorded one.
    final String folderKey = CalendarTest.addFolder(dieserId, "Max", "max");
    final Activity actions = Screens.open(new Intent(RuntimeEnvironment.getApplication(), ActionActivity.class));
    clickRow(actions.findViewById(R.id.recyclerView), actions.getString(R.string.Action_diese));
    final Activity picker = Screens.open(next(actions));
    // The folder is picked by its nickname.
    clickRow(picker.findViewById(R.id.folderPickerRecyclerView), "max");
    final Activity addAction = Screens.open(next(picker));

    // The place type: a building, picked in its list
    final Activity placeType = pickerScreen(addAction, R.id.place);
    // The building button opens a list dialog; its "Office" item is saved as "office".
    Screens.click(placeType.findViewById(R.id.building));
    ShadowLooper.idleMainLooper();
    clickItem(ShadowDialog.getLatestDialog(), "Office");
    returnResult(addAction, placeType);

    // A position, checked in the grid
    final Activity positions = pickerScreen(addAction, R.id.position);
    final RecyclerView grid = positions.findViewById(R.id.recyclerView);
    // A one-cell array lets the lambda hand out the view it finds.
    final View[] missionary = new View[1];
    // The grid fills asynchronously, so the test waits until a row showing "Missionary" is bound
    // and keeps that row's image.
    Screens.waitUntil(() -> {
      for (int index = 0; index < grid.getChildCount(); index++)
      {
        if (Screens.texts(grid.getChildAt(index)).contains("Missionary"))
        {
          missionary[0] = grid.getChildAt(index).findViewById(R.id.image);
          return true;
        }
      }
      return false;
    });
    missionary[0].performClick();
    ShadowLooper.idleMainLooper();
    positions.findViewById(R.id.validate).performClick();
    returnResult(addAction, positions);

    // The extras: a support among several, a costume in its list
    final Activity extras = pickerScreen(addAction, R.id.extra);
    extras.findViewById(R.id.support).performClick();
    ShadowLooper.idleMainLooper();
    // The supports dialog needs its positive button after the item is checked, whereas the costume
    // list takes a single tap.
    final AlertDialog supports = (AlertDialog) ShadowDialog.getLatestDialog();
    clickItem(supports, "Sofa");
    supports.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    extras.findViewById(R.id.costume).performClick();
    ShadowLooper.idleMainLooper();
    clickItem(ShadowDialog.getLatestDialog(), "Uniform");
    extras.findViewById(R.id.validate).performClick();
    returnResult(addAction, extras);

    addAction.findViewById(R.id.validate).performClick();
    final Activity share = Screens.open(next(addAction));
    Screens.click(share.findViewById(R.id.slyce_messaging_image_view_send));
    // Sharing finishes the share screen, and only then is the action read back.
    waitForNext(share);
    // The first value of the folder's actions map, the single action recorded here.
    final Map<?, ?> action = (Map<?, ?>) ((Map<?, ?>) CalendarTest.folders(dieserId).get(folderKey).get("actions")).values().iterator().next();
    final Map<?, ?> saved = (Map<?, ?>) action.get("extras");
    assertEquals(Collections.singletonList("office"), saved.get("place"));
    assertEquals(Collections.singletonList("missionary"), saved.get("position"));
    assertEquals(Collections.singletonList("sofa"), saved.get("support"));
    assertEquals(Collections.singletonList("uniform"), saved.get("costume"));
    // Exactly these four keys, sorted so that the map's order does not matter.
    assertEquals(Arrays.asList("costume", "place", "position", "support"), saved.keySet().stream().map(String::valueOf).sorted().toList());
  }

  /**
   * Taps the row of the action's form that opens a picker, and shows the picker.
   */
  private static Activity pickerScreen(Activity addAction, int row)
      throws Exception
  {
    addAction.findViewById(row).performClick();
    // Peeking leaves the request queued, so returnResult can take the same one off later.
    final ShadowActivity.IntentForResult started = shadowOf(addAction).peekNextStartedActivityForResult();
    assertNotNull(started);
    return Screens.open(started.intent);
  }

  /**
   * Hands the result of the picker, once it has finished, to the action's form, as Android does.
   */
  private static void returnResult(Activity addAction, Activity picker)
  {
    // Idling lets the picker's finish run before it is checked.
    ShadowLooper.idleMainLooper();
    assertEquals(true, picker.isFinishing());
    // Removing the request here keeps the next pickerScreen from peeking at a stale one.
    final ShadowActivity.IntentForResult started = shadowOf(addAction).getNextStartedActivityForResult();
    // receiveResult delivers the picker's result code and data to the form's onActivityResult.
    shadowOf(addAction).receiveResult(started.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    ShadowLooper.idleMainLooper();
  }

  /**
   * Taps the item of the dialog's list that shows the label.
   */
  private static void clickItem(Dialog dialog, String label)
  {
    // Works with the androidx and the platform AlertDialog; any other dialog fails the cast.
    final ListView list = dialog instanceof AlertDialog ? ((AlertDialog) dialog).getListView() : ((android.app.AlertDialog) dialog).getListView();
    for (int position = 0; position < list.getAdapter().getCount(); position++)
    {
      // An item matches when its string value equals the label exactly, so "Sofa" does not match
      // "sofa".
      if (label.equals(String.valueOf(list.getAdapter().getItem(position))))
      {
        list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        ShadowLooper.idleMainLooper();
        return;
      }
    }
    // Fails the test when no item of the list shows the label.
    throw new AssertionError(label + " is not in the list");
  }

}
