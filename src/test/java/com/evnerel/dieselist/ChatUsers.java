/*
 * Builds signed-in chat users and the rooms between them for the chat tests, and reads the
 * database and screens for them. signUp creates an account on the back end, signs the device in as
 * it and writes its chat nickname; signIn can switch the device to any user later. room signs its
 * creator in and calls the app's createNewRoom, so after friends or group the device belongs to
 * the first user. The static counter and the read, snapshot, fragment and openChatTab helpers are
 * shared by every chat test class.
 */
package com.evnerel.dieselist;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evnerel.dieselist.fragment.AddRoomFragment;
import com.evnerel.dieselist.fragment.ChatFragment;
import com.evnerel.dieselist.viewmodel.Dieser;
import com.evnerel.dieselist.ws.DieselistServices;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The chat tests' users, made the way the app remembers one: an account on the back-end stand-in, the credentials
 * kept as SignUpActivity keeps them, the Firebase Auth stand-in signed in with the returned custom token, and the
 * chat user node written as SignUpActivity writes it. Plus reads of the Firebase database stand-in and of screens.
 */
final class ChatUsers
{

  /**
   * A process-wide counter keeps nicknames distinct even when the nanoTime part repeats between
   * calls.
   */
  private static final AtomicInteger count = new AtomicInteger();

  /** One signed-up user: the dieser id, its nickname and its custom token. */
  static final class User
  {

    /**
     * The dieser id; it is also the Firebase Auth uid and the key of the user's chat node.
     */
    final long id;

    final String nickname;

    /**
     * The custom token from the back end, used both as the remembered credential and to sign in to
     * Firebase Auth.
     */
    final String token;

    User(long id, String nickname, String token)
    {
      this.id = id;
      this.nickname = nickname;
      this.token = token;
    }

  }

  /** Signs a new user up on the back-end stand-in and writes its chat node; the device is then signed in as it. */
  static User signUp(String name)
      throws Exception
  {
    // addDieser below calls the back end, so it is started first.
    Screens.startBackend();
    // For name "bob", counter 3 and nanoTime ending in 12345, the nickname is "bob3_12345"; the
    // mail is made from it.
    final String nickname = name + count.incrementAndGet() + "_" + (System.nanoTime() % 100000);
    final Dieser dieser = new Dieser();
    dieser.setMail(nickname + "@mail.example");
    dieser.setPassword("secret12");
    dieser.setNickName(nickname);
    final DieselistServices.DieserResponse response = DieselistServices.getInstance().addDieser(dieser);
    // A response code of 0 is taken as success; any other code fails the test before the user is
    // made.
    assertEquals(0, response.code);
    final User user = new User(((Dieser) response.content).getId(), nickname, response.token);
    // Signing in before the write makes the chat node's write happen as the new user.
    signIn(user);
    FirebaseDatabase.getInstance().getReference().getRoot().child("chat").child("users").child(String.valueOf(user.id)).child("nickname").setValue(nickname);
    // The write is asynchronous, so the nickname is read back before the user is handed out.
    Screens.waitUntil(() -> nickname.equals(read("chat/users/" + user.id + "/nickname")));
    return user;
  }

  /** Makes the device the user's, as the app remembers it after a sign-up. */
  static void signIn(User user)
      throws Exception
  {
    // What firebase-common's start-up provider does when a device starts the app's process
    FirebaseApp.initializeApp(RuntimeEnvironment.getApplication());
    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    // The token goes where LogInTest passes the mail, with an empty password, matching how the app
    // remembers a sign-up.
    LogInActivity.rememberCredentials(preferences, user.token, "", user.id);
    // The tutorial seen, the PIN made and entered, then its lock turned off in the settings
    preferences.edit().putBoolean("haveSeenTutorials", true).putString("savedPin", "1234").putBoolean("enteredPin", true).putBoolean("lockpass", false).commit();
    // Sign-in completes asynchronously, so the wait checks that the current user's uid equals this
    // user's id.
    FirebaseAuth.getInstance().signInWithCustomToken(user.token);
    Screens.waitUntil(() -> FirebaseAuth.getInstance().getCurrentUser() != null && String.valueOf(user.id).equals(FirebaseAuth.getInstance().getCurrentUser().getUid()));
  }

  /**
   * Makes the two users friends in a one-to-one room, as the app's createNewRoom makes it for an invitation (the room
   * connected at once), with the first user signed in; gives the room's key.
   */
  static String friends(User user, User friend)
      throws Exception
  {
    return room(user, true, friend);
  }

  /** A group of the users made by the first one, as the app's createNewRoom makes it; gives the room's key. */
  static String group(User admin, User... others)
      throws Exception
  {
    return room(admin, false, others);
  }

  private static String room(User user, boolean invitation, User... others)
      throws Exception
  {
    // The creator must be signed in, since the room is written on that user's behalf.
    signIn(user);
    final DatabaseReference chat = FirebaseDatabase.getInstance().getReference().getRoot().child("chat");
    final List<AddRoomFragment.ChatDieserBusinessWrapper> checked = new ArrayList<>();
    for (User other : others)
    {
      // Each member is wrapped with its id in both id slots and its nickname, so createNewRoom
      // gets the same wrapper the room screen would build.
      checked.add(new AddRoomFragment.ChatDieserBusinessWrapper(String.valueOf(other.id), String.valueOf(other.id), null, other.nickname, null, false, -1, false));
    }
    final String roomKey = AddRoomFragment.Companion.createNewRoom(chat.child("rooms"), chat.child("users"), chat.child("messages"), chat.child("members"), user.id, checked,
        user.nickname, System.currentTimeMillis(), invitation);
    // Both the room's type and its first messages must be stored before callers open the room or
    // count unread messages.
    Screens.waitUntil(() -> read("chat/rooms/" + roomKey + "/type") != null && read("chat/messages/" + roomKey) != null);
    return roomKey;
  }

  /** Opens the room from the chat list, as a tap on its row does. */
  static Activity openRoom(String rowText)
      throws Exception
  {
    final HomeActivity home = openChatTab();
    final RecyclerView rooms = fragment(home, ChatFragment.class).getView().findViewById(R.id.recyclerView);
    // The wait ensures the row is bound before clickRow looks for it.
    Screens.waitUntil(() -> Screens.texts(rooms).contains(rowText));
    Screens.clickRow(rooms, rowText);
    return Screens.open(shadowOf(home).getNextStartedActivity());
  }

  /** Opens the information of the open room, from the "info" button of its toolbar. */
  static Activity openInformation(Activity room)
      throws Exception
  {
    ((Toolbar) room.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.info, 0);
    return Screens.open(shadowOf(room).getNextStartedActivity());
  }

  /** The value at the path of the database stand-in (null when absent). */
  static Object read(String path)
  {
    // DataSnapshot.getValue gives null when nothing is stored at the path.
    return snapshot(path).getValue();
  }

  /**
   * The one-element array lets the anonymous listener hand its snapshot back to this method.
   */
  static DataSnapshot snapshot(String path)
  {
    final DataSnapshot[] result = new DataSnapshot[1];
    FirebaseDatabase.getInstance().getReference().getRoot().child(path).addListenerForSingleValueEvent(new ValueEventListener()
    {
      @Override
      public void onDataChange(DataSnapshot dataSnapshot)
      {
        result[0] = dataSnapshot;
      }

      // A cancelled read leaves the result null, so the wait below never sees its condition met.
      @Override
      public void onCancelled(DatabaseError databaseError)
      {
      }
    });
    try
    {
      Screens.waitUntil(() -> result[0] != null);
    }
    catch (InterruptedException exception)
    {
      // Interruption is rethrown unchecked so that read can be called inside wait conditions.
      throw new IllegalStateException(exception);
    }
    return result[0];
  }

  /** The home screen on its chat tab, as a notification or a share would open it. */
  static HomeActivity openChatTab()
      throws Exception
  {
    // Index 1 of the home pager is the chat tab.
    return (HomeActivity) Screens.open(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class).putExtra(HomeActivity.Companion.getFRAGMENT_INDEX_TO_SLIDE_EXTRA(), 1));
  }

  @SuppressWarnings("unchecked")
  static <T extends Fragment> T fragment(Activity activity, Class<T> type)
  {
    // Only the activity's own fragments are searched, not nested ones; the first of the type wins
    // and null means none is attached.
    for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments())
    {
      if (type.isInstance(fragment))
      {
        return (T) fragment;
      }
    }
    return null;
  }

  private ChatUsers()
  {
  }

}
