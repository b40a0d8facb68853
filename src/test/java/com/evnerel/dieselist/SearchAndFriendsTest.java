/*
 * Tests the home search and the friends list against the back-end server through the real
 * activities. Before each test a new user is signed up and logged in, with a PIN and the tutorials
 * already recorded in the preferences. Every nickname a test creates carries that test's word, so
 * users made by other tests never match. Other users are added directly through DieselistServices,
 * and friendships through a POST to the server's /friendships endpoint. Screens.start and the home
 * menu open each screen, and Screens.waitUntil polls until the lists show the expected rows.
 */
package com.evnerel.dieselist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evnerel.dieselist.viewmodel.Diese;
import com.evnerel.dieselist.viewmodel.Dieser;
import com.evnerel.dieselist.ws.DieselistServices;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Properties;

/**
 * Search of the users from the home screen to a profile and the friends list by score, from the home screen's
 * menu.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchAndFriendsTest
{

  /**
   * Seeded from nanoTime and raised before each test, so every run and every test gets a new word.
   */
  private static long counter = System.nanoTime();

  /** A word that the nicknames of this test alone hold. */
  private String word;

  private Dieser me;

  @Before
  public void logIn()
      throws Exception
  {
    // For example, a counter of 1000 gives the word "w1001" and the nickname "Mew1001".
    word = "w" + (++counter);
    me = Screens.logIn("Me" + word).content;
    // The PIN once chosen and the tutorial once seen, as the app remembers them.
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("savedPin", "1234").putBoolean("haveSeenTutorials", true).commit();
  }

  @Test
  public void theHomeSearchFindsOtherUsersAndOpensTheirProfile()
      throws Exception
  {
    // Users added here exist only on the server; the app reaches them only through its search.
    final Dieser zorro = DieselistServices.getInstance().addDieser(signUp("Zorro" + word)).content;
    DieselistServices.getInstance().addDieser(signUp("Zelda" + word));
    final Activity home = Screens.start();
    assertTrue(home instanceof HomeActivity);
    shadowOf(home).clickMenuItem(R.id.search);
    final Activity search = Screens.open(shadowOf(home).getNextStartedActivity());
    assertTrue(search instanceof SearchActivity);

    // The query is lowercase while the nickname is capitalized, so a match shows that the search
    // ignores case.
    type(search, "zorro" + word);
    final RecyclerView list = search.findViewById(fr.evnerel.dieselist.R.id.recyclerView);
    Screens.waitUntil(() -> Screens.texts(list).contains("Zorro" + word));
    // Zelda's nickname shares the word but not "zorro", so exactly one row remains.
    assertEquals(1, list.getAdapter().getItemCount());

    list.getChildAt(0).performClick();
    // Tapping a row starts ProfileActivity with the chosen user in the serializable "dieserExtra".
    final Intent profile = shadowOf(search).getNextStartedActivity();
    assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
    assertEquals(zorro.getId(), ((Dieser) profile.getSerializableExtra("dieserExtra")).getId());
    // Opening the profile checks that it builds from that extra.
    Screens.open(profile);
  }

  @Test
  public void theSearchLeavesOutOnesOwnEntryAndShowsNothingWhenNoneMatches()
      throws Exception
  {
    DieselistServices.getInstance().addDieser(signUp("Other" + word));
    final Activity search = Screens.open(new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class));
    final RecyclerView list = search.findViewById(fr.evnerel.dieselist.R.id.recyclerView);

    // The bare word matches both this user's "Me" nickname and the other one's, so a single row
    // shows that one's own entry is left out.
    type(search, word);
    Screens.waitUntil(() -> Screens.texts(list).contains("Other" + word));
    assertEquals(1, list.getAdapter().getItemCount());

    type(search, "nobody" + word);
    // A word that no nickname holds empties the adapter.
    Screens.waitUntil(() -> list.getAdapter().getItemCount() == 0);
  }

  @Test
  public void theFriendsAreListedByScoreAndOpenTheirProfile()
      throws Exception
  {
    final Dieser low = DieselistServices.getInstance().addDieser(signUp("Low" + word)).content;
    final Dieser high = DieselistServices.getInstance().addDieser(signUp("High" + word)).content;
    // A diese with one extra, owned by high, gives that user the higher score; low has none.
    final Diese diese = new Diese();
    diese.dieserId = String.valueOf(high.getId());
    diese.extras = Collections.singletonList("wheelbarrow");
    DieselistServices.getInstance().addDiese(diese);
    // The friendship is made both ways round: low as guest with this user as host, then this user
    // as guest with high as host, and both count as friends.
    acceptFriendRequest(low, me);
    acceptFriendRequest(me, high);

    final Activity friends = openFriends();
    final RecyclerView list = friends.findViewById(fr.evnerel.dieselist.R.id.recyclerView);
    // Row 0 must show the higher score, so the list is ordered by score and not by the order the
    // friendships were made.
    Screens.waitUntil(() -> list.getChildCount() == 2);
    assertEquals("High" + word, ((TextView) list.getChildAt(0).findViewById(fr.evnerel.dieselist.R.id.dieserNickName)).getText().toString());
    assertEquals("Low" + word, ((TextView) list.getChildAt(1).findViewById(fr.evnerel.dieselist.R.id.dieserNickName)).getText().toString());
    // empty_view is gone as soon as there are friends.
    assertEquals(View.GONE, friends.findViewById(fr.evnerel.dieselist.R.id.empty_view).getVisibility());

    list.getChildAt(0).performClick();
    final Intent profile = shadowOf(friends).getNextStartedActivity();
    assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
    assertEquals(high.getId(), ((Dieser) profile.getSerializableExtra("dieserExtra")).getId());
  }

  @Test
  public void aUserWithoutFriendsSeesTheEmptyView()
      throws Exception
  {
    final Activity friends = openFriends();
    // With no friends, empty_view shows and the adapter holds nothing.
    Screens.waitUntil(() -> friends.findViewById(fr.evnerel.dieselist.R.id.empty_view).getVisibility() == View.VISIBLE);
    assertEquals(0, ((RecyclerView) friends.findViewById(fr.evnerel.dieselist.R.id.recyclerView)).getAdapter().getItemCount());
  }

  /**
   * Opens the friends by score from the menu of the home screen, which the launcher shows.
   */
  private static Activity openFriends()
      throws Exception
  {
    final Activity home = Screens.start();
    // The friends item of the home menu starts FriendsActivity, which is then opened by hand.
    shadowOf(home).clickMenuItem(R.id.friends);
    final Activity friends = Screens.open(shadowOf(home).getNextStartedActivity());
    assertTrue(friends instanceof FriendsActivity);
    return friends;
  }

  private static Dieser signUp(String nickName)
  {
    final Dieser dieser = new Dieser();
    dieser.setNickName(nickName);
    dieser.setMail(nickName.toLowerCase() + "@mail.example");
    dieser.setPassword("secret");
    return dieser;
  }

  /**
   * The host accepts the friend request of the guest, on the back-end (the app has no call for it).
   */
  private static void acceptFriendRequest(Dieser guest, Dieser host)
      throws Exception
  {
    final Properties properties = new Properties();
    try (InputStream input = RuntimeEnvironment.getApplication().getAssets().open(DevelopmentSettingsActivity.DieselistEnvironment.Development.name() + "-DieselistServices.properties"))
    {
      properties.load(input);
    }
    // "/friendships" starts with a slash, so it replaces any path of the configured web-service
    // URL and keeps its host and port.
    final HttpURLConnection connection = (HttpURLConnection) new URL(new URL(properties.getProperty("webServicesUrl")), "/friendships").openConnection();
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    try (OutputStream output = connection.getOutputStream())
    {
      // The ids are nested as objects, e.g. {"guest":{"id":7},"host":{"id":3}}.
      output.write(("{\"guest\":{\"id\":" + guest.getId() + "},\"host\":{\"id\":" + host.getId() + "}}").getBytes(StandardCharsets.UTF_8));
    }
    // getResponseCode sends the request; any status other than 200 fails the test.
    assertEquals(200, connection.getResponseCode());
  }

  private static void type(Activity activity, String text)
  {
    final EditText searchView = activity.findViewById(R.id.search_view);
    // Setting the text is all it takes to search: no key press or submit follows.
    searchView.setText(text);
  }

}
