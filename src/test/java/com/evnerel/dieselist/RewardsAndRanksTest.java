/*
 * Checks the reward cards and the profile's ranks and badges against a backend driven through
 * DieselistServices. Each test logs in a fresh user, records a diese whose extras decide what it
 * earns, then opens a screen and polls until its adapter is filled. diese builds the payload for
 * the current user, and badge and image find a badges grid cell by its label and the resource its
 * drawable came from.
 */
package com.evnerel.dieselist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evnerel.dieselist.viewmodel.Diese;
import com.evnerel.dieselist.viewmodel.Dieser;
import com.evnerel.dieselist.viewmodel.PushMessage;
import com.evnerel.dieselist.ws.DieselistServices;
import com.lorentzos.flingswipe.SwipeFlingAdapterView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.Collections;

/**
 * The reward cards after a new diese, the ranks screen and the badges with their detail, from the profile.
 */
@RunWith(RobolectricTestRunner.class)
public class RewardsAndRanksTest
{

  /**
   * Seeded from nanoTime and incremented per login, so each test logs in under a different name.
   */
  private static long counter = System.nanoTime();

  private Dieser me;

  @Before
  public void logIn()
      throws Exception
  {
    // commit, not apply, writes the preferences synchronously before any screen reads them.
    me = Screens.logIn("Ranked" + (++counter)).content;
    // The PIN once chosen and the tutorial once seen, as the app remembers them.
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("savedPin", "1234").putBoolean("haveSeenTutorials", true).commit();
    // The level-up sound of the rank card plays as a device would play it.
    ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
  }

  @Test
  public void aFirstDieseShowsItsCardThenTheBadgeAndTheRankUntilTheLastIsSwipedAway()
      throws Exception
  {
    // The synchronisation sends the diese and, in the foreground, shows the reward that the answer describes.
    final PushMessage reward = DieselistServices.getInstance().addDiese(diese("wheelbarrow"));
    // The service's answer to a first diese is a reward message, which the test passes to the
    // screen as the sync would.
    assertEquals(PushMessage.PushType.DIESE_REWARD, reward.type);
    // A new-task flag is needed because the start comes from the application context, not from an
    // activity.
    final Activity rewards = Screens.open(new Intent(RuntimeEnvironment.getApplication(), RewardActivity.class).putExtra("pushMessageExtra", reward)
        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    final SwipeFlingAdapterView cards = rewards.findViewById(R.id.frame);
    // Three cards are expected: the diese, then the badge and the rank; the top card shows 40
    // points.
    Screens.waitUntil(() -> cards.getAdapter() != null && cards.getAdapter().getCount() == 3);
    assertEquals(rewards.getString(R.string.Reward_points, 40L), ((TextView) cards.getSelectedView().findViewById(R.id.points)).getText().toString());

    // Back is ignored while cards remain, so the activity must not be finishing.
    rewards.onBackPressed();
    assertTrue("Back is kept while cards remain", !rewards.isFinishing());
    // Each left swipe removes the top card once the second of idle time has passed, leaving 2, 1
    // and then 0; the last swipe finishes the activity.
    for (int swiped = 1; swiped <= 3; swiped++)
    {
      cards.getTopCardListener().selectLeft();
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
      assertEquals(3 - swiped, cards.getAdapter().getCount());
    }
    assertTrue(rewards.isFinishing());
  }

  @Test
  public void theRanksOfTheProfileHighlightTheGradeReached()
      throws Exception
  {
    DieselistServices.getInstance().addDiese(diese("spoon"));
    final Activity grades = ProfileTest.openFromMyProfile(R.id.grades, GradeActivity.class);
    assertEquals("Ranks", grades.getTitle().toString());
    // This id comes from the fr.evnerel.dieselist R class, not the app package's R.
    final RecyclerView ranks = grades.findViewById(fr.evnerel.dieselist.R.id.recyclerView);
    // Rows 0 and 1 are read, so at least two must be laid out as well as three ranks loaded.
    Screens.waitUntil(() -> ranks.getAdapter().getItemCount() == 3 && ranks.getChildCount() >= 2);
    assertEquals("BEGINNER", ((TextView) ranks.getChildAt(0).findViewById(R.id.gradeName)).getText().toString());
    // The filter is hidden on the grade reached and shown over the next grade, which is not
    // reached.
    assertEquals(View.GONE, ranks.getChildAt(0).findViewById(R.id.filter).getVisibility());
    assertEquals("EXPERT", ((TextView) ranks.getChildAt(1).findViewById(R.id.gradeName)).getText().toString());
    assertEquals(View.VISIBLE, ranks.getChildAt(1).findViewById(R.id.filter).getVisibility());
  }

  @Test
  public void theBadgesOfTheProfileShowWhichAreUnlockedAndOpenTheirDetail()
      throws Exception
  {
    DieselistServices.getInstance().addDiese(diese("spoon"));
    final Activity badges = ProfileTest.openFromMyProfile(R.id.badges, BadgesActivity.class);
    assertEquals("Badges", ((DieselistActivity) badges).getToolbar().getTitle().toString());
    Screens.waitUntil(() -> badge(badges, "Traveller") != null);
    // The drawable's resource id tells a locked badge's background from an unlocked badge's own
    // icon.
    assertEquals(R.drawable.badge_background_locked, image(badge(badges, "Traveller")));
    assertEquals(R.drawable.ic_badge_first_time, image(badge(badges, "First time")));

    badge(badges, "First time").findViewById(R.id.image).performClick();
    // Runs the click handler so the detail dialog is showing before it is fetched.
    shadowOf(Looper.getMainLooper()).idle();
    final Dialog detail = ShadowDialog.getLatestDialog();
    assertNotNull(detail);
    assertTrue(Screens.texts(detail.getWindow().getDecorView()).contains("Record your first action"));
  }

  private Diese diese(String extra)
  {
    final Diese diese = new Diese();
    // The service takes the user's numeric id as a string.
    diese.dieserId = String.valueOf(me.getId());
    diese.firstName = "Alex";
    diese.extras = Collections.singletonList(extra);
    return diese;
  }

  private static int image(View badge)
  {
    // getCreatedFromResId gives the resource the drawable was loaded from.
    return shadowOf(((ImageView) badge.findViewById(R.id.image)).getDrawable()).getCreatedFromResId();
  }

  /**
   * The cell of the badges grid that shows this label.
   */
  private static View badge(Activity activity, String label)
  {
    final RecyclerView grid = activity.findViewById(fr.evnerel.dieselist.R.id.recyclerView);
    // A missing grid or an unlaid cell yields null, so a polling caller simply tries again; only
    // cells currently laid out are searched.
    for (int index = 0; grid != null && index < grid.getChildCount(); index++)
    {
      final TextView description = grid.getChildAt(index).findViewById(R.id.description);
      if (description != null && label.equals(description.getText().toString()))
      {
        return grid.getChildAt(index);
      }
    }
    return null;
  }

}
