/*
 * Shows the email and password sign-in screen, and keeps session values in SharedPreferences
 * through public static helpers that need no instance. onRetrieveDisplayObjects binds the layout
 * views and the Facebook button, and onFulfillDisplayObjects, which relies on those fields,
 * attaches the listeners so that edits keep the login button in step with the two fields. An email
 * login calls the app's web service inside a guarded command. A success code is followed by a
 * Firebase custom-token sign-in, and only after that are the credentials stored and the home
 * screen opened. Facebook and Google results come back through onActivityResult and are exchanged
 * for Firebase credentials. A Firebase auth state listener, added in onStart and removed in
 * onStop, only logs the signed-in user.
 */
package com.evnerel.dieselist;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.FirebaseDatabase;
import com.evnerel.dieselist.app.DieselistActivityAggregate;
import com.evnerel.dieselist.viewmodel.Dieser;
import com.evnerel.dieselist.ws.DieselistServices;
import com.smartnsoft.droid4me.LifeCycle;
import com.smartnsoft.droid4me.app.SmartCommands;
import com.smartnsoft.droid4me.support.v4.content.LocalBroadcastManager;
import com.smartnsoft.droid4me.support.v7.app.SmartAppCompatActivity;
import com.smartnsoft.droid4me.ws.WebServiceClient;

/**
 * Acts as its own click, editor, checkbox and text listener; onClick, onEditorAction and
 * onCheckedChanged tell the widgets apart by comparing the source view with the view fields.
 */
@LifeCycle.BusinessObjectsRetrievalAsynchronousPolicyAnnotation
public class LogInActivity extends SmartAppCompatActivity<DieselistActivityAggregate> implements View.OnClickListener,
    TextView.OnEditorActionListener, CompoundButton.OnCheckedChangeListener, TextWatcher,
    DieselistApplication.BelongsToUserRegistration, GoogleApiClient.OnConnectionFailedListener,
    DieselistApplication.NoRequirePinCode
{

  /**
   * Request code that onActivityResult compares against to pick out the Google sign-in result; any
   * other request code is forwarded to the Facebook callback manager.
   */
  private static final int RC_SIGN_IN = 9001;

  /**
   * Preference key for the signed-in email; hasLoggedIn treats any non-null value as logged in,
   * and logout removes it.
   */
  public final static String LOGIN = "login";

  /**
   * Preference key for the password; the email login path writes an empty string here, not the
   * typed password.
   */
  public final static String PASSWORD = "password";

  /**
   * Preference key for the server-side user id; logout leaves it in place, so getCurrentDieserId
   * still returns the last id after a logout.
   */
  public final static String DIESER_ID = "dieserId";

  /**
   * Written only through rememberToken and kept by logout.
   */
  public final static String TOKEN = "token";

  /**
   * Like the validation flag below, no method in this class ever writes false to it; once set it
   * stays true.
   */
  public final static String LOGIN_WITH_FACEBOOK = "loginWithFacebook";

  public final static String VALIDATE_FACEBOOK_ACCOUNT = "validateFacebookAccount";

  /**
   * hasWizzardDisplayed checks only that this key exists, not the boolean stored under it.
   */
  public final static String HAS_WIZZARD_BEEN_DISPLAY_PREFERENCE_KEY = "hasWizzardBeenDisplayPreferenceKey";

  /**
   * Recreated on every signin call; onStop and the sign-in command callbacks dismiss whichever
   * instance the field currently holds.
   */
  private ProgressDialog progressDialog;

  private TextView noAccount;

  private EditText email;

  private EditText password;

  private Toolbar toolbar;

  private TextView forgotPassword;

  private View logo;

  private Button login;

  private CheckBox showPassword;

  private CallbackManager callbackManager;

  private SignInButton signInButton;

  /**
   * Set to the Dieser returned by a successful server login, before the Firebase sign-in has
   * completed.
   */
  private Dieser dieserFromServer;

  private FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();

  /**
   * Built in onCreate, added in onStart and removed in onStop, so it only receives auth events
   * while the screen is started.
   */
  private FirebaseAuth.AuthStateListener authStateListener;

  /**
   * Lazily built dialog for the Google flow, kept apart from progressDialog, which signin replaces
   * on each attempt.
   */
  private ProgressDialog loadingDialog;

  public static boolean hasLoggedInWithFacebook(SharedPreferences prefs)
  {
    return prefs.getBoolean(LOGIN_WITH_FACEBOOK, false);
  }

  public static boolean hasValidateFacebookAccount(SharedPreferences prefs)
  {
    return prefs.getBoolean(VALIDATE_FACEBOOK_ACCOUNT, false);
  }

  public static void loggedInWithFacebook(SharedPreferences prefs)
  {
    prefs.edit().putBoolean(LOGIN_WITH_FACEBOOK, true).commit();
  }

  public static void validateFacebookAccount(SharedPreferences prefs)
  {
    prefs.edit().putBoolean(VALIDATE_FACEBOOK_ACCOUNT, true).commit();
  }

  public static boolean hasLoggedIn(SharedPreferences prefs)
  {
    // A stored login of any value, an empty string included, counts as logged in; only a missing
    // key gives false.
    return prefs.getString(LOGIN, null) != null;
  }

  public static boolean hasWizzardDisplayed(SharedPreferences prefs)
  {
    // Uses contains, so the key counts as displayed whatever boolean it holds; setWizzardDisplayed
    // only ever writes true.
    return prefs.contains(HAS_WIZZARD_BEEN_DISPLAY_PREFERENCE_KEY);
  }

  public static void setWizzardDisplayed(SharedPreferences prefs)
  {
    prefs.edit().putBoolean(HAS_WIZZARD_BEEN_DISPLAY_PREFERENCE_KEY, true).commit();
  }

  public static String getLogin(SharedPreferences prefs)
  {
    return prefs.getString(LOGIN, null);
  }

  public static Long getCurrentDieserId(SharedPreferences prefs)
  {
    // getLong returns the primitive default 0 when no id was stored, and that value is boxed, so
    // callers get 0 rather than null for an unknown user.
    return prefs.getLong(DIESER_ID, 0);
  }

  public static String getPassword(SharedPreferences prefs)
  {
    return prefs.getString(PASSWORD, null);
  }

  public static String getToken(SharedPreferences prefs)
  {
    return prefs.getString(TOKEN, null);
  }

  public static void rememberCredentials(SharedPreferences prefs, String login, String password, Long dieserId)
  {
    // All three values go out in one commit, so readers never see a login without its id; a null
    // dieserId fails while being unboxed for putLong, before commit runs, so nothing is written.
    prefs.edit().putString(LOGIN, login).putString(PASSWORD, password).putLong(DIESER_ID, dieserId).commit();
  }

  public static void rememberLastRoomKey(SharedPreferences prefs, String lastRoomKey)
  {
    // The room key lives under the literal key "rooms", which has no constant and must match the
    // one read in getLastRoomKey.
    prefs.edit().putString("rooms", lastRoomKey).commit();
  }

  public static String getLastRoomKey(SharedPreferences prefs)
  {
    return prefs.getString("rooms", null);
  }

  public static void rememberToken(SharedPreferences prefs, String token)
  {
    prefs.edit().putString(TOKEN, token).commit();
  }

  public static void logout(SharedPreferences prefs)
  {
    SharedPreferences.Editor editor = prefs.edit();
    // Only the login and password are removed; the id, token, Facebook flags, wizard flag and last
    // room key stay, and hasLoggedIn turns false because LOGIN is gone.
    editor.remove(LOGIN).remove(PASSWORD).commit();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Runs before the listener is built and before onStart registers it with firebaseAuth.
    DieselistApplication.initializedFirebaseIfNeccessary(this);

    // The listener only logs the uid or the signed-out state; it changes no state and starts no
    // screen.
    authStateListener = new FirebaseAuth.AuthStateListener()
    {
      @Override
      public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth)
      {
        FirebaseUser user = firebaseAuth.getCurrentUser();
        if (user != null)
        {
          // User is signed in
          if (log.isDebugEnabled())
          {
            log.debug("onAuthStateChanged:signed_in:" + user.getUid());
          }
        }
        else
        {
          // User is signed out
          if (log.isDebugEnabled())
          {
            log.debug("onAuthStateChanged:signed_out:");
          }
        }
      }
    };
  }

  public void onRetrieveDisplayObjects()
  {
    // Binds every view field used later and clears both fields so no earlier text stays;
    // onFulfillDisplayObjects dereferences these fields, so this must have run first.
    setContentView(R.layout.login);
    email = findViewById(R.id.email);
    password = findViewById(R.id.password);
    email.setText("");
    password.setText("");
    forgotPassword = findViewById(R.id.forgotPassword);
    noAccount = findViewById(R.id.noAccount);
    login = findViewById(R.id.login);
    logo = findViewById(fr.evnerel.dieselist.R.id.logo);
    showPassword = findViewById(R.id.showPassword);
    toolbar = (Toolbar) findViewById(fr.evnerel.dieselist.R.id.toolbar);
    toolbar.setTitle(R.string.Intro_logIn);
    signInButton = (SignInButton) findViewById(R.id.sign_in_button);

    // The sign-up link starts hidden, and nothing in this class makes it visible again.
    noAccount.setVisibility(View.GONE);

    // Initialize Facebook Login button
    callbackManager = CallbackManager.Factory.create();
    // onActivityResult feeds non-Google results into the callback manager created above; the
    // Facebook SDK then calls the callback registered here, whose onSuccess passes the token to
    // handleFacebookAccessToken.
    LoginButton loginButton = (LoginButton) findViewById(R.id.button_facebook_login);
    loginButton.setReadPermissions("email", "public_profile");
    loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>()
    {
      @Override
      public void onSuccess(LoginResult loginResult)
      {
        if (log.isDebugEnabled())
        {
          log.debug("facebook:onSuccess:" + loginResult);
        }
        handleFacebookAccessToken(loginResult.getAccessToken());
      }

      // Cancel and error only write to the log; no message is shown and the screen stays as it
      // was.
      @Override
      public void onCancel()
      {
        if (log.isDebugEnabled())
        {
          log.debug("facebook:onCancel");
        }
      }

      @Override
      public void onError(FacebookException error)
      {
        if (log.isDebugEnabled())
        {
          log.error("facebook:onError", error);
        }
      }
    });
  }

  @Override
  protected void onPause()
  {
    super.onPause();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  public void onFulfillDisplayObjects()
  {
    // Combines the email variation with the text class so the keyboard offers an email layout
    // without changing how the text is displayed.
    email.setRawInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_CLASS_TEXT);
    // Both fields report to this activity, so every edit in either one re-evaluates the login
    // button through onTextChanged.
    email.addTextChangedListener(this);
    password.setOnEditorActionListener(this);
    password.addTextChangedListener(this);
    showPassword.setOnCheckedChangeListener(this);
    login.setOnClickListener(this);
    // Enabled here whatever the fields hold; from the first edit on, updateSignin decides.
    login.setEnabled(true);
    noAccount.setOnClickListener(this);
    forgotPassword.setOnClickListener(this);

    // Gives the masked field the default typeface, masks it, and unchecks the box so the checkbox
    // starts out matching the masked state.
    password.setTypeface(Typeface.DEFAULT);
    password.setTransformationMethod(new PasswordTransformationMethod());
    showPassword.setChecked(false);
  }

  @Override
  public void onStart()
  {
    super.onStart();
    // Paired with the removal in onStop, so the listener is registered once per start.
    firebaseAuth.addAuthStateListener(authStateListener);
  }

  public final boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent)
  {
    // IME_NULL is reported when Enter is pressed rather than a specific IME action, so Enter in
    // the password field signs in when both fields hold text; returning false lets the default key
    // handling still run.
    if (actionId == EditorInfo.IME_NULL)
    {
      if (view == password && email.getText().toString().length() > 0 && password.getText().toString().length() > 0)
      {
        signin(email, password);
      }
    }
    return false;
  }

  public void onTextChanged(CharSequence charSequence, int start, int before, int count)
  {
    // Runs on every keystroke in either watched field.
    updateSignin();
  }

  public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
  {
    if (buttonView == showPassword)
    {
      if (isChecked)
      {
        // HideReturnsTransformationMethod shows the password in clear text; invalidate redraws the
        // field with the new transformation.
        password.setTransformationMethod(
            HideReturnsTransformationMethod.getInstance());
        password.invalidate();
      }
      else
      {
        password.setTransformationMethod(
            PasswordTransformationMethod.getInstance());
        password.invalidate();
      }
    }
  }

  protected void signin(final EditText emailEdit, final EditText passwordEdit)
  {
    // The button stays disabled for the request and is re-enabled in onThrowable; the user cannot
    // cancel the progress dialog.
    login.setEnabled(false);
    progressDialog = new ProgressDialog(this);
    progressDialog.setIndeterminate(true);
    progressDialog.setMessage(getString(R.string.Signin_toast_logging));
    progressDialog.setCancelable(false);
    progressDialog.show();
    // The field text is read here and captured as finals for the command body, which touches views
    // only through runOnUiThread.
    final String email = (emailEdit.getText().toString());
    final String password = (passwordEdit.getText().toString());
    SmartCommands.execute(new SmartCommands.SimpleGuardedCommand(this, "Could not login properly",
        R.string.Signin_toast_loggingFailure)
    {
      protected void runGuarded()
          throws Exception
      {

        final Dieser dieser;
        final DieselistServices.DieserResponse dieserResponse;
        // A call failure is rethrown unchanged, so it reaches onThrowable below.
        try
        {
          dieserResponse = DieselistServices.getInstance().logIn(email, password);

        }
        catch (final WebServiceClient.CallException callException)
        {
          throw callException;
        }
        // The server message is a code: "1" success, "0" no account for this email, "2" wrong
        // password, "3" account not yet validated; any other code shows nothing, and only the
        // dismiss at the end runs.
        if (dieserResponse.message.equals("1"))
        {
          // Le dieser est correctement login

          dieser = dieserResponse.content;
          dieserFromServer = dieser;
          // The server reply carries a Firebase custom token, and local credentials are saved only
          // after Firebase accepts it, so a server success followed by a Firebase failure leaves
          // nothing stored.
          Task<AuthResult> signInTask = firebaseAuth.signInWithCustomToken(dieserResponse.token);

          signInTask.addOnCompleteListener(LogInActivity.this, new OnCompleteListener<AuthResult>()
          {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task)
            {
              if (task.isSuccessful())
              {
                // The stored password is an empty string, and the id comes from the server's
                // Dieser.
                LogInActivity.rememberCredentials(getPreferences(), email, "", dieser.getId());

                if (log.isDebugEnabled())
                {
                  log.debug("signInWithCustomToken:onComplete:" + task.isSuccessful());
                }

                runOnUiThread(new Runnable()
                {
                  @Override
                  public void run()
                  {
                    // On success, tutorials are marked as seen, HomeActivity starts, the login
                    // goes to Answers, and the nickname is written to the Realtime Database (id 42
                    // gives chat/users/42/nickname). A local broadcast with the action
                    // "closeDisclaimerActivityAction" is sent, and finish removes this screen so
                    // Back does not return to it.
                    Intent intent = new Intent(LogInActivity.this, HomeActivity.class);
                    // To remember we have seen the tutorial
                    getPreferences().edit().putBoolean("haveSeenTutorials", true).commit();
                    startActivity(intent);
                    Answers.getInstance().logLogin(new LoginEvent()
                        .putMethod("Email")
                        .putSuccess(true));

                    FirebaseDatabase.getInstance().getReference().getRoot().child("chat")
                        .child("users").child(String.valueOf(dieser.getId())).child("nickname").setValue(dieser.getNickName());

                    LocalBroadcastManager.getInstance(LogInActivity.this).
                        sendBroadcast(new Intent("closeDisclaimerActivityAction"));
                    progressDialog.dismiss();
                    finish();
                  }
                });
              }

              // If sign in fails, display a message to the user
              if (!task.isSuccessful())
              {
                // The Firebase failure path dismisses the dialog, shows a toast and logs a failed
                // login with the firebase_error attribute.
                if (log.isDebugEnabled())
                {
                  log.debug("signInWithCustomToken:" + task.getException());
                }
                progressDialog.dismiss();
                Toast.makeText(LogInActivity.this, "Authentication failed.", Toast.LENGTH_SHORT).show();
                Answers.getInstance().logLogin(new LoginEvent()
                    .putMethod("Email")
                    .putCustomAttribute("Failure", "firebase_error")
                    .putSuccess(false));
              }
            }
          });
        }
        else if (dieserResponse.message.equals("0"))
        { // Aucun Dieser trouver pour cette email

          // Message d'erreur
          runOnUiThread(new Runnable()
          {
            // For an unknown account, and likewise for a wrong password below, only the password
            // field is cleared, so the email stays for a retry.
            @Override
            public void run()
            {
              // On remet le champ du mot de passe à vide
              passwordEdit.setText("");
              Toast.makeText(LogInActivity.this, R.string.SignIn_toast_error_noAccountFind, Toast.LENGTH_SHORT).show();
              Answers.getInstance().logLogin(new LoginEvent()
                  .putMethod("Email")
                  .putCustomAttribute("Failure", "no_account_found")
                  .putSuccess(false));
            }
          });
        }
        else if (dieserResponse.message.equals("2"))
        { // Mauvais mot de passe

          // Message d'erreur
          runOnUiThread(new Runnable()
          {
            @Override
            public void run()
            {
              // On remet le champ du mot de passe à vide
              passwordEdit.setText("");
              Toast.makeText(LogInActivity.this, R.string.SignIn_toast_error_password_invalid, Toast.LENGTH_SHORT).show();
              Answers.getInstance().logLogin(new LoginEvent()
                  .putMethod("Email")
                  .putCustomAttribute("Failure", "wrong_password")
                  .putSuccess(false));
            }
          });
        }
        else if (dieserResponse.message.equals("3"))
        { // Le dieser n'a pas encore valider son compte

          // Message d'erreur
          runOnUiThread(new Runnable()
          {
            @Override
            public void run()
            {
              // An unvalidated account gets an alert offering OK or a resend of the activation
              // email to the address typed at login.
              Answers.getInstance().logLogin(new LoginEvent()
                  .putMethod("Email")
                  .putCustomAttribute("Failure", "account_not_validated")
                  .putSuccess(false));
              passwordEdit.setText("");

              AlertDialog.Builder builder = new AlertDialog.Builder(LogInActivity.this);
              builder.setMessage(R.string.SignIn_toast_error_account_not_validated);
              builder.setCancelable(true);
              builder.setPositiveButton(android.R.string.ok,
                  new DialogInterface.OnClickListener()
                  {
                    public void onClick(DialogInterface dialog, int id)
                    {
                      dialog.dismiss();
                    }
                  });

              builder.setNegativeButton(R.string.SignIn_resend_activation_email,
                  new DialogInterface.OnClickListener()
                  {
                    public void onClick(DialogInterface dialog, int id)
                    {
                      // This local dialog shadows the field and is handed to the
                      // DialogGuardedCommand along with the error message used if the call throws.
                      final ProgressDialog progressDialog = new ProgressDialog(LogInActivity.this);
                      progressDialog.setMessage(getString(R.string.Signin_checkYourAccount));
                      progressDialog.show();

                      SmartCommands.execute(new SmartCommands.DialogGuardedCommand(LogInActivity.this, LogInActivity.this,
                          "An error was occurred while checking the account", R.string.SignIn_toast_errorSendEmail, progressDialog)
                      {
                        @Override
                        protected void runGuardedDialog()
                            throws Exception
                        {
                          // Codes: "1" sent, "2" already activated, "0" no pending account for
                          // this email; any other code shows nothing.
                          final DieselistServices.DieserResponse dieserResponse = DieselistServices.getInstance().resendActivationEmail(email);
                          if (dieserResponse.message.equals("1"))
                          {
                            runOnUiThread(new Runnable()
                            {
                              @Override
                              public void run()
                              {
                                Toast.makeText(LogInActivity.this, LogInActivity.this.getString(R.string.SignIn_toast_succefullySendEmail, email), Toast.LENGTH_LONG)
                                    .show();
                              }
                            });
                          }
                          else if (dieserResponse.message.equals("2"))
                          {  // L'utilisateur a déja activer son compte
                            runOnUiThread(new Runnable()
                            {
                              @Override
                              public void run()
                              {
                                Toast.makeText(LogInActivity.this, R.string.SignIn_toast_error_accountAlreadyActivate, Toast.LENGTH_LONG).show();
                              }
                            });
                          }
                          else if (dieserResponse.message.equals("0"))
                          {  // Pas de compte à valider pour cette email
                            // Message d'erreur

                            runOnUiThread(new Runnable()
                            {
                              @Override
                              public void run()
                              {
                                Toast.makeText(LogInActivity.this, R.string.Signin_noAccount, Toast.LENGTH_LONG).show();
                              }
                            });
                          }
                        }
                      });
                      // The alert closes as soon as the command starts, without waiting for its
                      // result, which arrives later as a toast.
                      dialog.dismiss();
                    }
                  });
              builder.show();
            }
          });
        }

        // Runs for every code, "1" included, so the dialog is dismissed once the server reply is
        // handled, even while the Firebase sign-in is still pending; the dismiss in the success
        // callback then finds it already hidden.
        progressDialog.dismiss();
      }

      // Any throwable from runGuarded ends up here: the dialog is dismissed and the button
      // re-enabled on the UI thread before the base handling receives it.
      public Throwable onThrowable(Throwable throwable)
      {
        runOnUiThread(new Runnable()
        {
          @Override
          public void run()
          {
            progressDialog.dismiss();
            login.setEnabled(true);
          }
        });
        return super.onThrowable(throwable);
      }
    });
  }

  private void updateSignin()
  {
    login.setEnabled(email.getText().toString().length() > 0 && password.getText().toString().length() > 0);
  }

  public void afterTextChanged(Editable editable)
  {
  }

  public void beforeTextChanged(CharSequence s, int start, int count, int after)
  {
  }

  protected void onStop()
  {
    super.onStop();
    // Dismisses a sign-in dialog that is still showing when the screen stops; removing the auth
    // listener balances the registration in onStart.
    if (progressDialog != null && progressDialog.isShowing())
    {
      progressDialog.dismiss();
    }
    if (authStateListener != null)
    {
      firebaseAuth.removeAuthStateListener(authStateListener);
    }
  }

  public void onClick(View view)
  {
    if (view == login)
    {
      signin(email, password);
    }

    else if (view == forgotPassword)
    {
      AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(R.string.Signin_forgotPassword);
      builder.setMessage(R.string.Signin_enterEmailAddress);
      LayoutInflater inflater = LayoutInflater.from(this);
      View beautifulDialog = inflater.inflate(R.layout.signin_forgot_password_dialog, null);

      final EditText mailPassword = (EditText) beautifulDialog.findViewById(R.id.mailPassword);
      // The reset dialog starts with whatever the email field holds, so the user can confirm or
      // change the address.
      mailPassword.setText(email.getEditableText().toString());

      builder.setView(beautifulDialog);
      builder.setCancelable(true);
      builder.setPositiveButton(android.R.string.ok,
          new DialogInterface.OnClickListener()
          {
            public void onClick(DialogInterface dialog, int id)
            {

              final String mailToSend = mailPassword.getEditableText().toString();
              // A blank or whitespace-only entry does nothing and the dialog simply closes; for
              // example "  " trims to length 0.
              if (mailToSend.trim().length() >= 1)
              {
                // On vérifie que l'adresse mail existe
                // sinon on ne fait rien

                final ProgressDialog progressDialog = new ProgressDialog(LogInActivity.this);
                progressDialog.setMessage(getString(R.string.Signin_checkYourAccount));
                progressDialog.show();
                SmartCommands.execute(new SmartCommands.DialogGuardedCommand(LogInActivity.this, LogInActivity.this,
                    "An error was occurred while checking the acccount", R.string.SignIn_toast_errorSendEmail, progressDialog)
                {
                  @Override
                  protected void runGuardedDialog()
                      throws Exception
                  {
                    // This service answers in result, not message: "1" means the reset mail was
                    // sent, "0" means the address is unknown, and any other value shows nothing.
                    final DieselistServices.ServerResponse serverResponse = DieselistServices.getInstance().passwordForgotten(mailToSend);
                    if (serverResponse.result.equals("1"))
                    {
                      runOnUiThread(new Runnable()
                      {
                        @Override
                        public void run()
                        {
                          Toast.makeText(LogInActivity.this, LogInActivity.this.getString(R.string.SignIn_toast_succefullySendEmail, mailToSend), Toast.LENGTH_LONG)
                              .show();
                        }
                      });
                    }
                    else if (serverResponse.result.equals("0"))
                    {
                      runOnUiThread(new Runnable()
                      {
                        @Override
                        public void run()
                        {
                          Toast.makeText(LogInActivity.this, R.string.SignIn_toast_errorWrongAdressMail, Toast.LENGTH_LONG).show();
                        }
                      });
                    }
                  }
                });

              }
            }
          });

      builder.setNegativeButton(android.R.string.cancel,
          new DialogInterface.OnClickListener()
          {
            public void onClick(DialogInterface dialog, int id)
            {
              dialog.dismiss();
            }
          });
      builder.show();

    }

    // Inscription
    else if (view == noAccount)
    { // Inscription d'un nouveau compte

      Intent intent = new Intent(this, SignUpActivity.class);
      // Shared-element transitions exist from Lollipop on; there the logo view is passed under the
      // name "logo" so the next screen can animate it, while older versions use a plain start.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      {
        startActivity(intent, ActivityOptionsCompat.makeSceneTransitionAnimation(this,
            Pair.<View, String>create(logo,
                "logo")).toBundle());
      }
      else
      {
        startActivity(intent);
      }
    }
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);

    // An unsuccessful Google result is dropped without a message; other request codes go to the
    // Facebook callback manager, which dispatches to the callback registered in
    // onRetrieveDisplayObjects.
    if (requestCode == RC_SIGN_IN)
    {
      GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
      if (result.isSuccess())
      {
        GoogleSignInAccount account = result.getSignInAccount();
        // Authentication with Firebase
        firebaseAuthWithGoogle(account);
      }
    }
    else
    {
      // Pass the activity result back to the Facebook SDK
      callbackManager.onActivityResult(requestCode, resultCode, data);
    }

  }

  private void handleFacebookAccessToken(AccessToken token)
  {
    if (log.isDebugEnabled())
    {
      log.debug("handleFacebookAccessToken:" + token);
    }
    // Turns the Facebook access token string into a Firebase credential; a successful sign-in is
    // seen only by the auth state listener, which just logs it.
    AuthCredential credential = FacebookAuthProvider.getCredential(token.getToken());

    firebaseAuth.signInWithCredential(credential)
        .addOnCompleteListener(this, new OnCompleteListener<AuthResult>()
        {
          @Override
          public void onComplete(@NonNull Task<AuthResult> task)
          {
            if (log.isDebugEnabled())
            {
              log.debug("signInWithCredential:onComplete:" + task.isSuccessful());
            }

            // If sign in fails, display a message to the user. If sign in succeeds
            // the auth state listener will be notified and logic to handle the
            // signed in user can be handled in the listener.
            if (!task.isSuccessful())
            {
              if (log.isDebugEnabled())
              {
                log.error("signInWithCredential", task.getException());
              }
              Toast.makeText(LogInActivity.this, "Authentication failed.",
                  Toast.LENGTH_SHORT).show();
            }
          }
        });
  }

  private void firebaseAuthWithGoogle(GoogleSignInAccount acct)
  {
    if (log.isDebugEnabled())
    {
      log.debug("firebaseAuthWithGoogle:" + acct.getId());
    }
    // Shown before the call and hidden in onComplete whatever the outcome.
    showProgressDialog();

    // Uses only the Google ID token; the access token argument is null.
    AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
    firebaseAuth.signInWithCredential(credential)
        .addOnCompleteListener(LogInActivity.this, new OnCompleteListener<AuthResult>()
        {
          @Override
          public void onComplete(@NonNull Task<AuthResult> task)
          {
            if (log.isDebugEnabled())
            {
              log.debug("signInWithCredential:onComplete:" + task.isSuccessful());
            }

            // If sign in fails, display a message to the user. If sign in succeeds
            // the auth state listener will be notified and logic to handle the
            // signed in user can be handled in the listener.
            if (!task.isSuccessful())
            {
              if (log.isWarnEnabled())
              {
                log.warn("signInWithCredential", task.getException());
              }
              Toast.makeText(LogInActivity.this, "Authentication failed.",
                  Toast.LENGTH_SHORT).show();
            }
            hideProgressDialog();
          }
        });
  }

  @Override
  public void onConnectionFailed(@NonNull ConnectionResult connectionResult)
  {
    // Called when the Google API client cannot connect; the user gets a short toast and the screen
    // stays usable.
    if (log.isWarnEnabled())
    {
      log.warn("onConnectionFailed:" + connectionResult);
    }
    Toast.makeText(this, "Google Play Services error.", Toast.LENGTH_SHORT).show();
  }

  public void showProgressDialog()
  {
    // Built once and reused by later calls, so repeated Google sign-ins share one dialog instance.
    if (loadingDialog == null)
    {
      loadingDialog = new ProgressDialog(this);
      loadingDialog.setMessage(getString(R.string.loading));
      loadingDialog.setIndeterminate(true);
    }

    loadingDialog.show();
  }

  public void hideProgressDialog()
  {
    // Does nothing when the dialog was never created or is already hidden.
    if (loadingDialog != null && loadingDialog.isShowing())
    {
      loadingDialog.dismiss();
    }
  }

  /**
   * No business objects are loaded here; all network work happens in signin and the dialog
   * commands.
   */
  @Override
  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException
  {
  }

  @Override
  public void onSynchronizeDisplayObjects()
  {
  }
}
