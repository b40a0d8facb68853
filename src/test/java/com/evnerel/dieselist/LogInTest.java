/*
 * Exercises log-in through the real screens under Robolectric, against the development back-end
 * whose address the app's assets hold. Accounts are created and activated with plain
 * HttpURLConnection calls, and valueAt reads the Firebase database to check what log-in writes
 * there. Each test signs out of Firebase, calls Screens.startBackend and takes a new unique
 * address. The three tests cover a successful log-in from the welcome screen, the log-in button's
 * rules and the refusals, and the forgotten-password dialog.
 */
package com.evnerel.dieselist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Log in from the welcome screen, its rules, and the forgotten-password and activation-mail dialogs.
 */
@RunWith(RobolectricTestRunner.class)
public class LogInTest
{

  private static final AtomicInteger counter = new AtomicInteger();

  /** A unique e-mail address and nickname stem for each account of a test. */
  static String unique(String stem)
  {
    // Appends nanoTime modulo 100000000 and a counter, so two calls within the same nanosecond
    // still differ; e.g. stem 'log' with remainder 12345678 and counter 3 gives 'log123456783'.
    return stem + System.nanoTime() % 100000000 + counter.incrementAndGet();
  }

  /** What a user who signed up at the back-end has, and whether he clicked the link of the activation mail. */
  static JsonNode createAccount(String mail, String password, String nickName, boolean activated)
      throws Exception
  {
    final ObjectMapper mapper = new ObjectMapper();
    // The body carries mail, password and nickname, plus a constant dateTime.
    final String body = mapper.createObjectNode().put("mail", mail).put("password", password).put("nickName", nickName).put("dateTime", 631152000000L).toString();
    // backendUrl() must end with a path separator, since 'diesers' is appended directly.
    final HttpURLConnection connection = (HttpURLConnection) new URL(backendUrl() + "diesers").openConnection();
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    connection.setRequestProperty("Content-Type", "application/json");
    // try-with-resources closes the output stream once the body is written, before the answer is
    // read.
    try (OutputStream output = connection.getOutputStream())
    {
      output.write(body.getBytes(StandardCharsets.UTF_8));
    }
    final JsonNode answer;
    try (InputStream input = connection.getInputStream())
    {
      answer = mapper.readTree(input);
    }
    if (activated)
    {
      activate(mail);
    }
    // Returns only the content object, whose id and nickName fields the tests compare against.
    return answer.get("content");
  }

  /** Clicks the link of the activation mail. */
  static void activate(String mail)
      throws Exception
  {
    // The mail is form-encoded into the query; any answer other than 200 fails the test.
    final HttpURLConnection connection = (HttpURLConnection) new URL(backendUrl() + "activate?mail=" + URLEncoder.encode(mail, "UTF-8")).openConnection();
    assertEquals(200, connection.getResponseCode());
    // Closing the stream releases the connection; the body is not needed.
    connection.getInputStream().close();
  }

  static String backendUrl()
      throws Exception
  {
    final Properties properties = new Properties();
    try (InputStream input = RuntimeEnvironment.getApplication().getAssets().open("Development-DieselistServices.properties"))
    {
      properties.load(input);
    }
    // Returns null when the asset has no webServicesUrl property.
    return properties.getProperty("webServicesUrl");
  }

  /** The value that the database holds at the path, read as the app reads it. */
  static Object valueAt(String... path)
      throws Exception
  {
    DatabaseReference reference = FirebaseDatabase.getInstance().getReference();
    for (String child : path)
    {
      reference = reference.child(child);
    }
    // One-element arrays act as mutable holders, because the anonymous listener can only capture
    // effectively final locals.
    final Object[] value = new Object[1];
    final boolean[] read = new boolean[1];
    reference.addListenerForSingleValueEvent(new ValueEventListener()
    {
      @Override
      public void onDataChange(DataSnapshot snapshot)
      {
        value[0] = snapshot.getValue();
        read[0] = true;
      }

      @Override
      public void onCancelled(DatabaseError error)
      {
        // A cancelled read also ends the wait, and valueAt then returns null.
        read[0] = true;
      }
    });
    // Polls until one of the listener's callbacks has run.
    Screens.waitUntil(() -> read[0]);
    return value[0];
  }

  static SharedPreferences preferences()
  {
    return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
  }

  private String mail;

  @Before
  public void signOut()
      throws Exception
  {
    FirebaseAuth.getInstance().signOut();
    Screens.startBackend();
    // A fresh address for each test, so accounts from earlier tests or runs cannot collide.
    mail = unique("login") + "@example.com";
  }

  @Test
  public void aUserLogsInFromTheWelcomeScreenAndReachesHome()
      throws Exception
  {
    final JsonNode dieser = createAccount(mail, "secret1", unique("log"), true);
    final Activity disclaimer = Screens.start();
    disclaimer.findViewById(R.id.login).performClick();
    // Under Robolectric, the click only records the started intent; Screens.open creates the
    // log-in screen from it.
    final LogInActivity logIn = (LogInActivity) Screens.open(shadowOf(disclaimer).getNextStartedActivity());

    type(logIn, R.id.email, mail);
    type(logIn, R.id.password, "secret1");
    Screens.click(logIn.findViewById(R.id.login));

    // peek leaves the intent in place, so the next line can take it and check its target.
    Screens.waitUntil(() -> shadowOf(logIn).peekNextStartedActivity() != null);
    assertEquals(HomeActivity.class.getName(), shadowOf(logIn).getNextStartedActivity().getComponent().getClassName());
    assertTrue(logIn.isFinishing());
    assertTrue(disclaimer.isFinishing());
    // Log-in keeps the address and the dieser id in the default preferences.
    assertEquals(mail, LogInActivity.getLogin(preferences()));
    // The password itself is not kept on the device
    assertEquals("", LogInActivity.getPassword(preferences()));
    assertEquals(dieser.get("id").asLong(), (long) LogInActivity.getCurrentDieserId(preferences()));
    assertTrue(preferences().getBoolean("haveSeenTutorials", false));
    // The Firebase user's uid is the back-end id as text, and the chat node under that uid holds
    // the nickname.
    assertEquals(dieser.get("id").asText(), FirebaseAuth.getInstance().getCurrentUser().getUid());
    assertEquals(dieser.get("nickName").asText(), valueAt("chat", "users", dieser.get("id").asText(), "nickname"));
  }

  @Test
  public void theLogInButtonAndTheBackEndTurnDownIncompleteOrWrongCredentials()
      throws Exception
  {
    // Left unactivated, so the first attempt meets the activation dialog.
    createAccount(mail, "secret1", unique("rul"), false);
    final LogInActivity logIn = (LogInActivity) Screens.open(new Intent(RuntimeEnvironment.getApplication(), LogInActivity.class));
    final TextView login = logIn.findViewById(R.id.login);

    // The button stays off while either field is empty
    type(logIn, R.id.email, mail);
    assertFalse(login.isEnabled());
    type(logIn, R.id.password, "secret1");
    assertTrue(login.isEnabled());
    type(logIn, R.id.email, "");
    assertFalse(login.isEnabled());

    // An account not activated yet: a dialog offers to send the activation mail again
    type(logIn, R.id.email, mail);
    login.performClick();
    // Waits for the dialog with the not-validated message; by then the password field is cleared.
    final AlertDialog notActivated = shownDialog(logIn.getString(R.string.SignIn_toast_error_account_not_validated));
    assertEquals("", ((EditText) logIn.findViewById(R.id.password)).getText().toString());
    // The negative button resends the activation mail, which a toast naming the address confirms.
    notActivated.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    Screens.waitUntil(() -> logIn.getString(R.string.SignIn_toast_succefullySendEmail, mail).equals(ShadowToast.getTextOfLatestToast()));

    // Activated: a wrong password is refused and cleared
    activate(mail);
    type(logIn, R.id.password, "wrong-password");
    login.performClick();
    Screens.waitUntil(() -> logIn.getString(R.string.SignIn_toast_error_password_invalid).equals(ShadowToast.getTextOfLatestToast()));
    assertEquals("", ((EditText) logIn.findViewById(R.id.password)).getText().toString());

    // An unknown address
    type(logIn, R.id.email, unique("nobody") + "@example.com");
    type(logIn, R.id.password, "secret1");
    login.performClick();
    Screens.waitUntil(() -> logIn.getString(R.string.SignIn_toast_error_noAccountFind).equals(ShadowToast.getTextOfLatestToast()));
    // A refused log-in leaves no stored session and starts no activity.
    assertFalse(LogInActivity.hasLoggedIn(preferences()));
    assertEquals(null, shadowOf(logIn).getNextStartedActivity());
  }

  @Test
  public void theForgottenPasswordDialogSendsTheMailOnlyForAnAddress()
      throws Exception
  {
    createAccount(mail, "secret1", unique("fgt"), true);
    final LogInActivity logIn = (LogInActivity) Screens.open(new Intent(RuntimeEnvironment.getApplication(), LogInActivity.class));

    // An empty address sends nothing
    Screens.click(logIn.findViewById(R.id.forgotPassword));
    // ShadowAlertDialog gives the latest dialog, through which its field and buttons are reached.
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("", ((EditText) dialog.findViewById(R.id.mailPassword)).getText().toString());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Positive with an empty address only closes the dialog: no new dialog appears and no toast is
    // shown.
    Screens.waitUntil(() -> !dialog.isShowing());
    assertTrue(ShadowAlertDialog.getLatestAlertDialog() == dialog);
    assertEquals(null, ShadowToast.getLatestToast());

    // The typed address is proposed, and the mail is sent to it
    type(logIn, R.id.email, mail);
    logIn.findViewById(R.id.forgotPassword).performClick();
    final AlertDialog forgotten = ShadowAlertDialog.getLatestAlertDialog();
    // The dialog is prefilled with the address typed in the log-in form.
    assertEquals(mail, ((EditText) forgotten.findViewById(R.id.mailPassword)).getText().toString());
    forgotten.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    Screens.waitUntil(() -> logIn.getString(R.string.SignIn_toast_succefullySendEmail, mail).equals(ShadowToast.getTextOfLatestToast()));
    assertNotNull(ShadowToast.getLatestToast());
  }

  /** The dialog that shows the message, once it shows. */
  static AlertDialog shownDialog(String message)
      throws Exception
  {
    Screens.waitUntil(() -> {
      final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      // The dialog must also be showing and carry the exact message, so an earlier or dismissed
      // dialog does not match.
      return dialog != null && dialog.isShowing() && shadowOf(dialog).getMessage() != null && message.equals(shadowOf(dialog).getMessage().toString());
    });
    // Reads the latest dialog again after the wait.
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  /**
   * setText runs the field's text listeners as typing would, and the log-in button's enabled state
   * depends on them.
   */
  static void type(Activity activity, int id, String text)
  {
    ((EditText) activity.findViewById(id)).setText(text);
  }

}
