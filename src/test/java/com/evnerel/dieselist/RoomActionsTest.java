/*
 * Drives the room information screen under Robolectric and checks what each action leaves in the
 * realtime database, in local files and in the next started activity. Each test signs users up,
 * pairs them as friends or a group with ChatUsers, opens the room and then its information, and
 * acts there. The helpers open the information and tap an option of the sheet tagged
 * "chatInformation", then the OK of its confirmation. Every step idles the main looper through
 * Screens.waitUntil, so the queued dialogs and listeners exist before the next tap.
 */
package com.evnerel.dieselist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.evnerel.dieselist.fragment.PhotoDieseFragment;
import com.google.firebase.FirebaseApp;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * More of a room's information (ChatDetailInformationActivity, from the "info" button of a room's toolbar): report a
 * friend, clear the conversation, and the group photo's picker.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomActionsTest
{

  /** The information of the friends' room, opened by the first user from the room. */
  private static Activity information(ChatUsers.User user, ChatUsers.User friend)
      throws Exception
  {
    // The room is found in the list by the friend's nickname.
    final Activity information = ChatUsers.openInformation(ChatUsers.openRoom(friend.nickname));
    // The information's rows bind only after their data arrives, so waiting for group_name lets
    // later findViewById calls on the information find their views.
    Screens.waitUntil(() -> information.findViewById(R.id.group_name) != null);
    return information;
  }

  /** Taps a button of the room's options sheet, then the OK of its confirmation. */
  private static void optionConfirmed(Activity information, int button)
      throws Exception
  {
    information.findViewById(R.id.action).performClick();
    // An always-true condition makes waitUntil idle the main looper exactly once, which lets the
    // sheet's fragment transaction commit before the fragment manager is asked for it.
    Screens.waitUntil(() -> true);
    final DialogFragment sheet = (DialogFragment) ((FragmentActivity) information).getSupportFragmentManager().findFragmentByTag("chatInformation");
    // The button is looked up in the sheet's own dialog, not in the activity, since the sheet
    // shows in a separate window.
    sheet.getDialog().findViewById(button).performClick();
    Screens.waitUntil(() -> true);
    ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Screens.waitUntil(() -> true);
  }

  @Test
  public void aUserReportsAFriendWhichBlocksTheRoomAndGoesHome()
      throws Exception
  {
    final ChatUsers.User bob = ChatUsers.signUp("bob");
    final ChatUsers.User alice = ChatUsers.signUp("alice");
    final String roomKey = ChatUsers.friends(alice, bob);
    final Activity information = information(alice, bob);
    // buttonThree is the report option of a friends' room; optionConfirmed also presses OK on its
    // confirmation.
    optionConfirmed(information, R.id.buttonThree);
    // The room's status turns to -1, the same value plain blocking writes, while the block entry
    // under the user carries reported true.
    Screens.waitUntil(() -> Long.valueOf(-1).equals(ChatUsers.read("chat/members/" + roomKey + "/status")));
    assertEquals(true, ChatUsers.read("chat/users/" + alice.id + "/blocked_users/" + bob.id + "/reported"));
    // Once the report is done, the information starts HomeActivity as its next activity.
    assertEquals(HomeActivity.class.getName(), shadowOf(information).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void aUserClearsTheConversationDownToItsFirstMessage()
      throws Exception
  {
    final ChatUsers.User bob = ChatUsers.signUp("bob");
    final ChatUsers.User alice = ChatUsers.signUp("alice");
    final String roomKey = ChatUsers.friends(alice, bob);
    // The first child in key order is the message that clearing must keep; next() would throw if
    // the new room held no message.
    final String first = ChatUsers.snapshot("chat/messages/" + roomKey).getChildren().iterator().next().getKey();
    String last = null;
    for (String text : new String[] { "One", "Two" })
    {
      // Each added message is typed image/jpeg, so clearing counts it among the photos whose
      // stored files go.
      final Map<String, Object> message = new HashMap<>();
      message.put("message", text);
      message.put("user", bob.id);
      message.put("timestamp", System.currentTimeMillis());
      message.put("mime_type", "image/jpeg");
      // push() makes a new key that sorts after the earlier ones, so after the loop last holds the
      // key of the newest message, "Two".
      last = FirebaseDatabase.getInstance().getReference().child("chat/messages/" + roomKey).push().getKey();
      FirebaseDatabase.getInstance().getReference().child("chat/messages/" + roomKey + "/" + last).updateChildren(message);
    }
    // The first message is a photo too: its stored file stays, the later photos' files go.
    FirebaseDatabase.getInstance().getReference().child("chat/messages/" + roomKey + "/" + first + "/mime_type").setValue("image/png");
    // Files sit under the app's files directory at firebase-storage/chat/rooms/<room>/media, one
    // per message key; mkdirs must return true, so the directory must not exist yet.
    final File media = new File(FirebaseApp.getInstance().getApplicationContext().getFilesDir(), "firebase-storage/chat/rooms/" + roomKey + "/media");
    assertTrue(media.mkdirs());
    for (String key : new String[] { first, last })
    {
      // Only the first and the newest messages get a one-byte file, both with the .jpeg suffix
      // even though the first is typed png; the middle message has none.
      Files.write(new File(media, key + ".jpeg").toPath(), new byte[] { 1 });
    }
    // A non-empty last_message lets the later wait for "" prove that clearing reset it.
    FirebaseDatabase.getInstance().getReference().child("chat/rooms/" + roomKey + "/last_message").setValue("Two");
    final Activity information = information(alice, bob);
    // buttonOne is the clear option.
    optionConfirmed(information, R.id.buttonOne);
    // Clearing is done when the room's messages are down to a single child.
    Screens.waitUntil(() -> ChatUsers.snapshot("chat/messages/" + roomKey).getChildrenCount() == 1);
    assertEquals(first, ChatUsers.snapshot("chat/messages/" + roomKey).getChildren().iterator().next().getKey());
    final File lastFile = new File(media, last + ".jpeg");
    Screens.waitUntil(() -> !lastFile.exists());
    // The first message's file must survive, while the wait above showed that the newest one's
    // went.
    assertTrue(new File(media, first + ".jpeg").exists());
    Screens.waitUntil(() -> "".equals(ChatUsers.read("chat/rooms/" + roomKey + "/last_message")));
    assertEquals(HomeActivity.class.getName(), shadowOf(information).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void theGroupPhotoOfTheInformationOpensThePhotoPicker()
      throws Exception
  {
    final ChatUsers.User bob = ChatUsers.signUp("bob");
    final ChatUsers.User carol = ChatUsers.signUp("carol");
    final ChatUsers.User alice = ChatUsers.signUp("alice");
    final String roomKey = ChatUsers.group(alice, bob, carol);
    // The group's room is opened by the name stored for it in the database.
    final Activity information = ChatUsers.openInformation(ChatUsers.openRoom(String.valueOf(ChatUsers.read("chat/rooms/" + roomKey + "/name"))));
    Screens.waitUntil(() -> information.findViewById(R.id.group_name) != null);
    final RecyclerView rows = information.findViewById(R.id.recyclerView);
    View nameRow = null;
    // Only the row holding group_name carries the group's avatar; the loop looks through the
    // recycler's attached children and keeps the last such row.
    for (int index = 0; index < rows.getChildCount(); index++)
    {
      if (rows.getChildAt(index).findViewById(R.id.group_name) != null)
      {
        nameRow = rows.getChildAt(index);
      }
    }
    // If no row showed group_name, nameRow is still null here and the click throws.
    nameRow.findViewById(R.id.avatar).performClick();
    final Intent photoIntent = shadowOf(information).getNextStartedActivity();
    // The photo screen gets the room key under the fragment's ROOM_KEY_EXTRA key.
    assertEquals(roomKey, photoIntent.getStringExtra(PhotoDieseFragment.Companion.getROOM_KEY_EXTRA()));
    // Storage and camera permissions are granted before the photo screen opens, so its picker runs
    // with them already held.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    final Activity photo = Screens.open(photoIntent);
    // The edition button lives on the toolbar that DieselistActivity exposes; Screens.click waits
    // until it has a listener.
    final Toolbar toolbar = ((DieselistActivity) photo).toolbar;
    Screens.click(toolbar.findViewById(R.id.edition));
    Screens.waitUntil(() -> true);
    // The picker asks for the camera or the gallery
    final AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    // Item 1 is the gallery, the second of camera and gallery; the choice takes effect only when
    // the positive button is pressed.
    shadowOf(choice).clickOnItem(1);
    choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Screens.waitUntil(() -> true);
    // The gallery is started for a result, as a pick from the internal image store.
    final ShadowActivity.IntentForResult gallery = shadowOf(photo).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
    assertEquals(MediaStore.Images.Media.INTERNAL_CONTENT_URI, gallery.intent.getData());
  }

}
