/*
 * Exercises the photo screen for the user's own avatar and for a chat group's picture. Each test
 * opens the photo screen the way the app does and taps the edit button. It then grants the storage
 * and camera permissions, picks camera or gallery in the chooser, and feeds back a small generated
 * JPEG as the activity result. Results are read from the Realtime Database avatar fields, the
 * back-end's dieser record and toasts. Between tests, FileProvider's static folder cache is
 * cleared beforehand and Firebase is signed out afterwards, because both outlive a single test in
 * the process.
 */
package com.evnerel.dieselist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.evnerel.dieselist.fragment.PhotoDieseFragment;
import com.evnerel.dieselist.ws.DieselistServices;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * The change of my avatar (the user made as AccountTest makes it) or of a group's photo (the group made as ChatUsers
 * makes it).
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoTest
{

  /**
   * All three are granted together before the permission result is replayed to the activity.
   */
  private static final String[] PHOTO_PERMISSIONS = { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA };

  /**
   * Opens the home screen as the launcher does, then its profile tab, once it shows me: the avatar opens my photo only
   * when my profile has loaded.
   */
  private static Activity openMyProfile(DieselistServices.DieserResponse me)
      throws Exception
  {
    final Activity home = Screens.start();
    // A user is logged in, so the launcher start lands on home rather than the welcome screen.
    assertTrue(home instanceof HomeActivity);
    ((TabLayout) home.findViewById(R.id.tabLayout)).getTabAt(2).select();
    final TextView nickname = home.findViewById(fr.evnerel.dieselist.R.id.nickname);
    // The avatar only opens the right photo once the profile shows the nickname the back-end
    // returned.
    Screens.waitUntil(() -> me.content.getNickName().equals(nickname.getText().toString()));
    return home;
  }

  /**
   * Opens a new group's photo from its information screen, as a tap on the group's avatar there does.
   */
  private static Activity openGroupPhoto()
      throws Exception
  {
    final ChatUsers.User bob = ChatUsers.signUp("bob");
    final ChatUsers.User carol = ChatUsers.signUp("carol");
    final ChatUsers.User alice = ChatUsers.signUp("alice");
    final String room = ChatUsers.group(alice, bob, carol);
    // The room is opened by the name stored in the database, then its information screen is opened
    // from there.
    final Activity information = ChatUsers.openInformation(ChatUsers.openRoom(ChatUsers.read("chat/rooms/" + room + "/name").toString()));
    Screens.waitUntil(() -> information.findViewById(R.id.group_name) != null);
    ((View) information.findViewById(R.id.group_name).getParent()).findViewById(fr.evnerel.dieselist.R.id.avatar).performClick();
    return Screens.open(shadowOf(information).getNextStartedActivity());
  }

  private static String room(Activity photo)
  {
    // The room id travels as an intent extra under the fragment's key.
    return photo.getIntent().getStringExtra(PhotoDieseFragment.Companion.getROOM_KEY_EXTRA());
  }

  /**
   * The photo's edit button, which the user allows to reach the camera and the pictures; then the picker's choice.
   */
  private static void editPhoto(Activity photo, int choice)
  {
    photo.findViewById(R.id.edition).performClick();
    // The edit button requests the permissions first; the request is captured so it can be
    // answered below.
    final ShadowActivity.PermissionsRequest request = shadowOf(photo).getLastRequestedPermission();
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PHOTO_PERMISSIONS);
    // A fresh int array is all zeros, and 0 is PERMISSION_GRANTED, so every requested permission
    // reads as granted.
    photo.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
    ShadowLooper.idleMainLooper();
    final AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
    // Item 0 leads to the camera and item 1 to the gallery, as the actions asserted in the tests
    // show.
    shadowOf(picker).clickOnItem(choice);
    picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
  }

  private static byte[] jpeg()
      throws Exception
  {
    final ByteArrayOutputStream output = new ByteArrayOutputStream();
    // A 64 by 48 black RGB image, encoded as JPEG so the upload has real image bytes.
    ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", output);
    return output.toByteArray();
  }

  /**
   * Picks the picture from the gallery for the group photo screen: the gallery answers with the picture's content URI.
   */
  private static void pickFromGallery(Activity photo)
      throws Exception
  {
    editPhoto(photo, 1);
    final ShadowActivity.IntentForResult gallery = shadowOf(photo).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_PICK, gallery.intent.getAction());
    final File picture = new File(photo.getCacheDir(), "picture.jpg");
    Files.write(picture.toPath(), jpeg());
    // The URI uses the app's own provider authority, so the app can open the file as it would open
    // a gallery answer.
    final Uri uri = FileProvider.getUriForFile(photo, photo.getPackageName() + ".provider.GenericFileProvider", picture);
    shadowOf(photo).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(uri));
  }

  /**
   * FileProvider keeps the folders of its paths from its first use in the process; each test here has other folders.
   */
  @Before
  public void forgetTheFileProviderFolders()
      throws Exception
  {
    // sCache is a private static map of FileProvider, reached by reflection. If the field is
    // missing, this throws and fails every test.
    final Field cache = FileProvider.class.getDeclaredField("sCache");
    cache.setAccessible(true);
    ((Map<?, ?>) cache.get(null)).clear();
  }

  @After
  public void signOut()
  {
    FirebaseAuth.getInstance().signOut();
    // Idling lets the sign-out's callbacks finish before the next test starts.
    ShadowLooper.idleMainLooper();
  }

  @Test
  public void iChangeMyAvatarWithTheCamera()
      throws Exception
  {
    final DieselistServices.DieserResponse me = AccountTest.logIn(AccountTest.newAccount("secret1"), "secret1");
    // External storage is reported as mounted for the camera path.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    final Activity home = openMyProfile(me);
    home.findViewById(fr.evnerel.dieselist.R.id.avatar).performClick();
    final Activity photo = Screens.open(shadowOf(home).getNextStartedActivity());
    assertEquals(View.VISIBLE, photo.findViewById(R.id.edition).getVisibility());

    editPhoto(photo, 0);
    final ShadowActivity.IntentForResult camera = shadowOf(photo).getNextStartedActivityForResult();
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
    // The camera must write to the URI the app passed in EXTRA_OUTPUT, which is why the test
    // writes the JPEG there itself.
    final Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    assertEquals(photo.getPackageName() + ".provider.GenericFileProvider", output.getAuthority());
    try (OutputStream picture = photo.getContentResolver().openOutputStream(output))
    {
      picture.write(jpeg());
    }
    // The data intent is null because a camera that was given EXTRA_OUTPUT returns nothing but the
    // status.
    shadowOf(photo).receiveResult(camera.intent, Activity.RESULT_OK, null);

    final String users = "chat/users/" + me.content.getId();
    Screens.waitUntil(() -> ChatUsers.read(users + "/avatar") != null);
    final String avatar = (String) ChatUsers.read(users + "/avatar");
    final HttpURLConnection connection = (HttpURLConnection) new URL(avatar).openConnection();
    // The stored avatar must be a URL that downloads with content, not just any non-null value.
    assertEquals(200, connection.getResponseCode());
    assertTrue(connection.getContentLength() > 0);
    connection.disconnect();
    // The back-end's photo link must match the database avatar, so both stores were updated.
    assertEquals(avatar, DieselistServices.getInstance().getDieser(false, String.valueOf(me.content.getId())).getPhoto().link);
  }

  @Test
  public void iChangeTheGroupPhotoFromTheGallery()
      throws Exception
  {
    final Activity photo = openGroupPhoto();
    final String rooms = "chat/rooms/" + room(photo);
    // The current value, possibly null, is the baseline that the wait compares against.
    final Object before = ChatUsers.read(rooms + "/avatar");

    pickFromGallery(photo);

    Screens.waitUntil(() -> !Objects.equals(before, ChatUsers.read(rooms + "/avatar")));
    // The stored avatar is parsed as a URI whose path must name a non-empty local file.
    assertTrue(new File(Uri.parse((String) ChatUsers.read(rooms + "/avatar")).getPath()).length() > 0);
    assertTrue(ChatUsers.read(rooms + "/avatar_timestamp") instanceof Long);
  }

  @Test
  public void aPickCancelledInTheGalleryKeepsThePinLock()
      throws Exception
  {
    final Activity photo = openGroupPhoto();
    editPhoto(photo, 1);
    // While the gallery is open, the PIN requirement is switched off so that returning from it
    // asks for no PIN.
    assertFalse(((AbstractDieselistActivity) photo).isRequirePinCodeEnable);

    shadowOf(photo).receiveResult(shadowOf(photo).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
    // The clock is advanced one second because the requirement comes back only after a delay, not
    // as soon as the result arrives.
    ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    assertTrue(((AbstractDieselistActivity) photo).isRequirePinCodeEnable);
  }

  @Test
  public void aGroupPhotoThatFailsToUploadIsTold()
      throws Exception
  {
    final Activity photo = openGroupPhoto();
    final Object avatar = ChatUsers.read("chat/rooms/" + room(photo) + "/avatar");
    // the storage can't take the photo: a folder stands where it would go
    assertTrue(new File(FirebaseApp.getInstance().getApplicationContext().getFilesDir(), "firebase-storage/chat/rooms/" + room(photo) + "/avatar").mkdirs());

    pickFromGallery(photo);

    Screens.waitUntil(() -> ShadowToast.showedToast(photo.getString(R.string.AddDiese_addDiesePhotofailure)));
    // A failed upload leaves the room's avatar as it was.
    assertEquals(avatar, ChatUsers.read("chat/rooms/" + room(photo) + "/avatar"));
  }

}
