/*
 * Tests the account screens against the app's development web service and Firebase. Static
 * helpers, which other tests in the package also use, make and activate accounts and log them in
 * the way the log-in screens store them. Other helpers fake Facebook's log-in answer and read the
 * server and the Firebase database back. Each test logs in, opens a screen through
 * openFromAccount, fills its fields and clicks, then polls with Screens.waitUntil for the dialog,
 * toast or finish that answers, and finally checks the web service directly. The @After method
 * clears the Facebook token and the Firebase sign-in, since both are static state that would
 * otherwise carry into the next test.
 */
package com.evnerel.dieselist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.os.Parcelable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.evnerel.dieselist.fragment.AskForTutorialFragment;
import com.evnerel.dieselist.viewmodel.Dieser;
import com.evnerel.dieselist.ws.DieselistServices;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.Profile;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The account jobs, from the account screen that the settings open: edit my profile, change my password, merge my
 * e-mail and Facebook accounts, delete my account.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest
{

  /**
   * Shared by nicknames and Facebook ids, so that two made in the same millisecond still differ.
   */
  private static final AtomicInteger count = new AtomicInteger();

  /**
   * An account on the back-end stand-in, activated through the link of its activation mail.
   */
  static DieselistServices.DieserResponse newAccount(String password)
      throws Exception
  {
    // The backend is started before any service call; calling it again for every account is
    // expected here.
    Screens.startBackend();
    // Example: with a clock whose milliseconds end in 456789 and a third call, the nickname is
    // "u456789_3". The mail is the nickname with a fixed domain, so it is unique too.
    final String nickname = "u" + (System.currentTimeMillis() % 1000000) + "_" + count.incrementAndGet();
    final Dieser dieser = new Dieser();
    dieser.setNickName(nickname);
    dieser.setMail(nickname + "@mail.example");
    dieser.setPassword(password);
    dieser.setDateTime(new GregorianCalendar(1990, Calendar.MARCH, 3, 12, 0).getTimeInMillis());
    // The sign-up must answer code 0 for the test to go on. The response carries the new dieser's
    // id, mail and nickname, and the token that logIn signs in with.
    final DieselistServices.DieserResponse response = DieselistServices.getInstance().addDieser(dieser);
    assertEquals(0, response.code);
    // The activation link is called directly rather than through the mail. The mail is URL-encoded
    // because it goes into the query, and only a 200 answer lets the test go on.
    final HttpURLConnection connection = (HttpURLConnection) backendUrl("/activate?mail=" + URLEncoder.encode(dieser.getMail(), "UTF-8")).openConnection();
    assertEquals(200, connection.getResponseCode());
    connection.disconnect();
    return response;
  }

  /**
   * Makes the account the logged-in user, the way LogInActivity remembers one: credentials, Firebase Auth sign-in with
   * the custom token, chat nickname; the tutorial counts as seen and the PIN lock is off.
   */
  static DieselistServices.DieserResponse logIn(DieselistServices.DieserResponse account, String password)
  {
    // Android creates the providers of the manifest when the process starts, Firebase's among them; Robolectric does on
    // first use
    RuntimeEnvironment.getApplication().getContentResolver().acquireContentProviderClient(RuntimeEnvironment.getApplication().getPackageName() + ".firebaseinitprovider").close();
    // The credentials are stored through the log-in screen's own method, so the app finds the same
    // preference entries as after a real log-in.
    final SharedPreferences preferences = preferences();
    LogInActivity.rememberCredentials(preferences, account.content.getMail(), password, account.content.getId());
    // "lockpass" is the key of the lock switch of LockPassFragment
    preferences.edit().putBoolean(AskForTutorialFragment.HAVE_SEEN_TUTORIALS, true).putBoolean("lockpass", false).commit();
    // Signs in with the custom token that the web service issued. This completes asynchronously,
    // which is why the looper is idled before returning.
    FirebaseAuth.getInstance().signInWithCustomToken(account.token);
    // Writes the nickname where the app's chat reads it, under chat/users/<id>/nickname; the
    // nickname test later reads this node back.
    FirebaseDatabase.getInstance().getReference().getRoot().child("chat").child("users").child(String.valueOf(account.content.getId())).child("nickname").setValue(account.content.getNickName());
    ShadowLooper.idleMainLooper();
    // Returns the same account so a call can wrap newAccount, as in logIn(newAccount(p), p).
    return account;
  }

  /**
   * A Facebook account on the back-end stand-in, as DisclaimerActivity makes one after the log-in to Facebook.
   */
  static DieselistServices.DieserResponse facebookAccount(String facebookId)
      throws Exception
  {
    Screens.startBackend();
    // The Facebook mail and token are both derived from the id, and the token matches the one
    // facebookToken builds, so the server and the SDK session agree on it.
    return DieselistServices.getInstance().addFacebookDieser(facebookId + "@facebook.example", "Jean Dupont", facebookId, "", "token" + facebookId, "male", "");
  }

  /**
   * Makes the Facebook account the logged-in user, the way DisclaimerActivity remembers one, its sign-up completed, with
   * the Facebook session that the Facebook SDK keeps.
   */
  static void logInWithFacebook(DieselistServices.DieserResponse account, String facebookId)
  {
    // Runs the e-mail log-in first for the Firebase and chat setup, then overwrites the stored
    // credentials: the account's token goes where the mail went, with an empty password.
    logIn(account, "");
    LogInActivity.rememberCredentials(preferences(), account.token, "", account.content.getId());
    // Marks the stored log-in as a Facebook log-in whose sign-up has been completed.
    LogInActivity.loggedInWithFacebook(preferences());
    LogInActivity.validateFacebookAccount(preferences());
    // Sets the static session the SDK keeps, so code that asks the SDK for the current token or
    // profile finds this user; signOut clears the token after each test.
    AccessToken.setCurrentAccessToken(facebookToken(facebookId));
    Profile.setCurrentProfile(new Profile(facebookId, "Jean", null, "Dupont", "Jean Dupont", null));
  }

  /**
   * Digits only, made unique by the clock and the counter; for example, milliseconds 123 and count
   * 4 give "101234".
   */
  static String newFacebookId()
  {
    return "10" + System.currentTimeMillis() + count.incrementAndGet();
  }

  private static AccessToken facebookToken(String facebookId)
  {
    // The token string is "token" plus the id, as in facebookAccount. It grants three permissions
    // and is marked as issued through the Facebook app's web log-in.
    return new AccessToken("token" + facebookId, FacebookSdk.getApplicationId(), facebookId, Arrays.asList("public_profile", "email", "user_friends"), null, null,
        AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
  }

  /**
   * Clicks the Facebook button of the activity, and answers for Facebook's log-in screen (which can't be had here) the
   * way it answers when the user logs in: a token result, after which the Facebook SDK has fetched the profile.
   */
  static void logInToFacebook(Activity activity, String facebookId)
      throws Exception
  {
    // The click must start FacebookActivity for a result. The SDK's pending log-in request is read
    // back from the intent's extras so the answer can refer to that same request.
    activity.findViewById(R.id.button_facebook_login).performClick();
    final ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
    assertEquals(FacebookActivity.class.getName(), started.intent.getComponent().getClassName());
    final Parcelable request = started.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
    // LoginClient.Result.createTokenResult isn't public, so it is looked up by reflection, using
    // the request's runtime class, and made accessible; the result is then built from the request
    // and the token for the id.
    final Method createTokenResult = Class.forName("com.facebook.login.LoginClient$Result").getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
    createTokenResult.setAccessible(true);
    final Parcelable result = (Parcelable) createTokenResult.invoke(null, request, facebookToken(facebookId));
    // Set before the result is delivered, so the profile is already present when the result is
    // handled, as it is after a real log-in once the SDK has fetched it.
    Profile.setCurrentProfile(new Profile(facebookId, "Jean", null, "Dupont", "Jean Dupont", null));
    // The result goes back to the activity with RESULT_OK, under the extra key the SDK's login
    // fragment reads; the looper is then idled to run its handling.
    shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("com.facebook.LoginFragment:Result", result));
    ShadowLooper.idleMainLooper();
  }

  static SharedPreferences preferences()
  {
    return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
  }

  static URL backendUrl(String path)
      throws Exception
  {
    final Properties properties = new Properties();
    // The properties file of the Development environment holds the web service's URL; its name is
    // the enum constant's name followed by "-DieselistServices.properties".
    try (InputStream input = RuntimeEnvironment.getApplication().getAssets().open(DevelopmentSettingsActivity.DieselistEnvironment.Development.name() + "-DieselistServices.properties"))
    {
      properties.load(input);
    }
    final URL url = new URL(properties.getProperty("webServicesUrl"));
    // Only the host and port are kept: the scheme becomes http and the given path replaces the
    // service's own path and query. A URL with no port gives -1, which new URL takes as the
    // default port.
    return new URL("http", url.getHost(), url.getPort(), path);
  }

  /**
   * The value at the path of the Firebase database stand-in, read as the app reads it.
   */
  static Object databaseValue(String... path)
      throws InterruptedException
  {
    com.google.firebase.database.DatabaseReference reference = FirebaseDatabase.getInstance().getReference().getRoot();
    for (String child : path)
    {
      reference = reference.child(child);
    }
    // The value is wrapped in a one-element array so that a null value, as for a missing path, can
    // be told apart from no answer yet.
    final AtomicReference<Object[]> value = new AtomicReference<>();
    // Reads the node once, the way the app reads it. If the read is cancelled the holder stays
    // empty, and the wait below does not end on its own.
    reference.addListenerForSingleValueEvent(new ValueEventListener()
    {
      @Override
      public void onDataChange(DataSnapshot snapshot)
      {
        value.set(new Object[] { snapshot.getValue() });
      }

      @Override
      public void onCancelled(DatabaseError error)
      {
      }
    });
    Screens.waitUntil(() -> value.get() != null);
    return value.get()[0];
  }

  /**
   * Opens the account screen as the settings do, clicks one of its rows and opens the screen it starts.
   */
  static Activity openFromAccount(int row)
      throws Exception
  {
    // Opens AccountActivity directly, clicks the row with the given id, and opens the activity
    // that click started, which the caller then fills in.
    final Activity account = Screens.open(new Intent(RuntimeEnvironment.getApplication(), AccountActivity.class));
    account.findViewById(row).performClick();
    return Screens.open(shadowOf(account).getNextStartedActivity());
  }

  /**
   * Whether the last dialog shown is showing with that message; if so, it is answered with the button.
   */
  private static boolean answerDialog(int message, int button)
  {
    final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // Returns false without clicking when there is no dialog yet, when it is closed, or when it
    // shows another message, so waitUntil can poll until the expected dialog shows. A dialog
    // already answered is no longer showing, so it is never clicked twice.
    if (dialog == null || !dialog.isShowing() || !RuntimeEnvironment.getApplication().getString(message).equals(String.valueOf(shadowOf(dialog).getMessage())))
    {
      return false;
    }
    dialog.getButton(button).performClick();
    // Idles so that whatever the button starts runs before the next poll.
    ShadowLooper.idleMainLooper();
    return true;
  }

  private static void signInToMerge(Activity merge, String mail, String password)
  {
    ((EditText) merge.findViewById(R.id.email)).setText(mail);
    ((EditText) merge.findViewById(R.id.password)).setText(password);
    merge.findViewById(R.id.login).performClick();
  }

  private static boolean toastShown(int text)
  {
    // Compares against the text of the string resource, so the toast must show exactly that text.
    return ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(text));
  }

  @After
  public void signOut()
  {
    // Both sessions are static and outlive the test, so each test starts signed out of Facebook
    // and Firebase.
    AccessToken.setCurrentAccessToken(null);
    FirebaseAuth.getInstance().signOut();
    ShadowLooper.idleMainLooper();
  }

  @Test
  public void iEditMyNicknameAndBirthday()
      throws Exception
  {
    final DieselistServices.DieserResponse me = logIn(newAccount("secret1"), "secret1");
    final Activity signUp = openFromAccount(R.id.profile);
    final EditText nickname = signUp.findViewById(fr.evnerel.dieselist.R.id.nickname);
    // The profile screen loads the nickname asynchronously, so the test waits for the field to
    // show it before editing.
    Screens.waitUntil(() -> me.content.getNickName().equals(nickname.getText().toString()));

    final String newNickname = me.content.getNickName() + "x";
    // Example: the nickname "u456789_3" becomes "u456789_3x" and is entered as " U456789_3X ". The
    // stored nickname must then be "u456789_3x", so the screen trims it and lower-cases it.
    nickname.setText(" " + newNickname.toUpperCase() + " ");
    signUp.findViewById(R.id.birthDate).performClick();
    // The birth date field opens a date picker; setting a date and clicking its positive button
    // does what the user's pick does.
    final DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
    datePicker.updateDate(1985, Calendar.JUNE, 20);
    datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    ShadowLooper.idleMainLooper();
    signUp.findViewById(R.id.done).performClick();

    // Saving finishes the screen and starts the home screen. The server and the chat nickname in
    // Firebase must both hold the new values.
    Screens.waitUntil(signUp::isFinishing);
    final Intent home = shadowOf(signUp).getNextStartedActivity();
    assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
    final Dieser updated = DieselistServices.getInstance().getDieser(false, String.valueOf(me.content.getId()));
    assertEquals(newNickname, updated.getNickName());
    // Read back in the default time zone; only the year, month and day are compared.
    final Calendar birthday = new GregorianCalendar();
    birthday.setTimeInMillis(updated.getDateTime());
    assertEquals(1985, birthday.get(Calendar.YEAR));
    assertEquals(Calendar.JUNE, birthday.get(Calendar.MONTH));
    assertEquals(20, birthday.get(Calendar.DAY_OF_MONTH));
    assertEquals(newNickname, databaseValue("chat", "users", String.valueOf(me.content.getId()), "nickname"));
  }

  @Test
  public void aNicknameTakenByAnotherUserIsRefused()
      throws Exception
  {
    final DieselistServices.DieserResponse other = newAccount("secret1");
    final DieselistServices.DieserResponse me = logIn(newAccount("secret1"), "secret1");
    final Activity signUp = openFromAccount(R.id.profile);
    final EditText nickname = signUp.findViewById(fr.evnerel.dieselist.R.id.nickname);
    Screens.waitUntil(() -> me.content.getNickName().equals(nickname.getText().toString()));

    nickname.setText(other.content.getNickName());
    signUp.findViewById(R.id.done).performClick();

    // The refusal shows as an error on the nickname field, and the server keeps the old nickname.
    Screens.waitUntil(() -> nickname.getError() != null);
    assertEquals(signUp.getString(R.string.SignUp_error_pseudo_already_taken), nickname.getError().toString());
    assertEquals(me.content.getNickName(), DieselistServices.getInstance().getDieser(false, String.valueOf(me.content.getId())).getNickName());
  }

  @Test
  public void iChangeMyPassword()
      throws Exception
  {
    final DieselistServices.DieserResponse me = logIn(newAccount("secret1"), "secret1");
    final Activity password = openFromAccount(R.id.password);
    ((EditText) password.findViewById(R.id.currentPassword)).setText("secret1");
    ((EditText) password.findViewById(R.id.newPassword)).setText("secret2");
    ((EditText) password.findViewById(R.id.confirmNewPassword)).setText("secret2");
    final Button save = password.findViewById(R.id.footerButton1);
    // The save button is enabled only when the three fields pass the checks that the next test
    // probes.
    assertTrue(save.isEnabled());
    save.performClick();

    Screens.waitUntil(password::isFinishing);
    assertTrue(toastShown(R.string.EditPassword_toast_updateSuccess));
    // After the change, the new password logs in with message "1" and the old one gets "2"; the
    // wrong-password test sees "1" again for a password that is still valid.
    assertEquals("1", DieselistServices.getInstance().logIn(me.content.getMail(), "secret2").message);
    assertEquals("2", DieselistServices.getInstance().logIn(me.content.getMail(), "secret1").message);
  }

  @Test
  public void theNewPasswordMustHold5To40CharactersAndBeConfirmed()
      throws Exception
  {
    logIn(newAccount("secret1"), "secret1");
    final Activity password = openFromAccount(R.id.password);
    ((EditText) password.findViewById(R.id.currentPassword)).setText("secret1");
    final EditText newPassword = password.findViewById(R.id.newPassword);
    final EditText confirmation = password.findViewById(R.id.confirmNewPassword);
    final Button save = password.findViewById(R.id.footerButton1);

    // Probes both sides of the bounds: 4 and 41 characters are refused, 6 and 40 are accepted, and
    // a confirmation that differs by one letter disables the button even at a valid length.
    newPassword.setText("abcd");
    confirmation.setText("abcd");
    assertFalse(save.isEnabled());
    final String tooLong = "a".repeat(41);
    newPassword.setText(tooLong);
    confirmation.setText(tooLong);
    assertFalse(save.isEnabled());
    newPassword.setText("abcdef");
    confirmation.setText("abcdeg");
    assertFalse(save.isEnabled());
    confirmation.setText("abcdef");
    assertTrue(save.isEnabled());
    newPassword.setText("a".repeat(40));
    confirmation.setText("a".repeat(40));
    assertTrue(save.isEnabled());
  }

  @Test
  public void aWrongCurrentPasswordIsTold()
      throws Exception
  {
    final DieselistServices.DieserResponse me = logIn(newAccount("secret1"), "secret1");
    final Activity password = openFromAccount(R.id.password);
    ((EditText) password.findViewById(R.id.currentPassword)).setText("wrong1");
    ((EditText) password.findViewById(R.id.newPassword)).setText("secret2");
    ((EditText) password.findViewById(R.id.confirmNewPassword)).setText("secret2");
    password.findViewById(R.id.footerButton1).performClick();

    // A wrong current password is reported by a toast. The screen stays open, and the old password
    // still logs in with the same "1" answer as a valid one.
    Screens.waitUntil(() -> toastShown(R.string.EditPassword_toast_currentPasswordNotValid));
    assertFalse(password.isFinishing());
    assertEquals("1", DieselistServices.getInstance().logIn(me.content.getMail(), "secret1").message);
  }

  @Test
  public void iMergeMyFacebookAccountWithMyEmailAccount()
      throws Exception
  {
    // The e-mail account exists but isn't logged in, while the Facebook account is, so the merge
    // screen hides its Facebook part.
    final DieselistServices.DieserResponse mail = newAccount("secret1");
    final String facebookId = newFacebookId();
    logInWithFacebook(facebookAccount(facebookId), facebookId);
    final Activity merge = openFromAccount(R.id.merge_account);
    assertEquals(View.GONE, merge.findViewById(R.id.facebook_layout).getVisibility());

    signInToMerge(merge, mail.content.getMail(), "secret1");
    // Two dialogs follow in order, first the retrieve message and then the success message. Each
    // is answered with its positive button, and the second one finishes the screen.
    Screens.waitUntil(() -> answerDialog(R.string.MergeAccount_address_mail_retrieve_message, DialogInterface.BUTTON_POSITIVE));
    Screens.waitUntil(() -> answerDialog(R.string.SignIn_toast_successFulyRegistered, DialogInterface.BUTTON_POSITIVE));

    assertTrue(merge.isFinishing());
    // A direct merge call now answers 3, whereas for a pair not merged before it answers 0, as the
    // next test and the already-merged case show; so 3 means the screen's merge went through.
    assertEquals(3, DieselistServices.getInstance().mergeAccount(facebookId, mail.content.getMail()).code);
  }

  @Test
  public void theEmailAccountIsCheckedBeforeAnyMerge()
      throws Exception
  {
    final DieselistServices.DieserResponse mail = newAccount("secret1");
    final String facebookId = newFacebookId();
    logInWithFacebook(facebookAccount(facebookId), facebookId);
    final Activity merge = openFromAccount(R.id.merge_account);

    // Blank fields come first, then the right mail with a wrong password; each gives its own
    // toast.
    signInToMerge(merge, " ", " ");
    Screens.waitUntil(() -> toastShown(R.string.SignIn_toast_error_noAccountFind));
    signInToMerge(merge, mail.content.getMail(), "wrong1");
    Screens.waitUntil(() -> toastShown(R.string.SignIn_toast_error_password_invalid));

    // After the wrong password, the password field is emptied and no retrieve dialog appears. A
    // direct merge call still answers 0, showing that nothing had been merged before.
    assertEquals("", ((EditText) merge.findViewById(R.id.password)).getText().toString());
    assertFalse(answerDialog(R.string.MergeAccount_address_mail_retrieve_message, DialogInterface.BUTTON_POSITIVE));
    assertEquals(0, DieselistServices.getInstance().mergeAccount(facebookId, mail.content.getMail()).code);
  }

  @Test
  public void anEmailUserMergesThroughTheFacebookButton()
      throws Exception
  {
    final String facebookId = newFacebookId();
    // The Facebook account exists on the server but isn't logged in. The e-mail user is logged in,
    // and the merge screen hides its e-mail part, leaving the Facebook button.
    facebookAccount(facebookId);
    final DieselistServices.DieserResponse me = logIn(newAccount("secret1"), "secret1");
    final Activity merge = openFromAccount(R.id.merge_account);
    assertEquals(View.GONE, merge.findViewById(R.id.address_mail_layout).getVisibility());

    logInToFacebook(merge, facebookId);
    Screens.waitUntil(() -> answerDialog(R.string.MergeAccount_facebook_retrieve_message, DialogInterface.BUTTON_POSITIVE));
    Screens.waitUntil(() -> answerDialog(R.string.SignIn_toast_successFulyRegistered, DialogInterface.BUTTON_POSITIVE));

    assertTrue(merge.isFinishing());
    assertEquals(3, DieselistServices.getInstance().mergeAccount(facebookId, me.content.getMail()).code);
  }

  @Test
  public void theMergeAnswersNoFacebookAccountNoEmailAccountOrAlreadyMerged()
      throws Exception
  {
    final DieselistServices.DieserResponse me = logIn(newAccount("secret1"), "secret1");
    final Activity merge = openFromAccount(R.id.merge_account);

    // A Facebook id with no account on the server: after the retrieve dialog, the screen reports
    // that there is no Facebook account and clears the SDK's token.
    logInToFacebook(merge, newFacebookId());
    Screens.waitUntil(() -> answerDialog(R.string.MergeAccount_facebook_retrieve_message, DialogInterface.BUTTON_POSITIVE));
    Screens.waitUntil(() -> toastShown(R.string.MergeAccount_no_facebook_account));
    assertNull(AccessToken.getCurrentAccessToken());

    // merged before, from another phone
    final String mergedId = newFacebookId();
    facebookAccount(mergedId);
    // Merges the pair directly, with answer 0, so the screen's own attempt finds them already
    // merged.
    assertEquals(0, DieselistServices.getInstance().mergeAccount(mergedId, me.content.getMail()).code);
    logInToFacebook(merge, mergedId);
    Screens.waitUntil(() -> answerDialog(R.string.MergeAccount_facebook_retrieve_message, DialogInterface.BUTTON_POSITIVE));
    Screens.waitUntil(() -> toastShown(R.string.MergeAccount_accounts_already_merged));

    // my e-mail account deleted meanwhile, from another phone
    final String otherId = newFacebookId();
    facebookAccount(otherId);
    // Deleting the e-mail account on the server makes the next attempt report that no account has
    // that address, and the screen stays open.
    DieselistServices.getInstance().deleteDieser(String.valueOf(me.content.getId()));
    logInToFacebook(merge, otherId);
    Screens.waitUntil(() -> answerDialog(R.string.MergeAccount_facebook_retrieve_message, DialogInterface.BUTTON_POSITIVE));
    Screens.waitUntil(() -> toastShown(R.string.MergeAccount_no_account_with_address_mail));
    assertFalse(merge.isFinishing());
  }

  @Test
  public void iDeleteMyAccount()
      throws Exception
  {
    final DieselistServices.DieserResponse me = logIn(newAccount("secret1"), "secret1");
    final Activity account = Screens.open(new Intent(RuntimeEnvironment.getApplication(), AccountActivity.class));
    Screens.click(account.findViewById(R.id.delete_account));
    // The delete row first asks for confirmation; the dialog's message must be the
    // Settings_deleteAccount text before it is confirmed.
    final AlertDialog confirmation = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(account.getString(R.string.Settings_deleteAccount), shadowOf(confirmation).getMessage().toString());
    confirmation.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

    // After the confirmation, the test expects a toast and the disclaimer screen. The server's
    // log-in answers "0" instead of the "1" a valid account gets, the chat user node reads as
    // null, the stored log-in and dieser id are cleared, and no Firebase user is left.
    Screens.waitUntil(() -> toastShown(R.string.Settings_toast_SuccessfullyDeleteAccount));
    assertEquals(DisclaimerActivity.class.getName(), shadowOf(account).getNextStartedActivity().getComponent().getClassName());
    assertEquals("0", DieselistServices.getInstance().logIn(me.content.getMail(), "secret1").message);
    assertNull(databaseValue("chat", "users", String.valueOf(me.content.getId())));
    assertFalse(LogInActivity.hasLoggedIn(preferences()));
    assertEquals(0L, (long) LogInActivity.getCurrentDieserId(preferences()));
    assertNull(FirebaseAuth.getInstance().getCurrentUser());
  }

}
