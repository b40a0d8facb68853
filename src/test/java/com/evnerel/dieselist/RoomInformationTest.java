/*
 * Checks what the room information screen writes to the realtime database and shows in the open
 * room: renaming and muting a group, blocking and unblocking a friend, and leaving a group down to
 * its deletion. Each test builds users and a room with ChatUsers, opens the room and then its
 * information, and drives the options sheet through option and confirm. All waits run the main
 * looper through Screens.waitUntil, so database writes, listeners and dialogs move on between
 * steps. later adds a second of looper time for work that was posted with a delay.
 */
package com.evnerel.dieselist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.google.firebase.database.DataSnapshot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

/**
 * Room information (ChatDetailInformationActivity, from the "info" button of a room's toolbar): rename and mute a
 * group, block and unblock a friend, leave a group, delete a room.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomInformationTest
{

  /** Taps a button of the room's options sheet. */
  private static void option(Activity information, int button)
      throws Exception
  {
    information.findViewById(R.id.action).performClick();
    // An always-true condition idles the main looper once, which is enough for the sheet to be
    // shown and attached under its tag.
    Screens.waitUntil(() -> true);
    // The sheet is found by its "chatInformation" tag in the support fragment manager, and its
    // buttons are found in its own dialog.
    final DialogFragment sheet = (DialogFragment) ((androidx.fragment.app.FragmentActivity) information).getSupportFragmentManager().findFragmentByTag("chatInformation");
    sheet.getDialog().findViewById(button).performClick();
    Screens.waitUntil(() -> true);
  }

  /**
   * Presses OK on the newest AlertDialog, so it must follow the step that showed the confirmation.
   */
  private static void confirm()
      throws Exception
  {
    ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Screens.waitUntil(() -> true);
  }

  @Test
  public void theAdminRenamesAndMutesAGroup()
      throws Exception
  {
    final ChatUsers.User bob = ChatUsers.signUp("bob");
    final ChatUsers.User carol = ChatUsers.signUp("carol");
    final ChatUsers.User alice = ChatUsers.signUp("alice");
    final String roomKey = ChatUsers.group(alice, bob, carol);
    // The group's generated name, read back from the database, is what opens its room from the
    // list.
    final Activity information = ChatUsers.openInformation(ChatUsers.openRoom(ChatUsers.snapshot("chat/rooms/" + roomKey + "/name").getValue().toString()));
    Screens.waitUntil(() -> information.findViewById(R.id.group_name) != null);
    ((EditText) information.findViewById(R.id.group_name)).setText("Weekend");
    // The validate button shows only once the name field holds a change, so the click waits for
    // it.
    Screens.waitUntil(() -> information.findViewById(R.id.validate).getVisibility() == View.VISIBLE);
    // The new name must reach chat/rooms/<room>/name.
    information.findViewById(R.id.validate).performClick();
    Screens.waitUntil(() -> "Weekend".equals(ChatUsers.read("chat/rooms/" + roomKey + "/name")));
    ((CheckBox) information.findViewById(R.id.mute_notification)).performClick();
    // Ticking the mute box writes has_muted on the user's own node under the room's members.
    Screens.waitUntil(() -> Boolean.TRUE.equals(ChatUsers.read("chat/members/" + roomKey + "/members/" + alice.id + "/has_muted")));
  }


  /** Lets the delayed work of the main thread run. */
  private static void later()
  {
    // idleFor moves the main looper's clock a second ahead and runs the tasks that fall due,
    // unlike idleMainLooper, which runs only the tasks due now.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
  }

  @Test
  public void aUserBlocksAFriendWhichDisablesTheChatThenUnblocksIt()
      throws Exception
  {
    final ChatUsers.User bob = ChatUsers.signUp("bob");
    final ChatUsers.User alice = ChatUsers.signUp("alice");
    final String roomKey = ChatUsers.friends(alice, bob);
    // The room stays open under the information, so its message field can be checked after each
    // toggle.
    final Activity room = ChatUsers.openRoom(bob.nickname);
    final Activity information = ChatUsers.openInformation(room);
    Screens.waitUntil(() -> information.findViewById(R.id.group_name) != null);
    // buttonTwo toggles blocking: the first press needs a confirmation, and the second unblocks at
    // once.
    option(information, R.id.buttonTwo);
    confirm();
    // The room's status becomes -1, and the block entry under the user records reported false,
    // unlike a report.
    Screens.waitUntil(() -> Long.valueOf(-1).equals(ChatUsers.read("chat/members/" + roomKey + "/status")));
    assertEquals(false, ChatUsers.read("chat/users/" + alice.id + "/blocked_users/" + bob.id + "/reported"));
    // The room updates its entry field only after a delay, so the clock is advanced before the
    // check.
    later();
    assertFalse(room.findViewById(R.id.slyce_messaging_edit_text_entry_field).isEnabled());

    option(information, R.id.buttonTwo);
    // Unblocking sets the status back to 1 and removes the whole blocked_users entry.
    Screens.waitUntil(() -> Long.valueOf(1).equals(ChatUsers.read("chat/members/" + roomKey + "/status")));
    assertNull(ChatUsers.read("chat/users/" + alice.id + "/blocked_users/" + bob.id));
    later();
    assertTrue(room.findViewById(R.id.slyce_messaging_edit_text_entry_field).isEnabled());
  }

  /** The user leaves the group from its information: the only option of a member, the second of its admin. */
  private static Activity leave(ChatUsers.User user, String roomKey, int button)
      throws Exception
  {
    // Signing in as the user first makes the room list and the sheet those of that member.
    ChatUsers.signIn(user);
    final Activity room = ChatUsers.openRoom(String.valueOf(ChatUsers.read("chat/rooms/" + roomKey + "/name")));
    final Activity information = ChatUsers.openInformation(room);
    Screens.waitUntil(() -> information.findViewById(R.id.group_name) != null);
    // The leave option's place depends on the role: buttonOne for a plain member, buttonTwo for an
    // admin.
    option(information, button);
    confirm();
    return room;
  }

  @Test
  public void aMemberLeavesAGroup()
      throws Exception
  {
    final ChatUsers.User bob = ChatUsers.signUp("bob");
    final ChatUsers.User carol = ChatUsers.signUp("carol");
    final ChatUsers.User alice = ChatUsers.signUp("alice");
    final String roomKey = ChatUsers.group(alice, bob, carol);
    leave(bob, roomKey, R.id.buttonOne);
    // A member has left once its node under the room's members is null; the user's own rooms entry
    // must be gone as well.
    Screens.waitUntil(() -> ChatUsers.read("chat/members/" + roomKey + "/members/" + bob.id) == null);
    assertNull(ChatUsers.read("chat/users/" + bob.id + "/rooms/" + roomKey));
    // The admin still has is_admin after a member leaves.
    assertEquals(true, ChatUsers.read("chat/members/" + roomKey + "/members/" + alice.id + "/is_admin"));
    DataSnapshot last = null;
    // The loop keeps the last child in key order, which is the newest message and must be the
    // leave notice.
    for (DataSnapshot message : ChatUsers.snapshot("chat/messages/" + roomKey).getChildren())
    {
      last = message;
    }
    assertEquals("leave_group", last.child("mime_type").getValue());
  }

  @Test
  public void theLastMemberLeavingDeletesTheRoomWhichClosesIt()
      throws Exception
  {
    final ChatUsers.User bob = ChatUsers.signUp("bob");
    final ChatUsers.User carol = ChatUsers.signUp("carol");
    final ChatUsers.User alice = ChatUsers.signUp("alice");
    final String roomKey = ChatUsers.group(alice, bob, carol);
    leave(bob, roomKey, R.id.buttonOne);
    // Bob's leaving made the first other member, Carol, an admin: leaving is her second option
    leave(carol, roomKey, R.id.buttonTwo);
    // Waiting until a single member node remains makes the admin's leave take the deletion path.
    Screens.waitUntil(() -> ChatUsers.snapshot("chat/members/" + roomKey + "/members").getChildrenCount() == 1);
    final Activity room = leave(alice, roomKey, R.id.buttonTwo);
    // Alone in the group: leaving offers to delete it
    assertEquals(room.getString(R.string.Dialog_button_deleteGroup_last_dieser), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    // Confirming deletes the room, its messages, its members node and the user's rooms entry.
    confirm();
    // Both nodes must be null before the other removals are checked.
    Screens.waitUntil(() -> ChatUsers.read("chat/rooms/" + roomKey) == null && ChatUsers.read("chat/messages/" + roomKey) == null);
    assertNull(ChatUsers.read("chat/members/" + roomKey));
    assertNull(ChatUsers.read("chat/users/" + alice.id + "/rooms/" + roomKey));
    // The room, still open below, says that it is gone and closes
    final AlertDialog gone = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(room.getString(R.string.ChatDetailInformation_deleted_conversation_message), shadowOf(gone).getMessage().toString());
    // Pressing OK on the deleted-room dialog must finish the room.
    gone.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Screens.waitUntil(room::isFinishing);
  }

}
