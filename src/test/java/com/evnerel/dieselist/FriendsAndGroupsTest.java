/*
 * Tests friend and group flows in the chat for users made by ChatUsers, with Alice signed up last
 * and acting until another user is signed in. Two helpers reach the screens: the empty chat list's
 * add-friends button, and the toolbar's new contact or group item, whose dialog opens add-friend
 * with button one and group creation with button two. Assertions read the chat nodes (rooms,
 * members, messages, users) directly, so they check what the screens wrote and not only what they
 * show. The tests cover sending and accepting a request, searches that must find nothing, creating
 * a group and adding to one.
 */
package com.evnerel.dieselist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.evnerel.dieselist.fragment.ChatFragment;
import com.google.firebase.database.DataSnapshot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Adding a friend (AddFriendsActivity, from the empty chat list) and creating a group (AddRoomActivity in its create
 * mode, from the new contact/group sheet of the home menu), through the Firebase database stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendsAndGroupsTest
{

  /** The add-friend screen, opened from the button of the empty chat list. */
  private static Activity openAddFriends()
      throws Exception
  {
    final HomeActivity home = ChatUsers.openChatTab();
    final View addFriends = ChatUsers.fragment(home, ChatFragment.class).getView().findViewById(R.id.add_friends);
    // The button appears only once the chat list has loaded as empty, so the click waits until it
    // is shown.
    Screens.waitUntil(addFriends::isShown);
    addFriends.performClick();
    return Screens.open(shadowOf(home).getNextStartedActivity());
  }

  /**
   * A screen of the home menu's new item, from its sheet: the add-friend screen (button one) or the group screen
   * (AddRoomActivity in its create mode, button two).
   */
  static Activity openFromNewSheet(int button)
      throws Exception
  {
    final HomeActivity home = ChatUsers.openChatTab();
    // performIdentifierAction returns true only when the item is handled; the sheet then shows
    // asynchronously, so the wait is for a showing dialog.
    assertTrue(((Toolbar) home.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.new_contact_or_group, 0));
    Screens.waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    // The requested button is looked up in the latest dialog, the sheet just shown.
    ShadowDialog.getLatestDialog().findViewById(button).performClick();
    return Screens.open(shadowOf(home).getNextStartedActivity());
  }

  @Test
  public void aUserFindsAnotherByNicknameSendsAFriendRequestAndTheOtherAcceptsItInTheChat()
      throws Exception
  {
    final ChatUsers.User bob = ChatUsers.signUp("bob");
    final ChatUsers.User alice = ChatUsers.signUp("alice");
    final Activity addFriends = openAddFriends();
    // Typed with capitals: the search field lowers them
    ((EditText) addFriends.findViewById(R.id.search)).setText(bob.nickname.toUpperCase());
    final RecyclerView list = addFriends.findViewById(R.id.recyclerView);
    Screens.waitUntil(() -> Screens.texts(list).contains(bob.nickname));
    Screens.clickRow(list, bob.nickname);
    // Tapping the row creates the room; once Alice's rooms node exists, its first key is the room,
    // her only one.
    Screens.waitUntil(() -> ChatUsers.read("chat/users/" + alice.id + "/rooms") != null);
    final String roomKey = ChatUsers.snapshot("chat/users/" + alice.id + "/rooms").getChildren().iterator().next().getKey();
    // A new request has status 0, type ONE_TO_ONE, and a name of the other user's nickname first,
    // then a comma and space, then the requester's.
    assertEquals(0L, ChatUsers.read("chat/members/" + roomKey + "/status"));
    assertEquals("ONE_TO_ONE", ChatUsers.read("chat/rooms/" + roomKey + "/type"));
    assertEquals(bob.nickname + ", " + alice.nickname, ChatUsers.read("chat/rooms/" + roomKey + "/name"));

    ChatUsers.signIn(bob);
    final HomeActivity bobHome = ChatUsers.openChatTab();
    final RecyclerView rooms = ChatUsers.fragment(bobHome, ChatFragment.class).getView().findViewById(R.id.recyclerView);
    // Formatted with an empty argument, matched as a whole row text.
    final String request = bobHome.getString(R.string.Addfriends_wish_add_you, "");
    Screens.waitUntil(() -> Screens.texts(rooms).contains(request));
    Screens.clickRow(rooms, request);
    final Activity room = Screens.open(shadowOf(bobHome).getNextStartedActivity());
    Screens.waitUntil(() -> room.findViewById(R.id.yes) != null && room.findViewById(R.id.yes).isShown());
    Screens.click(room.findViewById(R.id.yes));
    // Accepting moves the status from 0 to 1; the room's first message, by key order, is typed
    // connected_friend and shows as the connected label.
    Screens.waitUntil(() -> Long.valueOf(1).equals(ChatUsers.read("chat/members/" + roomKey + "/status")));
    final DataSnapshot firstMessage = ChatUsers.snapshot("chat/messages/" + roomKey).getChildren().iterator().next();
    assertEquals("connected_friend", firstMessage.child("mime_type").getValue());
    Screens.waitUntil(() -> Screens.texts(room.findViewById(R.id.slyce_messaging_recycler_view)).contains(room.getString(R.string.Addfriends_connected)));
  }

  @Test
  public void searchingOnesOwnNicknameOrAnUnknownOneShowsNoRow()
      throws Exception
  {
    final ChatUsers.User alice = ChatUsers.signUp("alice");
    final Activity addFriends = openAddFriends();
    final EditText search = addFriends.findViewById(R.id.search);
    final RecyclerView list = addFriends.findViewById(R.id.recyclerView);
    search.setText(alice.nickname);
    // The condition is already true, so the row count is read after a single pass of waitUntil.
    Screens.waitUntil(() -> true);
    assertEquals(0, list.getAdapter().getItemCount());
    // A nickname built from Alice's id, which no user is expected to have.
    search.setText("nobody_" + alice.id);
    // The clear button comes back once the query has answered
    Screens.waitUntil(() -> addFriends.findViewById(R.id.searchClear).getVisibility() == View.VISIBLE);
    assertEquals(0, list.getAdapter().getItemCount());
  }

  @Test
  public void aUserCreatesAGroupWithTwoFriends()
      throws Exception
  {
    final ChatUsers.User bob = ChatUsers.signUp("bob");
    final ChatUsers.User carol = ChatUsers.signUp("carol");
    final ChatUsers.User alice = ChatUsers.signUp("alice");
    // Both must be friends, since group creation lists only friends.
    ChatUsers.friends(alice, bob);
    ChatUsers.friends(alice, carol);
    final Activity create = openFromNewSheet(R.id.buttonTwo);
    final RecyclerView list = create.findViewById(R.id.recyclerView);
    // Each friend's row shows the friend's nickname
    Screens.clickRow(list, bob.nickname);
    Screens.clickRow(list, carol.nickname);
    // The send button of this screen creates the group.
    create.findViewById(R.id.slyce_messaging_image_view_send).performClick();
    final Activity group = Screens.open(shadowOf(create).getNextStartedActivity());
    // The new room's key comes from the intent that opened the group.
    final String roomKey = group.getIntent().getStringExtra(ChatDetailActivity.ROOM_KEY_EXTRA);
    Screens.waitUntil(() -> "GROUP".equals(ChatUsers.read("chat/rooms/" + roomKey + "/type")));
    final Set<String> members = new HashSet<>();
    for (DataSnapshot member : ChatUsers.snapshot("chat/members/" + roomKey + "/members").getChildren())
    {
      members.add(member.getKey());
    }
    // Member keys are ids as strings: the creator and both picked friends, nobody else.
    assertEquals(Set.of(String.valueOf(alice.id), String.valueOf(bob.id), String.valueOf(carol.id)), members);
    final Activity information = ChatUsers.openInformation(group);
    final RecyclerView rows = information.findViewById(R.id.recyclerView);
    // The rows load asynchronously, so both friends must appear before the list is read.
    Screens.waitUntil(() -> Screens.texts(rows).containsAll(List.of(bob.nickname, carol.nickname)));
    // The group's name, then a row for each other member
    final List<String> texts = Screens.texts(rows);
    // The first row is the group's name: Bob, Carol, then the creator, each joined by a comma and
    // space.
    assertEquals(bob.nickname + ", " + carol.nickname + ", " + alice.nickname, texts.get(0));
    // Member rows may come in any order, so they are filtered to the two nicknames and sorted,
    // which must put Bob's before Carol's.
    assertEquals(List.of(bob.nickname, carol.nickname), texts.stream().filter(List.of(bob.nickname, carol.nickname)::contains).sorted().toList());
    // The creator is an admin, and the room starts with a room_creation message.
    assertEquals(true, ChatUsers.read("chat/members/" + roomKey + "/members/" + alice.id + "/is_admin"));
    assertEquals("room_creation", ChatUsers.snapshot("chat/messages/" + roomKey).getChildren().iterator().next().child("mime_type").getValue());
    assertTrue(create.isFinishing());
  }

  @Test
  public void aGroupNeedsTwoFriends()
      throws Exception
  {
    final ChatUsers.User bob = ChatUsers.signUp("bob");
    final ChatUsers.User alice = ChatUsers.signUp("alice");
    ChatUsers.friends(alice, bob);
    final Activity create = openFromNewSheet(R.id.buttonTwo);
    final RecyclerView list = create.findViewById(R.id.recyclerView);
    // Alice has a single friend, so the list holds one row.
    Screens.waitUntil(() -> list.getChildCount() == 1);
    list.getChildAt(0).performClick();
    Screens.waitUntil(() -> true);
    // With one friend picked, send shows the two-friends toast and starts nothing.
    create.findViewById(R.id.slyce_messaging_image_view_send).performClick();
    assertEquals(create.getString(R.string.AddRoom_pick_two_friends_create_group), ShadowToast.getTextOfLatestToast());
    assertEquals(null, shadowOf(create).getNextStartedActivity());
  }


  @Test
  public void theAdminAddsAFriendAndAMemberToAGroupFromItsInformationWhichAddsOnlyTheFriend()
      throws Exception
  {
    final ChatUsers.User bob = ChatUsers.signUp("bob");
    final ChatUsers.User carol = ChatUsers.signUp("carol");
    final ChatUsers.User dave = ChatUsers.signUp("dave");
    final ChatUsers.User alice = ChatUsers.signUp("alice");
    // Two friends, Bob already in the group
    ChatUsers.friends(alice, bob);
    ChatUsers.friends(alice, dave);
    // Bob is already a member and Carol is not Alice's friend, so Dave is the only friend outside
    // the group.
    final String roomKey = ChatUsers.group(alice, bob, carol);
    // Bob's member entry is kept so the test can show it is left unchanged.
    final Object bobMember = ChatUsers.read("chat/members/" + roomKey + "/members/" + bob.id);
    // The room is opened from the chat list by its stored name.
    final Activity information = ChatUsers.openInformation(ChatUsers.openRoom(String.valueOf(ChatUsers.read("chat/rooms/" + roomKey + "/name"))));
    final RecyclerView rows = information.findViewById(R.id.recyclerView);
    final String addMembers = information.getString(R.string.DieseGroup_AddDieser);
    Screens.clickRow(rows, addMembers);
    final Activity add = Screens.open(shadowOf(information).getNextStartedActivity());
    final RecyclerView list = add.findViewById(R.id.recyclerView);
    // The member checked second, after the friend: each checked user is compared with the members
    Screens.clickRow(list, dave.nickname);
    Screens.clickRow(list, bob.nickname);
    add.findViewById(R.id.slyce_messaging_image_view_send).performClick();
    // Four members: Alice, Bob, Carol and Dave, so Bob was not added twice.
    Screens.waitUntil(() -> ChatUsers.snapshot("chat/members/" + roomKey + "/members").getChildrenCount() == 4);
    // Dave joins with one unread message and the room under his own rooms.
    assertEquals(1L, ChatUsers.read("chat/members/" + roomKey + "/members/" + dave.id + "/unread_message"));
    assertTrue(ChatUsers.read("chat/users/" + dave.id + "/rooms/" + roomKey) != null);
    assertEquals(bobMember, ChatUsers.read("chat/members/" + roomKey + "/members/" + bob.id));
    final List<Object> entered = new ArrayList<>();
    // Collects the user of each enter_group message; only Dave's must be there.
    for (DataSnapshot message : ChatUsers.snapshot("chat/messages/" + roomKey).getChildren())
    {
      if ("enter_group".equals(message.child("mime_type").getValue()))
      {
        entered.add(message.child("user").getValue());
      }
    }
    assertEquals(List.of(dave.id), entered);
    // The add screen closes once the members are added.
    assertTrue(add.isFinishing());
  }

}
