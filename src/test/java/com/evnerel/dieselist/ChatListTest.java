/*
 * Checks the chat tab of the home screen for a signed-in user with two one-to-one rooms, one of
 * them set muted with three unread messages by direct writes to the database. The test waits for
 * both rows, compares their mute icons, narrows the list through the search box and taps the
 * remaining row to open its room. The row helper is shared with the message tests to find any list
 * row by its text.
 */
package com.evnerel.dieselist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.evnerel.dieselist.fragment.ChatFragment;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The chat tab of the home screen (ChatFragment): the user's rooms with their unread count and mute icon, the search
 * filter, and a tap into a room.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class ChatListTest
{

  /** The row of the list that shows the text. */
  static View row(RecyclerView list, String text)
  {
    // Only attached child views are scanned, so a row scrolled off screen is not found; the tall
    // h1600dp screen keeps every row laid out.
    for (int index = 0; index < list.getChildCount(); index++)
    {
      if (Screens.texts(list.getChildAt(index)).contains(text))
      {
        return list.getChildAt(index);
      }
    }
    // A null result lets callers poll until the row appears or check that it is gone.
    return null;
  }

  @Test
  public void theChatTabListsTheRoomsWithTheirUnreadCountAndMuteIconFiltersThemAndOpensOne()
      throws Exception
  {
    final ChatUsers.User bob = ChatUsers.signUp("bob");
    final ChatUsers.User carol = ChatUsers.signUp("carol");
    final ChatUsers.User alice = ChatUsers.signUp("alice");
    ChatUsers.friends(alice, bob);
    // room signs in its first user, so this last call leaves the device signed in as the user who
    // owns both rooms.
    final String carolRoom = ChatUsers.friends(alice, carol);
    // Alice has muted her room with Carol, where Carol's messages wait
    FirebaseDatabase.getInstance().getReference().child("chat/members/" + carolRoom + "/members/" + alice.id + "/has_muted").setValue(true);
    FirebaseDatabase.getInstance().getReference().child("chat/members/" + carolRoom + "/members/" + alice.id + "/unread_message").setValue(3);
    final HomeActivity home = ChatUsers.openChatTab();
    final View view = ChatUsers.fragment(home, ChatFragment.class).getView();
    final RecyclerView list = view.findViewById(R.id.recyclerView);
    // The unread count of 3 is read from the row's texts, so the wait ends only after the count is
    // bound, not merely the row.
    Screens.waitUntil(() -> row(list, bob.nickname) != null && row(list, carol.nickname) != null && Screens.texts(row(list, carol.nickname)).contains("3"));
    assertTrue(row(list, carol.nickname).findViewById(R.id.mute_notification).isShown());
    assertFalse(row(list, bob.nickname).findViewById(R.id.mute_notification).isShown());

    ((EditText) view.findViewById(R.id.search)).setText(carol.nickname.substring(0, 4));
    // The adapter count is checked rather than the children, since filtering changes the items
    // before the layout catches up.
    Screens.waitUntil(() -> list.getAdapter().getItemCount() == 1);
    assertEquals(null, row(list, bob.nickname));

    row(list, carol.nickname).performClick();
    final Activity room = Screens.open(shadowOf(home).getNextStartedActivity());
    assertEquals(carolRoom, room.getIntent().getStringExtra(ChatDetailActivity.ROOM_KEY_EXTRA));
    // Opening the room resets the member's unread counter; the database gives the number back as a
    // Long.
    Screens.waitUntil(() -> Long.valueOf(0).equals(ChatUsers.read("chat/members/" + carolRoom + "/members/" + alice.id + "/unread_message")));
  }

}
