/*
 * Drives Facebook sign-in on the welcome screen under Robolectric, starting every test signed out
 * of both Facebook and Firebase. The sign-up test skips the SDK's network step: it builds an
 * access token and passes it, with a mail and a display name, straight into the welcome screen's
 * private Facebook handler. It then follows the new user through the sign-up form to home,
 * checking preferences and the chat user node at each step. The other tests click a Facebook
 * button and either feed a result back by hand or let the account helper finish the log-in.
 */
package com.evnerel.dieselist;

import static com.evnerel.dieselist.LogInTest.preferences;
import static com.evnerel.dieselist.LogInTest.shownDialog;
import static com.evnerel.dieselist.LogInTest.type;
import static com.evnerel.dieselist.LogInTest.unique;
import static com.evnerel.dieselist.LogInTest.valueAt;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Facebook sign-in and sign-up from the welcome screen, on the real Facebook SDK. Facebook's servers can't be had: the
 * log-in button's result comes back as Android hands it, and the profile that Facebook's Graph would give goes
 * through the welcome screen's own handling of it.
 */
@RunWith(RobolectricTestRunner.class)
public class FacebookSignInTest
{

  /**
   * Runs before each test: drops the SDK's current token and the Firebase user so no earlier
   * sign-in carries over, then starts the backend.
   */
  @Before
  public void signOut()
      throws Exception
  {
    AccessToken.setCurrentAccessToken(null);
    FirebaseAuth.getInstance().signOut();
    Screens.startBackend();
  }

  @Test
  public void aNewFacebookUserChoosesANicknameAndABirthdayThenReachesHome()
      throws Exception
  {
    final Activity disclaimer = Screens.start();
    // One fresh id serves as the Facebook user id and inside the token string, so the avatar URL
    // checked below is derived from the same value.
    final String facebookId = unique("");
    final String mail = unique("fb") + "@example.com";
    // The token grants public_profile and email; the declined and expired permission lists and the
    // three dates are left null.
    final AccessToken token = new AccessToken("facebook-token-" + facebookId, FacebookSdk.getApplicationId(), facebookId, Arrays.asList("public_profile", "email"),
        null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
    // The handler is private, so it is reached by reflection; changing its parameter types makes
    // getDeclaredMethod throw NoSuchMethodException and fails the test.
    final Method handleFacebookLogin = DisclaimerActivity.class.getDeclaredMethod("handleFacebookLogin", AccessToken.class, String.class, String.class);
    handleFacebookLogin.setAccessible(true);
    handleFacebookLogin.invoke(disclaimer, token, mail, "Jane Doe");

    // The handler finishes asynchronously, so the test peeks without consuming until some activity
    // is started, then takes it.
    Screens.waitUntil(() -> shadowOf(disclaimer).peekNextStartedActivity() != null);
    final Intent completion = shadowOf(disclaimer).getNextStartedActivity();
    assertEquals(SignUpActivity.class.getName(), completion.getComponent().getClassName());
    assertTrue(disclaimer.isFinishing());
    // A new Facebook account is marked as logged in with Facebook but not yet validated;
    // validation is expected only once the sign-up form is done.
    assertTrue(LogInActivity.hasLoggedInWithFacebook(preferences()));
    assertFalse(LogInActivity.hasValidateFacebookAccount(preferences()));
    // The dieser id stored in preferences must be the Firebase uid, and the chat user node under
    // it starts with the Facebook name and avatar.
    final String id = String.valueOf(LogInActivity.getCurrentDieserId(preferences()));
    assertEquals(id, FirebaseAuth.getInstance().getCurrentUser().getUid());
    assertEquals("Jane Doe", valueAt("chat", "users", id, "nickname"));
    assertEquals(DieselistApplication.getFacebookAvatarUrl(facebookId), valueAt("chat", "users", id, "avatar"));

    final SignUpActivity signUp = (SignUpActivity) Screens.open(completion);
    final EditText nickName = signUp.findViewById(fr.evnerel.dieselist.R.id.nickname);
    // The nickname field is filled from the Facebook name asynchronously, so the test waits for it
    // before typing over it.
    Screens.waitUntil(() -> "Jane Doe".equals(nickName.getText().toString()));
    assertTrue(((TextView) signUp.findViewById(R.id.welcome)).getText().toString().contains("Jane Doe"));
    // A fresh nickname, so the value saved after done can be told apart from the Facebook name.
    final String nickname = unique("jane");
    type(signUp, fr.evnerel.dieselist.R.id.nickname, nickname);
    WelcomeAndSignUpTest.pickBirthday(signUp, 1992);
    signUp.findViewById(R.id.done).performClick();

    Screens.waitUntil(() -> shadowOf(signUp).peekNextStartedActivity() != null);
    assertEquals(HomeActivity.class.getName(), shadowOf(signUp).getNextStartedActivity().getComponent().getClassName());
    // Done validates the Facebook account and replaces the chat nickname with the typed one.
    assertTrue(LogInActivity.hasValidateFacebookAccount(preferences()));
    assertEquals(nickname, valueAt("chat", "users", id, "nickname"));
  }

  @Test
  public void theFacebookButtonOpensFacebooksLogInAndItsCancelDoesNothingWhileItsErrorTellsTheUser()
      throws Exception
  {
    final Activity disclaimer = Screens.start();
    disclaimer.findViewById(R.id.button_facebook_login).performClick();
    // The click only records the start of FacebookActivity; Robolectric does not run it, so its
    // result is supplied by hand.
    final Intent facebookLogIn = shadowOf(disclaimer).getNextStartedActivity();
    assertEquals(FacebookActivity.class.getName(), facebookLogIn.getComponent().getClassName());

    // A cancel with no data must show no dialog, keep the screen open and record no log-in.
    shadowOf(disclaimer).receiveResult(facebookLogIn, Activity.RESULT_CANCELED, null);
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    assertFalse(disclaimer.isFinishing());
    assertFalse(LogInActivity.hasLoggedIn(preferences()));

    disclaimer.findViewById(R.id.button_facebook_login).performClick();
    // An OK result with no data is expected to end in the connectivity-problem dialog, still with
    // no log-in recorded.
    shadowOf(disclaimer).receiveResult(shadowOf(disclaimer).getNextStartedActivity(), Activity.RESULT_OK, null);
    shownDialog(disclaimer.getString(R.string.connectivityProblem));
    assertFalse(LogInActivity.hasLoggedIn(preferences()));
  }

  @Test
  public void theLogInScreensFacebookButtonSignsTheUserInToFirebase()
      throws Exception
  {
    final Activity disclaimer = Screens.start();
    // The log-in screen is reached through the welcome screen's login button, then signed in to
    // Facebook with a new id.
    disclaimer.findViewById(R.id.login).performClick();
    final Activity logIn = Screens.open(shadowOf(disclaimer).getNextStartedActivity());
    AccountTest.logInToFacebook(logIn, AccountTest.newFacebookId());

    Screens.waitUntil(() -> FirebaseAuth.getInstance().getCurrentUser() != null);
    // No toast appears, so the Firebase sign-in raised no message.
    assertNull(ShadowToast.getTextOfLatestToast());
  }

}
