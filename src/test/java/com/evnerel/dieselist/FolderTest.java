/*
 * Tests folder screens at a fixed screen size after logging in through CalendarTest. The first
 * test checks the add-folder form's two rules: a sex must be picked and the nickname must not be
 * blank. The second creates a folder on the back end, edits its nickname, then deletes it. Both
 * edit and delete go through the options sheet helper, which idles the main looper so fragment
 * transactions and click handlers run before the test continues.
 */
package com.evnerel.dieselist;

import static com.evnerel.dieselist.RecordActionTest.next;
import static com.evnerel.dieselist.RecordActionTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Vibrator;
import android.view.View;
import android.widget.EditText;

import com.evnerel.dieselist.fragment.DieseListBottomDialogFragment;
import com.evnerel.dieselist.viewmodel.ActionViewModel;
import com.evnerel.dieselist.viewmodel.FolderViewModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * A folder (a person record) is created before its first action, edited and deleted from its own screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class FolderTest
{

  /**
   * Id of the dieser logged in before each test; folders are added and read back under it.
   */
  private long dieserId;

  @Before
  public void setUp()
      throws Exception
  {
    dieserId = CalendarTest.logIn();
  }

  @Test
  public void aNewFolderNeedsASexAndANickname()
      throws Exception
  {
    final ActionViewModel kiss = new ActionViewModel();
    kiss.setAction("action_kiss");
    // The form is opened as for a first kiss, with the action passed in the intent extra.
    final Activity addFolder = Screens.open(new Intent(RuntimeEnvironment.getApplication(), AddFolderActivity.class).putExtra("actionExtra", kiss));
    ((EditText) addFolder.findViewById(R.id.nickname)).setText("lea");
    // With a nickname but no sex, validate starts nothing and vibrates, seen as a positive
    // duration on the shadow vibrator.
    Screens.click(addFolder.findViewById(R.id.validate));
    assertNull(shadowOf(addFolder).getNextStartedActivity());
    assertTrue(shadowOf((Vibrator) addFolder.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds() > 0);

    ((EditText) addFolder.findViewById(R.id.nickname)).setText(" ");
    // Now a sex is picked but the nickname is a single space, which is rejected as blank and
    // marked with the nickname hint as the field's error.
    tap(addFolder.findViewById(R.id.male));
    addFolder.findViewById(R.id.validate).performClick();
    assertNull(shadowOf(addFolder).getNextStartedActivity());
    assertEquals(addFolder.getString(R.string.AddDiese_hint_nickname), ((EditText) addFolder.findViewById(R.id.nickname)).getError().toString());
  }

  @Test
  public void aFolderIsEditedThenDeletedFromItsScreen()
      throws Exception
  {
    // The folder gets one kiss action dated now; its key is all the folder screen is given, so the
    // nickname shown is loaded from the back end.
    final String key = CalendarTest.addFolder(dieserId, "Alice", "ali", new Object[] { "action_kiss", System.currentTimeMillis() });
    final FolderViewModel folder = new FolderViewModel();
    folder.setKey(key);
    final Activity folderScreen = Screens.open(new Intent(RuntimeEnvironment.getApplication(), FolderActivity.class).putExtra("folderExtra", folder));
    Screens.waitUntil(() -> Screens.texts(folderScreen.findViewById(R.id.nicknameFolder)).contains("ali"));

    // Edit: the sheet's first button opens the folder's form, filled in
    sheetButton(folderScreen, R.id.buttonOne);
    final Activity edit = Screens.open(next(folderScreen));
    final EditText nickname = edit.findViewById(R.id.nickname);
    assertEquals("ali", nickname.getText().toString());
    nickname.setText("alicia");
    Screens.click(edit.findViewById(R.id.validate));
    // Saving closes the form; the back end then holds the new nickname, and the open folder screen
    // refreshes to it.
    Screens.waitUntil(edit::isFinishing);
    assertEquals("alicia", CalendarTest.folders(dieserId).get(key).get("nickname"));
    Screens.waitUntil(() -> Screens.texts(folderScreen.findViewById(R.id.nicknameFolder)).contains("alicia"));

    // Delete, once confirmed
    sheetButton(folderScreen, R.id.buttonTwo);
    final AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(folderScreen.getString(R.string.Folder_delete_folder), shadowOf(confirm).getMessage().toString());
    confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Idling lets the positive button's handler run before the back end is polled.
    ShadowLooper.idleMainLooper();
    // folders throws a checked exception, which this lambda cannot, so it is rethrown unchecked;
    // the wait ends once the dieser has no folder left.
    Screens.waitUntil(() -> {
      try
      {
        return CalendarTest.folders(dieserId).isEmpty();
      }
      catch (Exception exception)
      {
        throw new IllegalStateException(exception);
      }
    });
    assertTrue(folderScreen.isFinishing());
  }

  /**
   * Opens the folder's options sheet from the toolbar and taps one of its buttons.
   */
  private static void sheetButton(Activity activity, int button)
  {
    // The sheet is a fragment tagged addConfirmationAAc; idling first commits its transaction so
    // findFragmentByTag can find it.
    activity.findViewById(R.id.options).performClick();
    ShadowLooper.idleMainLooper();
    final DieseListBottomDialogFragment sheet = (DieseListBottomDialogFragment) ((androidx.fragment.app.FragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("addConfirmationAAc");
    final View view = sheet.getDialog().findViewById(button);
    // A hidden button would still take performClick, so its visibility is checked first.
    assertEquals(View.VISIBLE, view.getVisibility());
    view.performClick();
    ShadowLooper.idleMainLooper();
  }

}
