package com.evnerel.dieselist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.evnerel.dieselist.fragment.AskForTutorialFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import website.WebSite;

/**
 * Tutorial and videos: the prompt that the home screen shows once, the tutorial screen of the settings, and
 * the videos, served by the web site stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest
{

  /**
   * Starts the web site stand-in on the port of the address that the resource setting names.
   */
  static void startWebSite(int settingIdentifier)
      throws Exception
  {
    WebSite.start(new URL(RuntimeEnvironment.getApplication().getString(settingIdentifier)).getPort(), new File("stubs/website/files"));
  }

  /**
   * Shows the video screen of the intent, checks that it plays the address that the web site serves as an MP4 file, and
   * plays it to its end, which closes the screen.
   */
  private static void playVideo(Intent intent, String expectedAddress)
      throws Exception
  {
    assertEquals(VideoActivity.class.getName(), intent.getComponent().getClassName());
    final Activity video = Screens.open(intent);
    final VideoView fullScreen = video.findViewById(R.id.videoView);
    // It takes the size of its parent, with no measure mode in it
    assertEquals(((View) fullScreen.getParent()).getMeasuredWidth(), fullScreen.getMeasuredWidthAndState());
    final ShadowVideoView videoView = shadowOf(fullScreen);
    assertEquals(expectedAddress, videoView.getVideoURIString());
    final HttpURLConnection connection = (HttpURLConnection) new URL(expectedAddress).openConnection();
    assertEquals(200, connection.getResponseCode());
    assertEquals("video/mp4", connection.getContentType());
    try (InputStream input = connection.getInputStream())
    {
      assertEquals("ftyp", new String(input.readNBytes(8), 4, 4, StandardCharsets.US_ASCII));
    }
    videoView.getOnCompletionListener().onCompletion(null);
    assertTrue(video.isFinishing());
  }

  @Test
  public void aNewUserIsAskedOnceToWatchTheWelcomeThenTheAddActionVideo()
      throws Exception
  {
    startWebSite(R.string.Tutorial_video_base_url);
    UpdateAvailableTest.logIn("tutorialnew");
    final Activity home = Screens.open(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
    // The home screen asks once its user is retrieved, in the background.
    Screens.waitUntil(() -> shadowOf(home).peekNextStartedActivity() != null);
    final Intent ask = shadowOf(home).getNextStartedActivity();
    assertEquals(AskForTutorialActivity.class.getName(), ask.getComponent().getClassName());
    assertTrue(ask.getBooleanExtra(AskForTutorialFragment.WELCOME_MODE_EXTRA, false));

    final Activity welcome = Screens.open(ask);
    welcome.onBackPressed();
    assertFalse(welcome.isFinishing());
    Screens.click(welcome.findViewById(R.id.watch));
    // The video shows over the add-action prompt, which the user finds when the video is over.
    final Intent welcomeVideo = shadowOf(welcome).getNextStartedActivity();
    final Intent addActionPrompt = shadowOf(welcome).getNextStartedActivity();
    assertFalse(addActionPrompt.getBooleanExtra(AskForTutorialFragment.WELCOME_MODE_EXTRA, true));
    playVideo(welcomeVideo, welcome.getString(R.string.Tutorial_video_base_url) + "en/welcome.mp4");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    assertTrue(welcome.isFinishing());

    final Activity addAction = Screens.open(addActionPrompt);
    assertEquals(addAction.getString(R.string.Tutorial_watch_add_action_video), ((TextView) addAction.findViewById(R.id.labelWatch)).getText().toString());
    Screens.click(addAction.findViewById(R.id.later));
    Screens.waitUntil(() -> {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      return addAction.isFinishing();
    });
    assertTrue(PreferenceManager.getDefaultSharedPreferences(addAction).getBoolean(AskForTutorialFragment.HAVE_SEEN_TUTORIALS, false));

    // Asked once: the home screen does not ask again.
    final Activity nextHome = Screens.open(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
    assertNull(shadowOf(nextHome).getNextStartedActivity());
  }

  @Test
  @Config(qualifiers = "fr")
  public void theTutorialScreenPlaysTheAddActionVideoInTheUsersLanguage()
      throws Exception
  {
    startWebSite(R.string.Tutorial_video_base_url);
    UpdateAvailableTest.logIn("tutorialscreen");
    final Activity tutorials = Screens.open(new Intent(RuntimeEnvironment.getApplication(), TutorielActivity.class));
    Screens.click(tutorials.findViewById(R.id.add_action_tuto));
    playVideo(shadowOf(tutorials).getNextStartedActivity(), tutorials.getString(R.string.Tutorial_video_base_url) + "fr/add_action.mp4");
  }

}
