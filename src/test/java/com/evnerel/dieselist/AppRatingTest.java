/*
 * Tests the rating popup that SmartAppRatingManager starts, once the configuration is served from
 * the web site started by TutorialTest.startWebSite and the session count is already set. setUp
 * prepares both; one test triggers the manager through a calendar refresh after an Action token
 * broadcast, the other calls it directly. openRatingPopup waits for the popup's intent on the
 * application and opens it, and runAnimations moves the main looper's clock on until an animated
 * view shows.
 */
package com.evnerel.dieselist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.evnerel.dieselist.fragment.AskForTutorialFragment;
import com.evnerel.dieselist.ws.DieselistServices;
import com.smartnsoft.smartapprating.SmartAppRatingManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Rating the app: the popup that the rating manager shows after a calendar refresh, with the configuration
 * that the web site stand-in serves.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRatingTest
{

  /**
   * The application, whose shadow records the activities started from it and whose default
   * preferences the manager reads.
   */
  private final Application application = RuntimeEnvironment.getApplication();

  /**
   * The user has started the app as many times as the configuration asks before rating.
   */
  @Before
  public void aUserWhoHasUsedTheAppForAWhile()
      throws Exception
  {
    TutorialTest.startWebSite(R.string.AppRating_configuration_base_url);
    // commit writes synchronously, so the count is in place before the manager reads it.
    PreferenceManager.getDefaultSharedPreferences(application).edit().putInt(SmartAppRatingManager.NUMBER_OF_SESSION_PREFERENCE_KEY, 3).commit();
  }

  private Activity openRatingPopup()
      throws Exception
  {
    // The popup is started from the application, so it is looked for on the application's shadow
    // rather than on an activity's.
    Screens.waitUntil(() -> shadowOf(application).peekNextStartedActivity() != null);
    final Intent popup = shadowOf(application).getNextStartedActivity();
    assertEquals(DieselistAppRatingActivity.class.getName(), popup.getComponent().getClassName());
    return Screens.open(popup);
  }

  private static void runAnimations(Activity activity, int viewIdentifier)
      throws InterruptedException
  {
    Screens.waitUntil(() -> {
      // Each pass moves the main looper's clock 100 ms so delayed animation steps run; waitUntil
      // repeats until the view shows.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      return activity.findViewById(viewIdentifier).getVisibility() == View.VISIBLE;
    });
  }

  @Test
  public void afterTheCalendarRefreshesALowRatingOpensTheSupportMail()
      throws Exception
  {
    // The tutorials are marked as seen in the preferences that logIn returns.
    UpdateAvailableTest.logIn("ratinglow").edit().putBoolean(AskForTutorialFragment.HAVE_SEEN_TUTORIALS, true).commit();
    final Activity home = Screens.open(new Intent(application, HomeActivity.class));
    // An action is saved: the calendar tab refreshes its folders.
    DieselistApplication.getTokenKeeper().broadcast(DieselistServices.TokenKind.Action);

    final Activity popup = openRatingPopup();
    ((RatingBar) popup.findViewById(R.id.ratingBar)).setRating(2);
    popup.findViewById(R.id.send).performClick();
    runAnimations(popup, R.id.secondScreen);
    assertEquals(popup.getString(R.string.starskit_dislikeMainTitle), ((TextView) popup.findViewById(R.id.secondScreenTitle)).getText().toString());

    popup.findViewById(R.id.secondScreenActionButton).performClick();
    final Intent mail = shadowOf(popup).getNextStartedActivity();
    assertEquals(Intent.ACTION_SENDTO, mail.getAction());
    assertEquals("mailto:", mail.getDataString());
    assertArrayEquals(new String[] { "team@mail.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    // The mail text carries the chosen rating.
    assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Rating: 2\nApp version: 4.1.16\n"));
    // The popup finishes once the mail is started, while the home screen under it stays.
    assertTrue(popup.isFinishing());
    assertFalse(home.isFinishing());
  }

  @Test
  public void sendStaysOffUntilAStarIsChosen()
      throws Exception
  {
    // Called directly, with no login and no calendar refresh.
    DieselistApplication.getSmartAppRatingManager().fetchConfigurationAndTryToDisplayPopup();
    final Activity popup = openRatingPopup();
    final View send = popup.findViewById(R.id.send);
    // Send stays disabled at zero stars, turns on at four, and turns off again when the rating
    // goes back to zero.
    assertFalse(send.isEnabled());
    final RatingBar stars = popup.findViewById(R.id.ratingBar);
    stars.setRating(4);
    assertTrue(send.isEnabled());
    stars.setRating(0);
    assertFalse(send.isEnabled());
  }

}
