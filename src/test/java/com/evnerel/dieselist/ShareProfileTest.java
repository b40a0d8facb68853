/*
 * Runs the profile-sharing flow end to end under Robolectric. Two friends share a room, and the
 * room's share button starts the share screen for a result with request code 1. A search typed
 * there without a Facebook login only ends in a toast. The test then hands the room a picked
 * profile as that request's result and waits for the stored message. It checks the message's type,
 * social id and name, then clicks its row in the message list to see it open the profile on
 * Facebook.
 */
package com.evnerel.dieselist;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.evnerel.dieselist.fragment.ShareProfileFragment;
import com.evnerel.dieselist.viewmodel.FacebookSearch;
import com.google.firebase.database.DataSnapshot;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * Sharing a Facebook profile in a room: ShareProfileActivity, started for result by the room, searches Facebook's
 * profiles (Facebook's servers can't be had: its search is followed up to the Graph request) and gives the picked one
 * back; the room posts it as a "facebook_profile" message that SocialViewHolder shows and opens on Facebook.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareProfileTest
{

  @Test
  public void aProfilePickedInTheShareScreenIsPostedInTheRoomAndOpensOnFacebook()
      throws Exception
  {
    final ChatUsers.User bob = ChatUsers.signUp("bob");
    final ChatUsers.User alice = ChatUsers.signUp("alice");
    final String roomKey = ChatUsers.friends(alice, bob);
    final Activity room = ChatUsers.openRoom(bob.nickname);
    room.findViewById(R.id.slyce_messaging_image_view_share_profile).performClick();
    // Getting the next started activity removes it from the queue, so its intent is kept here: the
    // share screen is opened from it, and the result is later matched to it.
    final ShadowActivity.IntentForResult started = shadowOf(room).getNextStartedActivityForResult();
    assertEquals(1, started.requestCode);
    final Activity share = Screens.open(started.intent);
    final EditText search = share.findViewById(R.id.search);
    search.setText("Jane");
    search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    // Not signed in with Facebook: no search
    assertEquals(share.getString(R.string.ShareProfile_not_connected), ShadowToast.getTextOfLatestToast());

    // The profile Facebook's search would have listed, given back as the screen gives a picked one
    final FacebookSearch.ProfileFacebook profile = new FacebookSearch.ProfileFacebook();
    profile.id = "100012345";
    profile.name = "Jane Doe";
    // receiveResult looks up the request code from the intent that started the share screen, so
    // the room sees code 1, RESULT_OK and the profile extra, as if the share screen had returned
    // it.
    shadowOf(room).receiveResult(started.intent, Activity.RESULT_OK,
        new Intent(ShareProfileFragment.SHARE_PROFILE_ACTION).putExtra(ShareProfileFragment.SHARE_PROFILE_EXTRA, profile));
    // The room node's mime_type changes only once the message is stored, so the messages are read
    // only after that.
    Screens.waitUntil(() -> "facebook_profile".equals(ChatUsers.read("chat/rooms/" + roomKey + "/mime_type")));
    // The loop keeps the last child the snapshot yields, taken as the message just posted; with no
    // messages, last stays null and the next assertion throws.
    DataSnapshot last = null;
    for (DataSnapshot message : ChatUsers.snapshot("chat/messages/" + roomKey).getChildren())
    {
      last = message;
    }
    assertEquals("facebook_profile", last.child("mime_type").getValue());
    assertEquals("100012345", last.child("social_id").getValue());
    assertEquals("Jane Doe", last.child("name").getValue());

    final RecyclerView messages = room.findViewById(R.id.slyce_messaging_recycler_view);
    Screens.waitUntil(() -> Screens.texts(messages).contains("Jane Doe"));
    assertEquals(true, Screens.texts(messages).contains("https://www.facebook.com/100012345"));
    View row = null;
    // If several rows show the name, the last one wins; if none does, row stays null and the click
    // throws.
    for (int index = 0; index < messages.getChildCount(); index++)
    {
      if (Screens.texts(messages.getChildAt(index)).contains("Jane Doe"))
      {
        row = messages.getChildAt(index);
      }
    }
    row.performClick();
    final Intent facebook = shadowOf(room).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, facebook.getAction());
    assertEquals("https://www.facebook.com/100012345", facebook.getDataString());
  }

}
