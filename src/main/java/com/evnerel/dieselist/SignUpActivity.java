/*
 * Runs the sign-up form, which also serves to edit an existing profile when a non-zero dieser id
 * extra is passed. onRetrieveDisplayObjects binds the views and reads the intent extras,
 * onRetrieveBusinessObjects loads the profile only when that id is non-zero, and
 * onFulfillDisplayObjects then lays out the form either for editing, when a profile was loaded, or
 * for creating an account. Clicking done validates the form and runs a guarded command that checks
 * the nickname against a regex and a uniqueness service, submits the dieser, and branches on the
 * response code. After an account is created it signs in to Firebase with the returned custom
 * token and opens HomeActivity. The loaded dieser field, the birthday calendar with its set flag,
 * and the multiple validator, which reports through onValidation, are the state these steps share.
 */
package com.evnerel.dieselist;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.crashlytics.android.answers.SignUpEvent;
import com.github.ppamorim.dragger.DraggerPosition;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.evnerel.dieselist.app.DieselistActivityAggregate;
import com.evnerel.dieselist.firebase.FirebaseController;
import com.evnerel.dieselist.fragment.AccountFragment;
import com.evnerel.dieselist.viewmodel.Dieser;
import com.evnerel.dieselist.viewmodel.User;
import com.evnerel.dieselist.widget.DraggerView;
import com.evnerel.dieselist.ws.DieselistServices;
import com.smartnsoft.droid4me.LifeCycle;
import com.smartnsoft.droid4me.app.ActivityController;
import com.smartnsoft.droid4me.app.SmartCommands;
import com.smartnsoft.droid4me.cache.Values;
import com.smartnsoft.droid4me.support.v7.app.SmartAppCompatActivity;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;
import permissions.dispatcher.RuntimePermissions;

import rx.Subscriber;

/**
 * Activity that creates or edits a dieser account, acting as click listener for its own buttons
 * and as validation listener for the form fields.
 */
@LifeCycle.BusinessObjectsRetrievalAsynchronousPolicyAnnotation
@RuntimePermissions
public final class SignUpActivity
    extends SmartAppCompatActivity<DieselistActivityAggregate>
    implements android.view.View.OnClickListener, AndroidAttributes.OnValidationListener, DieselistApplication.BelongsToUserRegistration, DieselistApplication.AccessControl, DieselistApplication.NoRequirePinCode
{

  /**
   * Whole-string match of 3 to 20 characters drawn from lowercase letters, digits, underscore and
   * hyphen; the nickname is lowercased and trimmed before matching, so " Joe_42 " becomes "joe_42"
   * and passes, while "jo" fails on length and "joe.42" fails on the dot.
   */
  public static final String USERNAME_PATTERN = "^[a-z0-9_-]{3,20}$";

  public enum ObjectType
  {
    DIESER, DIESE, DIESE_GROUP
  }

  /**
   * Long extra: absent or 0 means a new account is created; any other value is the id of the
   * profile loaded for editing, and it also makes the toolbar visible with the edit title.
   */
  public static final String DIESER_ID_EXTRA = "dieserIdExtra";

  /**
   * Boolean extra: when true the form keeps only the nickname, birthday, welcome text and avatar,
   * and pressing back deletes the account through AccountFragment.
   */
  public static final String FROM_DISCLAIMER = "fromDisclaimer";
  /**
   * Boolean extra: when true, every call to finish() also starts HomeActivity.
   */
  public static final String FROM_PERMISSION = "fromPermission";

  /**
   * Both storage permissions must be held for the static result handler to go past its first
   * check.
   */
  private static final String[] PERMISSION_PICKIMAGE = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
      Manifest.permission.WRITE_EXTERNAL_STORAGE};

  // The display objects

  private Button done;

  private TextView welcome;

  private EditText nickName;

  private ProgressBar progressBar;

  private EditText mail;

  private EditText password;

  private DraggerView draggerView;

  private ProgressDialog progressDialog;

  private Toolbar toolbar;

  private ImageView avatar;

  private TextView hasAccount;

  private Button birthday;

  /**
   * Receives activity results only once it is set; while it is null, onActivityResult only calls
   * super.
   */
  private AndroidAttributes.ImagePicker imagePicker;

  /**
   * Request code that the static permission result handler reacts to; any other code is ignored
   * there.
   */
  private static final int REQUEST_PICKIMAGE = 2;

  private CheckBox termsAndCondition;

  // The business objects

  private long dieserId;

  /**
   * Chosen birthday, starting at the current time; it seeds the date picker's initial date, and
   * its millis are sent as the dieser's date time on submit.
   */
  private final Calendar birthDay = new GregorianCalendar();

  private boolean fromDisclaimer;
  private boolean fromPermission;

  /**
   * Collects the nickname validation, plus the e-mail validation in create mode, and reports the
   * combined result to onValidation, which enables or disables the done button.
   */
  private final AndroidAttributes.MultipleValidator multipleValidator = new AndroidAttributes.MultipleValidator(this);

  /**
   * Becomes true when a date is accepted from the picker or when an existing profile is shown; the
   * done click does nothing until it is true.
   */
  private boolean birthdayIsSet = false;

  /**
   * Profile loaded for editing; null means create mode, and that test drives most branches in
   * onFulfillDisplayObjects and onClick.
   */
  private Dieser dieser;

  private Dieser dieserFromServer;

  /**
   * Obtained at construction and used after account creation to sign in with the custom token
   * returned by the service.
   */
  private FirebaseAuth firebaseAuth;

  private View logo;

  private TextView termAndConditionLabel;

  /**
   * Compiled from USERNAME_PATTERN at the end of onRetrieveDisplayObjects, then reused for every
   * submission.
   */
  private Pattern pattern;

  /**
   * Replaced with a new matcher for the trimmed nickname on each submission inside the guarded
   * command.
   */
  private Matcher matcher;

  private FirebaseAuth.AuthStateListener authStateListener;

  /**
   * Shows a modal alert with the given string resource and a single OK button that dismisses it;
   * it is static so any context can show it, and the date picker uses it for both age errors.
   */
  public static void showBirthdayError(Context context, int message) {
    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
    alertDialogBuilder.setMessage(message);
    alertDialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface arg0, int arg1) {
        arg0.dismiss();
      }
    });
    // With cancel disabled, the back key and outside taps cannot close the alert; only OK can.
    alertDialogBuilder.setCancelable(false);
    alertDialogBuilder.show();
  }

  /**
   * Handles only REQUEST_PICKIMAGE. It first checks the storage permissions the activity currently
   * holds; if either is missing it reports a denial and stops. Because of that early return, the
   * later branches run only when both are held: an all-granted result leads to the restart dialog,
   * otherwise the rationale flag picks the never-ask or the denied callback.
   */
  static void onRequestPermissionsResult(SignUpActivity activity, int requestCode, int[] grantResults) {
    if (requestCode == REQUEST_PICKIMAGE) {
      if (!PermissionUtils.hasSelfPermissions(activity, PERMISSION_PICKIMAGE)) {
        activity.showDeniedForStorage();
        return;
      }
      if (PermissionUtils.verifyPermissions(grantResults)) {
        // Remembers the grant, then kills the process
        new androidx.appcompat.app.AlertDialog.Builder(activity)
            .setMessage(activity.getString(R.string.SignUp_storage_kill_process))
            .setPositiveButton(activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // The token is remembered before killProcess because nothing after that call runs
                // in this process.
                DieselistApplication.getTokenKeeper().rememberToken(DieselistServices.TokenKind.PickImagePermission);
                android.os.Process.killProcess(android.os.Process.myPid());
              }
            }).setCancelable(false).show();
      } else if (!PermissionUtils.shouldShowRequestPermissionRationale(activity, PERMISSION_PICKIMAGE)) {
        activity.showNeverAskForStorage();
      } else {
        activity.showDeniedForStorage();
      }
    }
  }

  /**
   * The FirebaseAuth instance is taken at construction, so it is ready before any lifecycle
   * callback runs.
   */
  public SignUpActivity() {
    firebaseAuth = FirebaseAuth.getInstance();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Forwards the result only when an image picker exists.
    if (imagePicker != null) {
      imagePicker.onActivityResult(requestCode, resultCode, data);
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @androidx.annotation.NonNull String[] permissions, @androidx.annotation.NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Delegates to the static helper with this activity, so the permission handling lives in a
    // single place.
    onRequestPermissionsResult(this, requestCode, grantResults);
  }

  /**
   * Called when the activity is first created.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    DieselistApplication.initializedFirebaseIfNeccessary(this);
  }

  // =========================================================================
  // Implemented methods
  // =========================================================================

  @Override
  public void onRetrieveDisplayObjects() {
    // Inflates the layout and binds every view, then reads the intent extras that pick the title,
    // toolbar visibility and disclaimer layout.
    setContentView(R.layout.signup);

    draggerView = findViewById(fr.evnerel.dieselist.R.id.draggerView);
    // The dragger is optional in the layout; when present, slide is disabled so it cannot be
    // dragged away, and onBackPressed closes through it instead of calling finish directly.
    if (draggerView != null) {
      draggerView.setDraggerPosition(DraggerPosition.TOP);
      draggerView.setRunAnimationOnFinishInflate(true);
      draggerView.setFriction(15);
      draggerView.setTension(80);
      draggerView.setSlideEnabled(false);
    }

    done = findViewById(R.id.done);
    avatar = findViewById(fr.evnerel.dieselist.R.id.avatar);
    nickName = findViewById(fr.evnerel.dieselist.R.id.nickname);
    progressBar = findViewById(R.id.progress_bar);
    mail = findViewById(R.id.email);
    password = findViewById(R.id.password);
    birthday = findViewById(R.id.birthDate);
    hasAccount = findViewById(R.id.hasAccount);

    welcome = findViewById(R.id.welcome);

    logo = findViewById(fr.evnerel.dieselist.R.id.logo);

    termsAndCondition = findViewById(R.id.termAndCondition);
    termAndConditionLabel = findViewById(R.id.termAndConditionLabel);

    toolbar = findViewById(fr.evnerel.dieselist.R.id.toolbar);

    toolbar.setTitleTextColor(getResources().getColor(android.R.color.white));

    done.setOnClickListener(this);
    avatar.setOnClickListener(this);
    hasAccount.setOnClickListener(this);
    birthday.setOnClickListener(this);

    // A missing extra gives 0, which selects create mode here and in onRetrieveBusinessObjects.
    dieserId = getIntent().getLongExtra(DIESER_ID_EXTRA, 0);

    fromDisclaimer = getIntent().getBooleanExtra(FROM_DISCLAIMER, false);
    fromPermission = getIntent().getBooleanExtra(FROM_PERMISSION, false);
    toolbar.setTitle(dieserId == 0 ? R.string.Intro_SignUp : R.string.AddDieser_editProfile);

    final Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back);
    // SRC_ATOP paints the back arrow's opaque pixels white and keeps its shape, matching the white
    // title text.
    drawable.setColorFilter(ContextCompat.getColor(this, android.R.color.white), PorterDuff.Mode.SRC_ATOP);
    toolbar.setNavigationIcon(drawable);
    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onBackPressed();
      }
    });

    // In create mode the toolbar is hidden, so its title choice above only shows when editing.
    toolbar.setVisibility(dieserId == 0 ? View.GONE : View.VISIBLE);

    // Held in a field so that onFulfillDisplayObjects can dismiss the loading dialog opened in
    // disclaimer mode.
    progressDialog = new ProgressDialog(this);

    nickName.setVisibility(View.VISIBLE);

    // Disclaimer mode hides the credential fields, shows a non-cancelable loading dialog until the
    // profile is shown, and greets the user by the nickname stored under the chat users node for
    // this id.
    if (fromDisclaimer) {
      logo.setVisibility(View.GONE);
      password.setVisibility(View.GONE);
      mail.setVisibility(View.GONE);
      birthday.setVisibility(View.VISIBLE);
      hasAccount.setVisibility(View.GONE);
      termsAndCondition.setVisibility(View.GONE);

      progressDialog.setMessage(getString(R.string.loading));
      progressDialog.setCancelable(false);
      progressDialog.show();

      welcome.setVisibility(View.VISIBLE);

      // A single-value listener fires once with the current data at chat/users/<id>; a missing
      // nickname child gives an empty string, so the welcome text still renders.
      FirebaseDatabase.getInstance().getReference().getRoot().child("chat").child("users").child(String.valueOf(dieserId)).addListenerForSingleValueEvent(new ValueEventListener() {
        @Override
        public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
          final String nickname = dataSnapshot.child("nickname").getValue() != null ? (String) dataSnapshot.child("nickname").getValue() : "";
          welcome.setText(Html.fromHtml(getString(R.string.AddDieser_welcome, nickname)));
        }

        @Override
        public void onCancelled(@NonNull DatabaseError databaseError) {
          if (log.isErrorEnabled()) {
            log.error("Error while try to connect to firebase", databaseError.toException());
          }
          // A failed read is logged and passed to the framework's exception handler; the welcome
          // text keeps its layout value.
          ActivityController.getInstance().getExceptionHandler().reportIssueIfNecessary(true, databaseError.toException());
        }
      });

      done.setText(android.R.string.ok);
    } else {
      // The avatar is shown only in disclaimer mode, where onFulfillDisplayObjects makes it
      // visible.
      avatar.setVisibility(View.GONE);
    }

    pattern = Pattern.compile(USERNAME_PATTERN);
  }

  @Override
  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException {
    // Loads the dieser when an existing profile is edited
    if (dieserId != 0) {
      try {
        dieser = DieselistServices.getInstance().getDieser(false, String.valueOf(dieserId));
      } catch (Values.CacheException exception) {
        throw new LifeCycle.BusinessObjectUnavailableException(exception);
      }
    }
  }

  @Override
  public void onFulfillDisplayObjects() {

    // Requires the nickname to have at least one character before the validator reports the form
    // as valid.
    nickName.addTextChangedListener(multipleValidator.add(new AndroidAttributes.SizeValidation(nickName, 1, java.lang.Integer.MAX_VALUE)));

    if (dieser != null) {
      // Closes the loading dialog opened in disclaimer mode once the profile is available.
      if (progressDialog.isShowing()) {
        progressDialog.dismiss();
      }

      if (fromDisclaimer) {
        final int avatarSize = getResources().getDimensionPixelSize(R.dimen.avatarBigSize);
        // The avatar comes from the Firebase user stream; the avatar timestamp becomes Glide's
        // signature, so a new timestamp for the same URL loads a fresh image instead of the cached
        // one, and errors from the stream are ignored.
        FirebaseController.Companion.getUser(String.valueOf(dieserId))
            .subscribe(new Subscriber<User>() {
              @Override
              public void onCompleted() {

              }

              @Override
              public void onError(Throwable e) {

              }

              @Override
              public void onNext(User user) {
                Glide.with(SignUpActivity.this).load(user.avatar).signature(new StringSignature(String.valueOf(user.avatarTimestamp)))
                    .override(avatarSize, avatarSize)
                    .dontAnimate()
                    .into(avatar);
              }
            });
        // Made visible at once, before the image has loaded.
        avatar.setVisibility(View.VISIBLE);
      }
      done.setEnabled(true);
      logo.setVisibility(View.GONE);
      nickName.setText(dieser.getNickName());
      mail.setText(dieser.getMail());
      password.setVisibility(View.GONE);
      mail.setVisibility(View.GONE);
      hasAccount.setVisibility(View.GONE);
      done.setText(R.string.AddDieser_update);
      // A stored date time of 0 shows the placeholder label, yet birthDay is still set to that
      // value and birthdayIsSet becomes true, so the date check in onClick passes.
      birthday.setText(dieser.getDateTime() != 0 ? DateUtils.formatDateTime(this, dieser.getDateTime(), DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE) : getString(R.string.AddDieser_birthday));
      birthDay.setTimeInMillis(dieser.getDateTime());
      birthdayIsSet = true;
      termsAndCondition.setVisibility(View.GONE);
    } else {
      // Create mode: all fields are shown and done stays disabled until the validator reports
      // valid; the e-mail field gains its own validation, and the terms label becomes clickable.
      logo.setVisibility(View.VISIBLE);
      password.setVisibility(View.VISIBLE);
      mail.setVisibility(View.VISIBLE);
      birthday.setVisibility(View.VISIBLE);
      hasAccount.setVisibility(View.VISIBLE);
      termsAndCondition.setVisibility(View.VISIBLE);
      done.setEnabled(false);

      termAndConditionLabel.setText(Html.fromHtml(getString(R.string.AddDieser_termsAndCondition)));
      termAndConditionLabel.setOnClickListener(this);

      mail.addTextChangedListener(multipleValidator.add(new AndroidAttributes.EmailValidation(mail)));
      hasAccount.setVisibility(View.GONE);
    }
  }

  @Override
  public void onSynchronizeDisplayObjects() {
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  // =========================================================================
  // Interfaces/abstract methods
  // =========================================================================

  // OnClickListener

  public void onClick(View view) {
    // Submits only when every validation passes, a birthday is set, and either a profile is being
    // edited or the terms box is checked; if any check fails, the click has no visible effect.
    if (view == done && (multipleValidator.isValid() && birthdayIsSet && (dieser != null || termsAndCondition.isChecked()))) {
      // An edit by a user with a stored login skips the password check; otherwise the password
      // needs at least 5 characters, so "abcd" puts an error on the password field and "abcde"
      // proceeds.
      if ((LogInActivity.hasLoggedIn(getPreferences()) && dieser != null) || hasValidPasswordSize()) {
        // This local dialog is handed to the guarded command together with the error string for
        // the current mode, create or update.
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(dieser != null ? R.string.AddDieser_updatingNewDieser : R.string.AddDieser_addingNewDieser));
        progressDialog.setCancelable(false);
        progressDialog.show();
        final SmartCommands.DialogGuardedCommand command = new SmartCommands.DialogGuardedCommand(this, dieser == null ? "Adding the new Dieser" : "Update the new Dieser",
            dieser == null ?
                R.string.AddDieser_toast_error_create_dieser :
                R.string.AddDieser_toast_error_update_dieser, progressDialog) {
          @Override
          protected void runGuardedDialog()
              throws Exception {
            // Builds the dieser to submit from the form fields, keeping the existing id only in
            // edit mode.
            final Dieser dieser = new Dieser();
            if (SignUpActivity.this.dieser != null) {
              dieser.setId(SignUpActivity.this.dieser.getId());
            }
            // The lowercased, trimmed nickname is what gets validated, submitted, and later
            // written to Firebase as the display name and chat nickname.
            final String pseudo = SignUpActivity.this.nickName.getText().toString().toLowerCase().trim();
            dieser.setNickName(pseudo);
            dieser.setMail(SignUpActivity.this.mail.getText().toString());
            dieser.setPassword(SignUpActivity.this.password.getText().toString());
            dieser.setDateTime(birthDay.getTimeInMillis());
            int resMessageError = 0;
            final String trimmedPseudo = pseudo.trim();

            matcher = pattern.matcher(trimmedPseudo);

            boolean pseudoValid = false;
            if (matcher.matches()) {

              // Uniqueness is checked only after the regex matches, passing the current profile's
              // id in edit mode and an empty string otherwise; a null or empty result counts as
              // available.
              List<User> checkuniquepseudoResult = trimmedPseudo.equals("") ? null : DieselistServices.getInstance().checkuniquepseudo(trimmedPseudo, SignUpActivity.this.dieser != null
                  ? String.valueOf(SignUpActivity.this.dieser.getId()) : "");
              pseudoValid = (checkuniquepseudoResult == null || checkuniquepseudoResult.size() == 0);

              if (!pseudoValid) {
                resMessageError = R.string.SignUp_error_pseudo_already_taken;
              }

            } else {
              resMessageError = R.string.SignUp_error_pseudo_regex;
            }

            // The service call runs inside the guarded command, while every UI change below is
            // posted with runOnUiThread.
            if (pseudoValid) {
              final DieselistServices.DieserResponse dieserResponse = DieselistServices.getInstance().addDieser(dieser);

              // Response code 0: success
              if (dieserResponse != null && dieserResponse.code == 0) {
                // Create mode: show a success alert whose OK button signs in with the returned
                // token; sign-in success opens HomeActivity and finishes, while failure dismisses
                // the progress dialog and shows a toast.
                if (SignUpActivity.this.dieser == null) {
                  runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                      // The progress dialog stays up through the alert and the sign-in, and is
                      // dismissed when sign-in finishes or fails.
                      progressDialog.show();

                      final AlertDialog.Builder builder = new AlertDialog.Builder(SignUpActivity.this);
                      builder.setMessage(R.string.SignIn_toast_successFulyRegistered);
                      builder.setCancelable(false);
                      builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                          dialog.dismiss();

                          // Passing the activity to addOnCompleteListener scopes the listener to
                          // it, so the Tasks API drops it when the activity stops.
                          firebaseAuth.signInWithCustomToken(dieserResponse.token)
                              .addOnCompleteListener(SignUpActivity.this, new OnCompleteListener<AuthResult>() {
                                @Override
                                public void onComplete(@NonNull Task<AuthResult> task) {

                                  if (task.isSuccessful()) {
                                    // Stores the new token, an empty second value and the new id
                                    // in the preferences, so later logins can use them.
                                    LogInActivity.rememberCredentials(getPreferences(), dieserResponse.token, "", dieserResponse.content.getId());
                                    if (log.isDebugEnabled()) {
                                      log.debug("signInWithCustomToken:onComplete:" + task.isSuccessful());
                                    }
                                    SignUpActivity.this.runOnUiThread(new Runnable() {
                                      @Override
                                      public void run() {
                                        UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder()
                                            .setDisplayName(pseudo)
                                            .build();
                                        // Display name and e-mail updates on the Firebase user are
                                        // started without waiting for their results.
                                        FirebaseAuth.getInstance().getCurrentUser().updateProfile(profileUpdates);
                                        FirebaseAuth.getInstance().getCurrentUser().updateEmail(dieserResponse.content.getMail());

                                        Intent intent = new Intent(SignUpActivity.this, HomeActivity.class);
                                        SignUpActivity.this.startActivity(intent);
                                        Answers.getInstance().logLogin(new LoginEvent()
                                            .putMethod("Email")
                                            .putSuccess(true));

                                        // Writes the nickname as returned in the response content,
                                        // after the write at 542 has already stored the locally
                                        // entered one.
                                        FirebaseDatabase.getInstance().
                                            getReference().
                                            getRoot().
                                            child("chat").
                                            child("users").
                                            child(String.valueOf(dieserResponse.content.getId())).
                                            child("nickname").setValue(dieserResponse.content.getNickName());

                                        progressDialog.dismiss();
                                        finish();
                                      }
                                    });
                                  }

                                  if (!task.isSuccessful()) {
                                    if (log.isDebugEnabled()) {
                                      log.debug("signInWithCustomToken:" + task.getException());
                                    }

                                    progressDialog.dismiss();
                                    Toast.makeText(SignUpActivity.this,
                                        "Authentication failed.",
                                        Toast.LENGTH_SHORT).show();
                                    Answers.getInstance().logLogin(new LoginEvent()
                                        .putMethod("Email")
                                        .putCustomAttribute("Failure", "firebase_error")
                                        .putSuccess(false));
                                  }
                                }
                              });

                        }
                      });
                      // The alert is posted from the command, so it is shown only if the activity
                      // is not finishing or already destroyed.
                      if (!isFinishing() && !isDestroyed())
                        builder.show();
                    }
                  });
                  // Runs on the command's thread right after the alert is posted, before the user
                  // taps OK.
                  FirebaseDatabase.getInstance().
                      getReference().
                      getRoot().
                      child("chat").
                      child("users").
                      child(String.valueOf(dieserResponse.content.getId())).
                      child("nickname").setValue(pseudo);
                  Answers.getInstance().logSignUp(new SignUpEvent()
                      .putMethod("Email")
                      .putSuccess(true));
                } else {
                  // Edit success: clears the mail field and shows a toast; a Facebook login not
                  // yet validated gets its display name set and is marked validated, so that step
                  // happens once.
                  runOnUiThread(() -> {
                    mail.setText("");
                    Toast.makeText(SignUpActivity.this, R.string.SignIn_toast_successFulyUpdated, Toast.LENGTH_SHORT).show();

                    if (LogInActivity.hasLoggedInWithFacebook(getPreferences()) && !LogInActivity.hasValidateFacebookAccount(getPreferences())) {
                      UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder()
                          .setDisplayName(pseudo)
                          .build();
                      FirebaseAuth.getInstance().getCurrentUser().updateProfile(profileUpdates);
                      LogInActivity.validateFacebookAccount(getPreferences());
                      Answers.getInstance().logSignUp(new SignUpEvent()
                          .putMethod("Facebook")
                          .putCustomAttribute("Step", "validate_account")
                          .putSuccess(true));
                    }

                  });
                }
                // Edit mode also syncs the chat nickname and the Firebase display name, broadcasts
                // token refreshes for this dieser's id and the general Dieser kind, then returns
                // to HomeActivity with CLEAR_TOP and finishes.
                if (SignUpActivity.this.dieser != null) {
                  FirebaseDatabase.getInstance().
                      getReference().
                      getRoot().
                      child("chat").
                      child("users").
                      child(String.valueOf(dieserResponse.content.getId())).
                      child("nickname").setValue(pseudo);

                  UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder()
                      .setDisplayName(pseudo)
                      .build();
                  FirebaseAuth.getInstance().getCurrentUser().updateProfile(profileUpdates);
                  DieselistApplication.getTokenKeeper().rememberTokensAndBroadcast(new DieselistServices.TokenKind[]{new DieselistServices.TokenKindId(DieselistServices.TokenKindType.Dieser, SignUpActivity.this.dieser.getId()),
                      DieselistServices.TokenKind.Dieser});
                  startActivity(new android.content.Intent(SignUpActivity.this, HomeActivity.class).addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP));
                  finish();
                }
              } else {
                // Response code 3: a dieser with the same e-mail already exists
                if (dieserResponse != null && dieserResponse.code == 3) {
                  runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                      mail.setText("");
                      Toast.makeText(SignUpActivity.this, R.string.AddDieser_toast_error_dieser_with_same_email, Toast.LENGTH_SHORT).show();
                      Answers.getInstance().logSignUp(new SignUpEvent()
                          .putMethod("Email")
                          .putCustomAttribute("Failure", "email_already_existed")
                          .putSuccess(false));
                    }
                  });

                } else {
                  // Any other outcome, including a null response, clears the mail field and shows
                  // the generic create or update error.
                  runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                      mail.setText("");
                      Toast.makeText(SignUpActivity.this, SignUpActivity.this.dieser == null ?
                          R.string.AddDieser_toast_error_create_dieser :
                          R.string.AddDieser_toast_error_update_dieser, Toast.LENGTH_SHORT).show();
                      Answers.getInstance().logSignUp(new SignUpEvent()
                          .putMethod("Email")
                          .putCustomAttribute("Failure", "unknown_error")
                          .putSuccess(false));
                    }
                  });
                }
              }
            } else {
              // The message id is reassigned above, so it is copied into a final local that the
              // Runnable can capture; the error set on the nickname field is either the regex or
              // the already-taken message.
              final int finalResMessageError = resMessageError;
              runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  nickName.requestFocus();
                  nickName.setError(getString(finalResMessageError));
                }
              });
            }
          }

          // Logs a failed sign-up event, then leaves the rest of the error handling to the base
          // command.
          public Throwable onThrowable(Throwable throwable) {
            Answers.getInstance().logSignUp(new SignUpEvent()
                .putMethod("Email")
                .putCustomAttribute("Failure", "unknown_error")
                .putSuccess(false));
            return super.onThrowable(throwable);
          }
        };
        SmartCommands.execute(command);
      } else {
        // Shown only when the password length check fails.
        password.setError(getString(R.string.EditPassword_invalid_size));
      }
    } else if (view == avatar) {
    } else if (view == termAndConditionLabel) {
      // The terms label opens AboutActivity.
      startActivity(new Intent(SignUpActivity.this, AboutActivity.class));
    } else if (view == birthday) {
      // Theme 0 keeps the default picker; the custom style applies only from Lollipop up to, but
      // not including, Nougat.
      int theme = 0;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
          && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
        theme = R.style.styleDatePickerDialog;
      }
      final DatePickerDialog datePickerDialog = new DatePickerDialog(this, theme, new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
          final GregorianCalendar gregorianCalendar = new GregorianCalendar();
          // Age is the difference in years only: if the current year is Y, picking Y-17 gives 17
          // and shows the legal-age error, while Y-18 is accepted whatever the month and day.
          final int minAge = gregorianCalendar.get(Calendar.YEAR) - year;
          if (minAge < 18) {
            showBirthdayError(SignUpActivity.this, R.string.AddDieser_birthday_ageLegal_error);
          } else {
            if (minAge <= 0 && (
                minAge != 0 || gregorianCalendar.get(Calendar.MONTH) - month < 0 || gregorianCalendar.get(Calendar.DAY_OF_MONTH) - dayOfMonth < 0)) {
              showBirthdayError(SignUpActivity.this, R.string.AddDieser_birthday_error);
            } else {
              // Keeps the picked date at 12:00:00.000 local time, so the stored millis fall in the
              // middle of that day.
              final Calendar gregorianCalendar1 = Calendar.getInstance();
              gregorianCalendar1.set(Calendar.YEAR, year);
              gregorianCalendar1.set(Calendar.MONTH, month);
              gregorianCalendar1.set(Calendar.DAY_OF_MONTH, dayOfMonth);
              gregorianCalendar1.set(Calendar.HOUR_OF_DAY, 12);
              gregorianCalendar1.set(Calendar.MINUTE, 0);
              gregorianCalendar1.set(Calendar.SECOND, 0);
              gregorianCalendar1.set(Calendar.MILLISECOND, 0);
              birthDay.setTimeInMillis(gregorianCalendar1.getTimeInMillis());
              birthdayIsSet = true;
              // Shows the chosen date with its year, in the device's locale format.
              birthday.setText(DateUtils.formatDateTime(getApplicationContext(), birthDay.getTimeInMillis(), DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_DATE));
            }
          }
        }
      }, birthDay.get(Calendar.YEAR), birthDay.get(Calendar.MONTH), birthDay.get(Calendar.DAY_OF_MONTH));
      // The picker's maximum date is exactly 18 years before now, so later dates cannot be picked
      // at all.
      final Calendar gregorianCalendar = GregorianCalendar.getInstance();
      gregorianCalendar.add(Calendar.YEAR, -18);
      datePickerDialog.getDatePicker().setMaxDate(gregorianCalendar.getTimeInMillis());
      datePickerDialog.show();
    } else if (view == hasAccount) {
      // The already-have-an-account link acts like the back key.
      onBackPressed();
    }
  }

  // OnValidationListener

  public void onValidation(boolean isValid) {
    // Follows the validator's combined result, so any field becoming invalid disables done again.
    done.setEnabled(isValid);
  }

  @Override
  public void onBackPressed() {
    // Disclaimer mode deletes the account first and finishes only in the callback it passes to the
    // delete; otherwise the dragger animates the close when present, or the activity simply
    // finishes.
    if (fromDisclaimer) {
      AccountFragment.deleteAccount(SignUpActivity.this, new Runnable() {
        @Override
        public void run() {
          SignUpActivity.this.finish();
        }
      });
    } else if (draggerView != null) {
      draggerView.closeActivity();
    } else {
      finish();
    }
  }

  @Override
  public void finish() {
    // Every finish path, including the ones in onClick, also opens HomeActivity when the activity
    // was started with the permission flag.
    if (fromPermission) {
      startActivity(new Intent(SignUpActivity.this, HomeActivity.class));
    }
    super.finish();
  }

  private boolean hasValidPasswordSize() {
    // Counts the raw characters without trimming, so five spaces pass and an empty field fails.
    return password.getText().toString().length() >= 5;
  }

  @NeedsPermission({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
  public void pickImage() {

  }

  @OnShowRationale({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
  void showRationaleForStorage(PermissionRequest request) {
  }

  @OnPermissionDenied({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
  void showDeniedForStorage() {
  }

  @OnNeverAskAgain({Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE})
  void showNeverAskForStorage() {
  }
}
