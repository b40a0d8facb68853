/*
 * Tests two outcomes of a friend request between two users signed up through ChatUsers. The
 * request helper signs in as the requester, creates the one-to-one room directly through
 * AddRoomFragment's createNewRoom, and returns its key once the room's messages and pending status
 * are in the database. One test opens the conversation of an already-connected friend from the
 * add-friend search dialog. The other signs in as the receiver, answers no in the room, and checks
 * every chat node for the room is removed.
 */
package com.evnerel.dieselist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.evnerel.dieselist.fragment.AddRoomFragment;
import com.evnerel.dieselist.fragment.ChatFragment;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * More of adding a friend: the dialog of a friend row found by the add-friend search (SendMessageDialog), and the
 * "no" answer to a friend request in the chat.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendRequestTest
{

  /** The friend request of the user to the other one, as a tap on a searched row makes it; gives the room's key. */
  private static String request(ChatUsers.User user, ChatUsers.User other)
      throws Exception
  {
    // The room is created as this user, so the requester is the one signed in.
    ChatUsers.signIn(user);
    final DatabaseReference chat = FirebaseDatabase.getInstance().getReference().getRoot().child("chat");
    // Each chat child is passed separately; the other user is the only entry of a mutable list,
    // with its id as a string.
    final String roomKey = AddRoomFragment.Companion.createNewRoom(chat.child("rooms"), chat.child("users"), chat.child("messages"), chat.child("members"), user.id,
        new java.util.ArrayList<>(List.of(new AddRoomFragment.ChatDieserBusinessWrapper(String.valueOf(other.id), String.valueOf(other.id), null, other.nickname, null, false, -1, false))),
        user.nickname, System.currentTimeMillis(), false);
    // The writes land after createNewRoom returns, so the helper waits for the messages node and a
    // members status of 0, the pending state that accepting turns into 1.
    Screens.waitUntil(() -> ChatUsers.read("chat/messages/" + roomKey) != null && Long.valueOf(0).equals(ChatUsers.read("chat/members/" + roomKey + "/status")));
    return roomKey;
  }

  @Test
  public void aFriendFoundByTheSearchOffersToOpenTheConversation()
      throws Exception
  {
    final ChatUsers.User bob = ChatUsers.signUp("bob");
    final ChatUsers.User alice = ChatUsers.signUp("alice");
    // Their existing friendship's room key is what the conversation opened from the search must
    // carry.
    final String roomKey = ChatUsers.friends(alice, bob);
    final Activity addFriends = FriendsAndGroupsTest.openFromNewSheet(R.id.buttonOne);
    ((EditText) addFriends.findViewById(R.id.search)).setText(bob.nickname);
    final RecyclerView list = addFriends.findViewById(R.id.recyclerView);
    final String connected = addFriends.getString(R.string.Addfriends_connected);
    // A connected friend's row shows both the nickname and the connected label.
    Screens.waitUntil(() -> Screens.texts(list).contains(bob.nickname) && Screens.texts(list).contains(connected));
    Screens.clickRow(list, bob.nickname);
    // The tapped row opens a dialog fragment tagged dialog_send_text whose message is that same
    // connected label.
    final DialogFragment dialog = (DialogFragment) ((FragmentActivity) addFriends).getSupportFragmentManager().findFragmentByTag("dialog_send_text");
    final AlertDialog alert = (AlertDialog) dialog.getDialog();
    assertEquals(connected, ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
    alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Screens.waitUntil(() -> true);
    // The positive button opens the conversation with the friendship's room key in its extra.
    final Intent room = shadowOf(addFriends).getNextStartedActivity();
    assertEquals(ChatDetailActivity.class.getName(), room.getComponent().getClassName());
    assertEquals(roomKey, room.getStringExtra(ChatDetailActivity.ROOM_KEY_EXTRA));
  }

  @Test
  public void aUserDeclinesAFriendRequestInTheChatWhichRemovesTheRoom()
      throws Exception
  {
    final ChatUsers.User bob = ChatUsers.signUp("bob");
    final ChatUsers.User alice = ChatUsers.signUp("alice");
    // Alice sends the request to Bob; Bob is then signed in to answer it.
    final String roomKey = request(alice, bob);

    ChatUsers.signIn(bob);
    final HomeActivity home = ChatUsers.openChatTab();
    final RecyclerView rooms = ChatUsers.fragment(home, ChatFragment.class).getView().findViewById(R.id.recyclerView);
    // Screens.texts gives a list, so contains needs a row whose text is exactly this string
    // formatted with an empty argument.
    final String request = home.getString(R.string.Addfriends_wish_add_you, "");
    Screens.waitUntil(() -> Screens.texts(rooms).contains(request));
    Screens.clickRow(rooms, request);
    final Activity room = Screens.open(shadowOf(home).getNextStartedActivity());
    Screens.waitUntil(() -> room.findViewById(R.id.no) != null && room.findViewById(R.id.no).isShown());
    Screens.click(room.findViewById(R.id.no));
    // Declining removes the room, its members and messages, and its entry under each of the two
    // users.
    Screens.waitUntil(() -> ChatUsers.read("chat/rooms/" + roomKey) == null);
    assertNull(ChatUsers.read("chat/members/" + roomKey));
    assertNull(ChatUsers.read("chat/messages/" + roomKey));
    assertNull(ChatUsers.read("chat/users/" + alice.id + "/rooms/" + roomKey));
    assertNull(ChatUsers.read("chat/users/" + bob.id + "/rooms/" + roomKey));
    assertTrue(room.isFinishing());
    // The chat list drops the request
    Screens.waitUntil(() -> !Screens.texts(rooms).contains(request));
  }

}
