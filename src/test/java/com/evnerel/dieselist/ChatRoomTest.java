/*
 * Runs two full exchanges between two members of a one-to-one room made by ChatUsers. The sender's
 * typing and sending are checked through the members, rooms and messages nodes. The device is then
 * signed in as the other member, who opens the room from the chat list by the text of its last
 * message and sees the content. The photo test follows the gallery pick, the local send and the
 * storage upload, which rewrites the message to point at its stored file.
 */
package com.evnerel.dieselist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.evnerel.dieselist.messaging.ViewImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Chat in a room (ChatDetailActivity with SlyceMessagingFragment), opened from the chat list: text and photos sent by
 * one member and received by the other, through the Firebase database and storage stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatRoomTest
{

  @Test
  public void aTextMessageSentInARoomReachesTheOtherMember()
      throws Exception
  {
    final ChatUsers.User bob = ChatUsers.signUp("bob");
    final ChatUsers.User alice = ChatUsers.signUp("alice");
    final String roomKey = ChatUsers.friends(alice, bob);
    final Activity room = ChatUsers.openRoom(bob.nickname);
    final EditText entry = room.findViewById(R.id.slyce_messaging_edit_text_entry_field);
    // The padding around the text checks that sending trims it, since the list and the room later
    // show just "Hello bob".
    entry.setText("  Hello bob ");
    // Typing alone sets the writer flag, before anything is sent.
    Screens.waitUntil(() -> Boolean.TRUE.equals(ChatUsers.read("chat/members/" + roomKey + "/members/" + alice.id + "/is_writing")));
    room.findViewById(R.id.slyce_messaging_image_view_send).performClick();
    final RecyclerView messages = room.findViewById(R.id.slyce_messaging_recycler_view);
    Screens.waitUntil(() -> Screens.texts(messages).contains("Hello bob"));
    Screens.waitUntil(() -> "Hello bob".equals(ChatUsers.read("chat/rooms/" + roomKey + "/last_message")));
    // Sending clears the writer flag again.
    assertEquals(false, ChatUsers.read("chat/members/" + roomKey + "/members/" + alice.id + "/is_writing"));
    // The room's creation left one unread message to each member
    assertEquals(2L, ChatUsers.read("chat/members/" + roomKey + "/members/" + bob.id + "/unread_message"));

    ChatUsers.signIn(bob);
    // The receiver's row shows the room's last message, so that text is what identifies the row.
    final Activity bobRoom = ChatUsers.openRoom("Hello bob");
    final RecyclerView bobMessages = bobRoom.findViewById(R.id.slyce_messaging_recycler_view);
    Screens.waitUntil(() -> Screens.texts(bobMessages).contains("Hello bob"));
    // Opening the room brings the receiver's unread counter back to 0.
    Screens.waitUntil(() -> Long.valueOf(0).equals(ChatUsers.read("chat/members/" + roomKey + "/members/" + bob.id + "/unread_message")));
  }

  @Test
  public void aPhotoPickedFromTheGalleryIsStoredAndTheOtherMemberOpensIt()
      throws Exception
  {
    final ChatUsers.User bob = ChatUsers.signUp("bob");
    final ChatUsers.User alice = ChatUsers.signUp("alice");
    final String roomKey = ChatUsers.friends(alice, bob);
    final Activity room = ChatUsers.openRoom(bob.nickname);
    room.findViewById(R.id.slyce_messaging_image_view_snap).performClick();
    final AlertDialog choice = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    // Item 1 of the source choice is the gallery, and the positive button confirms it.
    shadowOf(choice).clickOnItem(1);
    choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Screens.waitUntil(() -> true);
    // The gallery was started for a result, and its intent is what the result below must answer.
    final ShadowActivity.IntentForResult gallery = shadowOf(room).getNextStartedActivityForResult();
    final File photo = new File(room.getCacheDir(), "photo.jpg");
    try (FileOutputStream output = new FileOutputStream(photo))
    {
      // A real 64×48 JPEG is written so that decoding the picked file works as it would for a
      // gallery photo.
      Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, output);
    }
    shadowOf(room).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
    // Sent as its local address, then uploaded to the storage and pointed at it
    Screens.waitUntil(() -> "image/jpeg".equals(ChatUsers.read("chat/rooms/" + roomKey + "/mime_type")));
    // The room records the key of its last message, which identifies the photo message.
    final String messageKey = (String) ChatUsers.read("chat/rooms/" + roomKey + "/message_id");
    Screens.waitUntil(() -> String.valueOf(ChatUsers.read("chat/messages/" + roomKey + "/" + messageKey + "/message")).startsWith("gs://"));
    assertEquals("image/jpeg", ChatUsers.read("chat/messages/" + roomKey + "/" + messageKey + "/mime_type"));
    // The file is stored under the room's media folder and named after the message key with a
    // .jpeg suffix.
    assertTrue(String.valueOf(ChatUsers.read("chat/messages/" + roomKey + "/" + messageKey + "/message")).endsWith("chat/rooms/" + roomKey + "/media/" + messageKey + ".jpeg"));

    ChatUsers.signIn(bob);
    // A photo's row shows the sent-photo string instead of a text, so that string is what finds
    // the row.
    final Activity bobRoom = ChatUsers.openRoom(room.getString(R.string.ChatFragment_sent_photo));
    final RecyclerView messages = bobRoom.findViewById(R.id.slyce_messaging_recycler_view);
    // The image view exists only after the media message is bound, so the wait goes before the
    // click.
    Screens.waitUntil(() -> messages.findViewById(R.id.message_scout_media_picasso_rounded_image_view_media) != null);
    messages.findViewById(R.id.message_scout_media_picasso_rounded_image_view_media).performClick();
    // A tap on the picture opens the full-screen viewer.
    assertEquals(ViewImageActivity.class.getName(), shadowOf(bobRoom).getNextStartedActivity().getComponent().getClassName());
  }

}
