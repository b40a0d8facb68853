/*
 * Presents the screen shown before registration, with a tutorial pager, links to sign-up, log-in
 * and the terms, and a Facebook login button. onRetrieveDisplayObjects finds and configures the
 * views, and onFulfillDisplayObjects attaches click listeners to them, so it must run after. A
 * Facebook login runs through the button's callback, then a Graph "me" request for email and name,
 * then handleFacebookLogin. That method registers the account with DieselistServices, signs into
 * Firebase with the returned custom token, writes chat profile data and opens either HomeActivity
 * or SignUpActivity. onActivityResult sends the RC_SIGN_IN result to Google sign-in with Firebase
 * and every other result to the Facebook CallbackManager.
 */
package com.evnerel.dieselist;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.crashlytics.android.answers.SignUpEvent;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.SignInButton;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.database.FirebaseDatabase;
import com.evnerel.dieselist.app.DieselistActivityAggregate;
import com.evnerel.dieselist.viewmodel.Dieser;
import com.evnerel.dieselist.ws.DieselistServices;
import com.smartnsoft.droid4me.LifeCycle;
import com.smartnsoft.droid4me.app.ActivityController;
import com.smartnsoft.droid4me.app.AppPublics;
import com.smartnsoft.droid4me.app.SmartCommands;
import com.smartnsoft.droid4me.support.v7.app.SmartAppCompatActivity;

import java.util.Date;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONException;

/**
 * Marked as part of user registration and as needing no PIN code, and it supplies a broadcast
 * listener so other screens can close it.
 */
@LifeCycle.BusinessObjectsRetrievalAsynchronousPolicyAnnotation
public class DisclaimerActivity
    extends SmartAppCompatActivity<DieselistActivityAggregate>
    implements View.OnClickListener, DieselistApplication.BelongsToUserRegistration, AppPublics.BroadcastListenerProvider, DieselistApplication.NoRequirePinCode
{

  /**
   * Action other screens broadcast to close this activity; the listener from getBroadcastListener
   * finishes on it.
   */
  public static final String CLOSE_DISCLAIMER_ACTIVITY_ACTION = "closeDisclaimerActivityAction";

  /**
   * Request code that onActivityResult checks to tell the Google sign-in result apart; any other
   * code goes to the Facebook CallbackManager.
   */
  private static final int RC_SIGN_IN = 9001;

  private GoogleApiClient googleApiClient;

  private TextView signin;

  private Button signup;

  private TextView termAndConditionLabel;

  private Toolbar toolbar;

  private ViewPager tutorialViewPager;

  private CircleIndicator indicator;

  /**
   * Tutorial images, read in step with labels: pager page n (n of 1 or more) uses index n - 1 in
   * both arrays.
   */
  private int[] drawables;

  private int[] labels;

  private SignInButton signInButton;

  /**
   * Dismissed in onStop and onDestroy; handleFacebookLogin shows its own local dialog, not this
   * field.
   */
  private ProgressDialog progressDialog;

  /**
   * Shared by the auth state listener registration and the Google credential sign-in.
   */
  private FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();

  private FirebaseAuth.AuthStateListener authStateListener;

  private CallbackManager callbackManager;

  private View logo;

  private ImageView folder;

  private Dieser dieserFromServer;

  private String birthdayFacebookUser;

  private String genderFacebookUser;

  /**
   * Indeterminate dialog that showProgressDialog and hideProgressDialog show and hide around the
   * Google sign-in; onDestroy dismisses it if it is still showing.
   */
  private ProgressDialog loadingDialog;

  @Override
  public AppPublics.BroadcastListener getBroadcastListener()
  {
    // The filter admits only the close action, and onReceive checks the action again before
    // finishing.
    return new AppPublics.BroadcastListener()
    {
      @Override
      public IntentFilter getIntentFilter()
      {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(CLOSE_DISCLAIMER_ACTIVITY_ACTION);
        return intentFilter;
      }

      @Override
      public void onReceive(Intent intent)
      {
        if (CLOSE_DISCLAIMER_ACTIVITY_ACTION.equals(intent.getAction()) == true)
        {
          finish();
        }
      }
    };
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);

    // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
    if (requestCode == RC_SIGN_IN)
    {
      // A failed or cancelled Google sign-in falls through with no message and no dialog.
      GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
      if (result.isSuccess())
      {
        // Google Sign In was successful, authenticate with Firebase
        GoogleSignInAccount account = result.getSignInAccount();
        firebaseAuthWithGoogle(account);
      }
    }
    else
    {
      // Feeds the Facebook LoginButton result to the callback registered in
      // onRetrieveDisplayObjects, where callbackManager is created.
      callbackManager.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // Only logs the signed-in or signed-out state; onStart adds it and onStop removes it, so it
    // fires only while the activity is started.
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

  @Override
  public void onStart()
  {
    super.onStart();
    firebaseAuth.addAuthStateListener(authStateListener);
  }

  @Override
  protected void onStop()
  {
    super.onStop();
    // Releases the dialog window before the activity stops being visible.
    if (progressDialog != null && progressDialog.isShowing())
    {
      progressDialog.dismiss();
    }
    if (authStateListener != null)
    {
      firebaseAuth.removeAuthStateListener(authStateListener);
    }
  }

  @Override
  public void onRetrieveDisplayObjects()
  {
    // Firebase is set up before any view is built, since the Facebook flow later uses FirebaseAuth
    // and FirebaseDatabase.
    DieselistApplication.initializedFirebaseIfNeccessary(this);
    setContentView(R.layout.disclaimer);
    signin = (TextView) findViewById(R.id.login);
    signup = (Button) findViewById(R.id.signup);
    logo = findViewById(fr.evnerel.dieselist.R.id.logo);
    toolbar = findViewById(fr.evnerel.dieselist.R.id.toolbar);
    tutorialViewPager = (ViewPager) findViewById(R.id.tutorialViewPager);
    indicator = (CircleIndicator) findViewById(R.id.indicator);
    toolbar.setTitle(R.string.Intro_logIn);
    signInButton = (SignInButton) findViewById(R.id.sign_in_button);
    // Initialize TermAndCondition
    termAndConditionLabel = (TextView) findViewById(R.id.termAndConditionLabel);
    termAndConditionLabel.setText(Html.fromHtml(getString(R.string.Disclaimer_termsAndCondition)));

    // Bolds the appended sign-in words: for "No account? " plus "Sign in", indexOf returns 12 and
    // the length is 19, so characters 12 to 18 are bold. If the first string already contained the
    // second, indexOf would find that earlier match and bold from there.
    final String textSignin = getString(R.string.Signin_noAccount) + getString(R.string.Signin_signIn);
    final int signInBounds = textSignin.indexOf(getString(R.string.Signin_signIn));
    final int textSigninBounds = textSignin.length();
    final SpannableString generatedTextSignin = new SpannableString(textSignin);
    generatedTextSignin.setSpan(new StyleSpan(Typeface.BOLD), signInBounds, textSigninBounds, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

    signin.setMovementMethod(LinkMovementMethod.getInstance());
    signin.setText(generatedTextSignin);

    // Same bolding as above, applied to the email hint that follows the "sign in with" prefix on
    // the sign-up button.
    final String textSignup = getString(R.string.sign_in_with) + getString(R.string.Signin_email_hint);
    final int signupInBounds = textSignup.indexOf(getString(R.string.Signin_email_hint));
    final int textSignupBounds = textSignup.length();
    final SpannableString generatedTextSignup = new SpannableString(textSignup);
    generatedTextSignup.setSpan(new StyleSpan(Typeface.BOLD), signupInBounds, textSignupBounds, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

    signup.setMovementMethod(LinkMovementMethod.getInstance());
    signup.setText(generatedTextSignup);
    LoginButton loginButton = (LoginButton) findViewById(R.id.button_facebook_login);
    // Created here and reused by onActivityResult, which routes every non-Google result to it.
    callbackManager = CallbackManager.Factory.create();
    loginButton.setVisibility(View.VISIBLE);
    // Callback registration
    loginButton.setReadPermissions("public_profile", "email");
    loginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>()
    {
      @Override
      public void onSuccess(final LoginResult loginResult)
      {
        if (log.isDebugEnabled())
        {
          log.debug("facebook:onSuccess:" + loginResult);
        }
        // The Graph "me" request reads email and name with getString. A profile without either
        // throws JSONException, and the login stops there with the failure toast.
        GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
            (object, response) ->
            {
              // A null object means the Graph request returned no profile, so the login stops with
              // the failure toast.
              if (object == null)
              {
                Toast.makeText(DisclaimerActivity.this, R.string.Signin_toast_loggingFailure, Toast.LENGTH_LONG).show();
                return;
              }
              try
              {
                String facebookEmail = object.getString("email");
                String facebookName = object.getString("name");

                handleFacebookLogin(loginResult.getAccessToken(), facebookEmail, facebookName);

              }
              catch (JSONException e)
              {
                if (log.isErrorEnabled())
                {
                  log.error("An error occurred while try to retrieve field from facebook profile", e);
                }
                Toast.makeText(DisclaimerActivity.this, R.string.Signin_toast_loggingFailure, Toast.LENGTH_LONG).show();
              }
            });
        Bundle parameters = new Bundle();
        parameters.putString("fields", "id,name,email,gender,birthday");
        request.setParameters(parameters);
        // Runs asynchronously, so handleFacebookLogin is called from the callback after onSuccess
        // has returned.
        request.executeAsync();
      }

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
        // Non-cancelable dialog, so only the OK button closes it.
        final AlertDialog.Builder builder = new AlertDialog.Builder(DisclaimerActivity.this);
        builder.setTitle(R.string.unavailableItem);
        builder.setMessage(R.string.connectivityProblem);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            dialog.dismiss();
          }
        });
        builder.setCancelable(false);
        builder.create().show();
        if (log.isDebugEnabled())
        {
          log.error("facebook:onError", error);
        }
        // The Facebook error is also passed to the shared exception handler with the flag set to
        // true.
        ActivityController.getInstance().getExceptionHandler().reportIssueIfNecessary(true, error);
      }
    });

    // Two entries give three pager pages, because page 0 is the animated layout built in
    // TutorielAdapter.
    drawables = new int[]{R.drawable.wizard_dieselist, R.drawable.wizard_chat};
    labels = new int[]{R.string.Tutorial_dieselist, R.string.Tutorial_chat};
    tutorialViewPager.setAdapter(new TutorielAdapter());
    indicator.setViewPager(tutorialViewPager);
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

  @Override
  public void onFulfillDisplayObjects()
  {
    // Attached here, after onRetrieveDisplayObjects has found the views; onClick tells the sources
    // apart by reference.
    signup.setOnClickListener(this);
    signup.setEnabled(true);
    signin.setOnClickListener(this);
    termAndConditionLabel.setOnClickListener(this);
  }

  @Override
  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException
  {
  }

  @Override
  public void onSynchronizeDisplayObjects()
  {
  }

  @Override
  public void onClick(View widget)
  {
    if (widget == signup)
    {
      final Intent intent = new Intent(DisclaimerActivity.this, SignUpActivity.class);
      startActivity(intent);
    }
    else if (widget == termAndConditionLabel)
    {
      final Intent intent = new Intent(DisclaimerActivity.this, AboutActivity.class);
      startActivity(intent);
    }
    else if (widget == signin)
    {
      final Intent intent = new Intent(DisclaimerActivity.this, LogInActivity.class);
      // From Lollipop on, the logo view is paired under the transition name "logo" for a
      // shared-element transition; older versions start the activity plainly.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
      {
        startActivity(intent, ActivityOptionsCompat.makeSceneTransitionAnimation(this, Pair.create(logo, "logo")).toBundle());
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

  /**
   * Creates the account from a Facebook token and signs into Firebase with it. The dialog is local
   * and non-cancelable, and each path dismisses it: the failure branch, the success path in
   * runOnUiThread, or the guarded command. A null email or name becomes "" for the server call,
   * but the raw name is written to the chat nickname and profile.
   */
  private void handleFacebookLogin(final AccessToken token, final String email, final String name)
  {
    if (log.isDebugEnabled())
    {
      log.debug("handleFacebookLogin:" + token);
    }
    final ProgressDialog progressDialog = new ProgressDialog(this);
    progressDialog.setMessage(getString(R.string.loading));
    progressDialog.setCancelable(false);
    progressDialog.show();
    // The log message and string resource given to the guarded command apply to exceptions thrown
    // from runGuardedDialog, such as a failing addFacebookDieser call.
    SmartCommands.execute(new SmartCommands.DialogGuardedCommand(DisclaimerActivity.this, DisclaimerActivity.this, "An error occurred while creating the account", R.string.Signin_toast_loggingFailure, progressDialog)
    {
      @Override
      protected void runGuardedDialog()
          throws Exception
      {
        // The same avatar URL is sent to the server, stored in the chat user node and set as the
        // Firebase profile photo.
        final String avatar = DieselistApplication.getFacebookAvatarUrl(token.getUserId());
        final DieselistServices.DieserResponse dieserResponse = DieselistServices.getInstance()
            .addFacebookDieser(email == null ? "" : email, name == null ? "" : name, token.getUserId(), avatar, token.getToken(), genderFacebookUser, "");

        // Signs in with the custom token from the server response; the listener is tied to this
        // activity.
        FirebaseAuth.getInstance().signInWithCustomToken(dieserResponse.token).addOnCompleteListener(DisclaimerActivity.this, new OnCompleteListener<AuthResult>()
        {
          @Override
          public void onComplete(@NonNull Task<AuthResult> task)
          {
            if (log.isDebugEnabled())
            {
              log.debug("signInWithCredential:onComplete:" + task.isSuccessful());
            }

            // If sign in fails, display a message to the user.
            if (task.isSuccessful() == false)
            {
              if (log.isErrorEnabled())
              {
                log.error("signInWithCredential", task.getException());
              }
              Toast.makeText(DisclaimerActivity.this, task.getException().getLocalizedMessage(), Toast.LENGTH_LONG).show();
              Answers.getInstance().logLogin(new LoginEvent().putMethod("Facebook").putSuccess(false));
              ActivityController.getInstance().getExceptionHandler().reportIssueIfNecessary(true, task.getException());
              progressDialog.dismiss();
              LoginManager.getInstance().logOut();
            }
            else
            {
              final Dieser dieser = dieserResponse.content;
              // Writes the avatar, avatar_timestamp (milliseconds since the epoch from new
              // Date().getTime()) and nickname under chat/users/<dieser id> in the database.
              FirebaseDatabase.getInstance().getReference().getRoot().child("chat").child("users").child(String.valueOf(dieserResponse.content.getId())).child("avatar")
                  .setValue(avatar);
              FirebaseDatabase.getInstance().getReference().getRoot().child("chat").child("users").child(String.valueOf(dieserResponse.content.getId()))
                  .child("avatar_timestamp").setValue(new Date().getTime());
              FirebaseDatabase.getInstance().getReference().getRoot().child("chat").child("users").child(String.valueOf(dieser.getId())).child("nickname").setValue(name);
              LogInActivity.loggedInWithFacebook(getPreferences());
              // activateAccount selects both the account validation flag here and the destination
              // screen below.
              if (dieserResponse.content.activateAccount)
              {
                LogInActivity.validateFacebookAccount(getPreferences());
              }
              final UserProfileChangeRequest profileChangeRequest =
                  new UserProfileChangeRequest.Builder().setPhotoUri(Uri.parse(avatar)).setDisplayName(name).build();
              // A successful custom-token sign-in sets the current user, so getCurrentUser returns
              // it here. Neither the profile update nor the email update is awaited.
              FirebaseAuth.getInstance().getCurrentUser().updateProfile(profileChangeRequest);
              FirebaseAuth.getInstance().getCurrentUser().updateEmail(email);
              // Stores the server token and dieser id, with an empty string in the second
              // credential slot.
              LogInActivity.rememberCredentials(getPreferences(), dieserResponse.token, "", dieser.getId());
              DisclaimerActivity.this.runOnUiThread(() ->
              {
                final Intent intent;
                // An activated account goes to HomeActivity, and the tutorial flag is saved with
                // commit. Otherwise SignUpActivity opens with the dieser id and fromDisclaimer
                // extras to finish the account.
                if (dieserResponse.content.activateAccount == true)
                {
                  intent = new Intent(DisclaimerActivity.this, HomeActivity.class);
                  Answers.getInstance().logLogin(new LoginEvent().putMethod("Facebook").putSuccess(true));
                  getPreferences().edit().putBoolean("haveSeenTutorials", true).commit();
                }
                else
                {
                  intent = new Intent(DisclaimerActivity.this, SignUpActivity.class).putExtra("dieserIdExtra", dieser.getId())
                      .putExtra("fromDisclaimer", true);
                  Answers.getInstance().logSignUp(new SignUpEvent().putMethod("Facebook").putCustomAttribute("Step", "retrieve_account"));
                }
                // Skips the dismiss when the activity is finishing or destroyed and its window is
                // going away.
                if (DisclaimerActivity.this.isFinishing() == false && DisclaimerActivity.this.isDestroyed() == false)
                {
                  progressDialog.dismiss();
                }
                DisclaimerActivity.this.startActivity(intent);
                // Finishing removes this screen from the back stack, so Back does not return to
                // it.
                DisclaimerActivity.this.finish();
              });
            }
          }
        });
      }
    });
  }

  /**
   * Builds a Firebase credential from the Google ID token with no access token. The loading dialog
   * is shown before the sign-in and hidden when it completes, whether it succeeded or failed.
   */
  private void firebaseAuthWithGoogle(GoogleSignInAccount acct)
  {
    if (log.isDebugEnabled())
    {
      log.debug("firebaseAuthWithGoogle:" + acct.getId());
    }

    showProgressDialog();

    AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
    firebaseAuth.signInWithCredential(credential).addOnCompleteListener(this, task ->
    {
      if (log.isDebugEnabled())
      {
        log.debug("signInWithCredential:onComplete:" + task.isSuccessful());
      }

      // If sign in fails, display a message to the user. If sign in succeeds
      // the auth state listener will be notified and logic to handle the
      // signed in user can be handled in the listener.
      if (task.isSuccessful() == false)
      {
        if (log.isWarnEnabled())
        {
          log.warn("signInWithCredential", task.getException());
        }
        Toast.makeText(DisclaimerActivity.this, "Authentication failed.", Toast.LENGTH_SHORT).show();
      }
      hideProgressDialog();
    });
  }

  @Override
  protected void onDestroy()
  {
    // Dismisses any dialog still showing before the window goes, covering both the Google flow
    // dialog and the field dialog.
    if (loadingDialog != null && loadingDialog.isShowing())
    {
      loadingDialog.dismiss();
    }
    if (progressDialog != null && progressDialog.isShowing())
    {
      progressDialog.dismiss();
    }
    super.onDestroy();
  }

  public void showProgressDialog()
  {
    if (progressDialog == null)
    {
      loadingDialog = new ProgressDialog(this);
      loadingDialog.setMessage(getString(R.string.loading));
      loadingDialog.setIndeterminate(true);
    }

    loadingDialog.show();
  }

  public void hideProgressDialog()
  {
    // The isDestroyed check skips dismissing once the activity is destroyed, since the completion
    // listener can run late.
    if (loadingDialog != null && loadingDialog.isShowing() == true && !isDestroyed())
    {
      loadingDialog.dismiss();
    }
  }

  /**
   * Page 0 inflates the action layout with three rotated images. Each later page inflates
   * tutorial_item and takes its image and label from drawables and labels at position - 1. Every
   * page's label gets the chatteaMaman typeface.
   */
  private class TutorielAdapter
      extends PagerAdapter
  {

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
      // Pages are their own views, so identity tells a page view from its object.
      return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
      container.removeView((View) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
      final View inflate;
      if (position == 0)
      {
        inflate = getLayoutInflater().inflate(R.layout.tutoriel_action_item, null);
        folder = (ImageView) inflate.findViewById(R.id.imageView5);
        final ImageView folder2 = (ImageView) inflate.findViewById(R.id.imageView6);
        final ImageView folder3 = (ImageView) inflate.findViewById(R.id.imageView);
        // A duration of 0 applies each rotation at once, so the images appear already fanned out.
        folder.animate().rotation(-30.0f).setDuration(0).start();
        folder2.animate().rotation(-15.0f).setDuration(0).start();
        folder3.animate().rotation(10.0f).setDuration(0).start();
      }
      else
      {
        // because we start to 1
        position = position - 1;
        inflate = getLayoutInflater().inflate(R.layout.tutorial_item, null);
        final ImageView picture = (ImageView) inflate.findViewById(com.facebook.R.id.image);
        picture.setImageDrawable(ContextCompat.getDrawable(inflate.getContext(), drawables[position]));
        ((TextView) inflate.findViewById(fr.evnerel.dieselist.R.id.label)).setText(inflate.getContext().getString(labels[position]));
      }
      ((TextView) inflate.findViewById(fr.evnerel.dieselist.R.id.label)).setTypeface(DieselistApplication.getTypefaceManager().getTypeface(container.getContext(),
          DieselistApplication.Typefaces.chatteaMaman));
      // Adds the page at child index 0 and returns the view itself as the page object that
      // isViewFromObject compares.
      container.addView(inflate, 0);
      return inflate;
    }

    @Override
    public int getCount()
    {
      // One action page plus one per drawable; with two drawables the pager has three pages.
      return 1 + drawables.length;
    }

  }
}
