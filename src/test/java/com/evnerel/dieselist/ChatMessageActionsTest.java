/*
 * Covers two things a room member does with messages. Messages are written straight into the
 * database by post, the room is opened from the chat list, and its message list is searched with
 * ChatListTest.row or the fragment's message list. The first test opens the reaction picker by
 * long press, picks a reaction and then picks it again, checking the likes node appear and
 * disappear. The second test stores forty messages, scrolls the list to its top until no more
 * pages exist, and checks that each stored message appears exactly once and in order.
 */
package com.evnerel.dieselist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.evnerel.dieselist.fragment.ToolTipDialogFragment;
import com.evnerel.dieselist.messaging.SlyceMessagingFragment;
import com.evnerel.dieselist.messaging.message.Message;
import com.evnerel.dieselist.messaging.message.TextMessage;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * What a member does with the messages of a room (ChatDetailActivity): a reaction picked on a long-pressed message
 * (ToolTipDialogFragment), and the older messages paged in when the list is scrolled to its top.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatMessageActionsTest
{

  /** Posts a text message of the user in the room, as the app's ChatMessage writes one; gives its key. */
  private static String post(String roomKey, ChatUsers.User user, String text)
  {
    // push gives a new key that sorts after earlier pushed keys, so messages posted in a loop keep
    // their order in the room.
    final DatabaseReference message = FirebaseDatabase.getInstance().getReference().getRoot().child("chat").child("messages").child(roomKey).push();
    final Map<String, Object> values = new HashMap<>();
    values.put("message", text);
    values.put("user", user.id);
    values.put("timestamp", System.currentTimeMillis());
    values.put("mime_type", "text/plain");
    // All fields are written in one update, so a listener never sees a message without its text or
    // author.
    message.updateChildren(values);
    return message.getKey();
  }

  @Test
  public void aMemberReactsToALongPressedMessageThenTakesTheReactionBack()
      throws Exception
  {
    final ChatUsers.User bob = ChatUsers.signUp("bob");
    final ChatUsers.User alice = ChatUsers.signUp("alice");
    final String roomKey = ChatUsers.friends(alice, bob);
    final String messageKey = post(roomKey, bob, "Ready for tonight?");
    // The room is opened from the row showing the peer's nickname, because friends left the other
    // user signed in.
    final Activity room = ChatUsers.openRoom(bob.nickname);
    final RecyclerView messages = room.findViewById(R.id.slyce_messaging_recycler_view);
    Screens.waitUntil(() -> ChatListTest.row(messages, "Ready for tonight?") != null);
    ChatListTest.row(messages, "Ready for tonight?").performLongClick();
    // The condition is already true; the call is made only for the wait itself before the picker
    // is looked up.
    Screens.waitUntil(() -> true);
    // The picker is shown under an empty tag, so that tag is what finds it.
    final DialogFragment picker = (DialogFragment) ((androidx.fragment.app.FragmentActivity) room).getSupportFragmentManager().findFragmentByTag("");
    assertTrue(picker instanceof ToolTipDialogFragment);
    picker.getDialog().findViewById(R.id.smile6).performClick();
    Screens.waitUntil(() -> ChatUsers.read("chat/messages/" + roomKey + "/" + messageKey + "/likes") != null);
    // After one pick the likes node holds exactly one child, so the first child is the new
    // reaction.
    final DataSnapshot like = ChatUsers.snapshot("chat/messages/" + roomKey + "/" + messageKey + "/likes").getChildren().iterator().next();
    assertEquals("LIKE", like.child("type").getValue());
    // The reaction records the signed-in member as its author.
    assertEquals(alice.id, like.child("dieser_id").getValue());
    // The reaction is pinned under the message
    Screens.waitUntil(() -> ChatListTest.row(messages, "Ready for tonight?").findViewById(R.id.usersReaction).getVisibility() == View.VISIBLE);

    // The same reaction picked again takes it back
    ChatListTest.row(messages, "Ready for tonight?").performLongClick();
    Screens.waitUntil(() -> true);
    final DialogFragment again = (DialogFragment) ((androidx.fragment.app.FragmentActivity) room).getSupportFragmentManager().findFragmentByTag("");
    again.getDialog().findViewById(R.id.smile6).performClick();
    // Picking the same reaction again removes it, and with no reactions left the whole likes node
    // reads back as null.
    Screens.waitUntil(() -> ChatUsers.read("chat/messages/" + roomKey + "/" + messageKey + "/likes") == null);
  }

  @Test
  public void olderMessagesArePagedInWhenTheListIsScrolledToItsTop()
      throws Exception
  {
    final ChatUsers.User bob = ChatUsers.signUp("bob");
    final ChatUsers.User alice = ChatUsers.signUp("alice");
    final String roomKey = ChatUsers.friends(alice, bob);
    for (int index = 1; index <= 40; index++)
    {
      // Even indices come from one member and odd ones from the other, so messages alternate
      // authors.
      post(roomKey, index % 2 == 0 ? alice : bob, "Message " + index);
    }
    // The count is read from the database rather than assumed to be 40, so the final check
    // compares against what was actually stored.
    final long stored = ChatUsers.snapshot("chat/messages/" + roomKey).getChildrenCount();
    final Activity room = ChatUsers.openRoom(bob.nickname);
    final SlyceMessagingFragment chat = ChatUsers.fragment(room, SlyceMessagingFragment.class);
    final RecyclerView list = room.findViewById(R.id.slyce_messaging_recycler_view);
    // The last page of 25 messages, below the spinner that stands for the older ones
    Screens.waitUntil(() -> texts(chat).contains("Message 40"));
    // Entries without an id, such as the loading spinner, are left out; 25 of the 40 stored
    // messages form the first page.
    assertEquals(25, chat.getMessages().stream().filter(message -> message.getMessageId() != null).count());
    assertTrue(chat.isMoreMessagesExist());

    // Each large upward scroll reaches the top and may trigger another page; the loop ends once no
    // more messages exist, or after at most 20 tries.
    for (int scroll = 0; scroll < 20 && chat.isMoreMessagesExist(); scroll++)
    {
      list.scrollBy(0, -5000);
      Screens.waitUntil(() -> true);
    }
    Screens.waitUntil(() -> texts(chat).contains("Message 1"));
    // Every stored message once, in their order
    final List<String> keys = new ArrayList<>();
    for (Message message : chat.getMessages())
    {
      if (message.getMessageId() != null)
      {
        keys.add(message.getMessageId());
      }
    }
    // Equal counts plus no duplicate ids mean every stored message was paged in exactly once.
    assertEquals(stored, keys.size());
    assertEquals(keys.size(), new HashSet<>(keys).size());
    final List<String> texts = texts(chat);
    // With forty distinct texts, "Message 40" sitting 39 places after "Message 1" shows that the
    // pages were joined in order.
    assertEquals(texts.indexOf("Message 1") + 39, texts.indexOf("Message 40"));
  }

  /**
   * Only text messages are collected, so the spinner and other message kinds never appear among
   * the texts.
   */
  private static List<String> texts(SlyceMessagingFragment chat)
  {
    final List<String> texts = new ArrayList<>();
    for (Message message : chat.getMessages())
    {
      if (message instanceof TextMessage)
      {
        texts.add(((TextMessage) message).getText());
      }
    }
    return texts;
  }

}
