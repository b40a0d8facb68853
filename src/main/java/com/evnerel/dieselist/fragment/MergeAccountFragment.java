/*
 * Links a Facebook identity to an email-and-password account on the server. The screen shows only
 * the half that is missing: a user who signed in with Facebook sees the email form, and anyone
 * else sees the Facebook login button. Each path gathers a Facebook id and an email address: a
 * Facebook login success uses the current profile id and the stored login, while the email form
 * first checks the credentials through signin and then uses the typed email. Both end in
 * mergeAccount, which asks for confirmation, calls the merge service and maps its result code to a
 * dialog or toast. callbackManager is created in onRetrieveDisplayObjects and must exist before
 * onFulfillDisplayObjects registers the callback and before onActivityResult forwards results.
 */
package com.evnerel.dieselist.fragment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.evnerel.dieselist.DieselistActivity;
import com.evnerel.dieselist.LogInActivity;
import com.evnerel.dieselist.R;
import com.evnerel.dieselist.ws.DieselistServices;
import com.smartnsoft.droid4me.app.SmartCommands;
import com.smartnsoft.droid4me.app.Smartable;
import com.smartnsoft.droid4me.ext.app.ActivityAnnotations;
import com.smartnsoft.droid4me.ws.WebServiceClient;

@ActivityAnnotations.FragmentAnnotation(fragmentTitleIdentifier = R.string.applicationName, layoutIdentifier = R.layout.merge_fragment)
public final class MergeAccountFragment
        extends DieselistFragment
        implements View.OnClickListener {

    private View facebookLayout;

    private View loginButton;

    private View addressMailLayout;

    private CallbackManager callbackManager;

    private LoginButton facebookLoginButton;

    private EditText email;

    private EditText password;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The Facebook SDK delivers its login result through the callback manager, so without this
        // forward the registered callback never fires.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRetrieveDisplayObjects(View fragmentView) {
        setToolbar(((DieselistActivity) getActivity()).getToolbar());
        getToolbar().setTitle(getString(R.string.Settings_merge_account));

        facebookLayout = fragmentView.findViewById(R.id.facebook_layout);
        addressMailLayout = fragmentView.findViewById(R.id.address_mail_layout);

        email = (EditText) fragmentView.findViewById(R.id.email);
        password = (EditText) fragmentView.findViewById(R.id.password);

        addressMailLayout = fragmentView.findViewById(R.id.address_mail_layout);
        loginButton = fragmentView.findViewById(R.id.login);

        // It must be created here, before onFulfillDisplayObjects registers the login callback
        // against it.
        callbackManager = CallbackManager.Factory.create();

        facebookLoginButton = (LoginButton) fragmentView.findViewById(R.id.button_facebook_login);

        loginButton.setOnClickListener(this);
    }

    @Override
    public void onFulfillDisplayObjects() {
        // A Facebook user hides the Facebook block and keeps the email form to add an address
        // account; an email user hides the email form and keeps the Facebook button.
        if (LogInActivity.hasLoggedInWithFacebook(getPreferences())) {
            facebookLayout.setVisibility(View.GONE);
        } else {
            addressMailLayout.setVisibility(View.GONE);
        }

        // Facebook stuff
        facebookLoginButton.setReadPermissions("public_profile", "email", "user_friends");
        // Binding the button to this fragment makes the login result come back through this
        // fragment's onActivityResult.
        facebookLoginButton.setFragment(this);

        // Callback registration
        facebookLoginButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(LoginResult loginResult) {
                if (Smartable.log.isDebugEnabled()) {
                    Smartable.log.debug("facebook:onSuccess:" + loginResult);
                }

                // The Facebook id comes from the profile the SDK now holds, and the email is the
                // login saved in preferences.
                String facebookId = Profile.getCurrentProfile().getId();
                String addressMail = LogInActivity.getLogin(getPreferences());
                mergeAccount(getString(R.string.MergeAccount_facebook_retrieve_message), facebookId, addressMail);
            }

            @Override
            public void onCancel() {
                if (Smartable.log.isDebugEnabled()) {
                    Smartable.log.debug("facebook:onCancel");
                }
            }

            @Override
            public void onError(FacebookException error) {
                if (Smartable.log.isDebugEnabled()) {
                    Smartable.log.error("facebook:onError", error);
                }

                // A failed Facebook login only shows a toast; no merge is attempted.
                Toast.makeText(getActivity(), R.string.MergeAccount_facebook_connect_error, Toast.LENGTH_SHORT).show();
            }

        });
    }

    @Override
    public void onClick(View view) {
        if (view == loginButton) {
            // The merge is started only after the server accepts the typed credentials, because
            // signin runs this Runnable only on a "1" answer.
            signin(email, password, new Runnable() {

                @Override
                public void run() {
                    // This path expects a current Facebook profile, since the email form is shown
                    // only to users who signed in with Facebook.
                    mergeAccount(getString(R.string.MergeAccount_address_mail_retrieve_message),
                            Profile.getCurrentProfile().getId(),
                            email.getEditableText().toString());
                }

            });
        }
    }

    /**
     * Shows a non-cancelable confirmation dialog. Only the OK button calls the merge service, with
     * the given Facebook id and email.
     */
    private void mergeAccount(String message, final String facebookId, final String addressMail) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(R.string.Settings_merge_account);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // If either value is blank after trimming, OK just closes the dialog and no
                // request is sent.
                if (addressMail.trim().length() < 1 || facebookId.trim().length() < 1) {
                    return;
                }

                final ProgressDialog progressDialog = new ProgressDialog(getActivity());
                progressDialog.setMessage(getString(R.string.Signin_checkYourAccount));
                progressDialog.show();

                // The service call runs in a guarded command, so each outcome touches the UI only
                // through runOnUiThread.
                SmartCommands.execute(new SmartCommands.DialogGuardedCommand(getActivity(), getActivity(), "An error was occurred while merging accounts",
                        R.string.MergeAccount_merge_error, progressDialog) {

                    @Override
                    protected void runGuardedDialog() throws Exception {
                        DieselistServices.DieserResponse response = DieselistServices.getInstance().mergeAccount(facebookId, addressMail);

                        // 0: merged, 1: no Facebook account, 2: no account with this address, 3: already merged
                        if (response.code == 0) {
                            MergeAccountFragment.this.getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    MergeAccountFragment.this.getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A successful merge shows a dialog that cannot be
                                            // cancelled; its OK button dismisses it and finishes
                                            // the hosting activity.
                                            AlertDialog.Builder builder = new AlertDialog.Builder(MergeAccountFragment.this.getActivity());
                                            builder.setMessage(R.string.SignIn_toast_successFulyRegistered);
                                            builder.setCancelable(false);
                                            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    MergeAccountFragment.this.getActivity().finish();
                                                }
                                            });
                                            builder.show();
                                        }
                                    });
                                }

                            });
                        } else if (response.code == 1) {
                            MergeAccountFragment.this.getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    Toast.makeText(MergeAccountFragment.this.getActivity(), R.string.MergeAccount_no_facebook_account, Toast.LENGTH_LONG).show();
                                    // For codes 1 and 3 the Facebook session is logged out so
                                    // another account can be chosen; code 2 keeps the session.
                                    LoginManager.getInstance().logOut();
                                }

                            });
                        } else if (response.code == 2) {
                            MergeAccountFragment.this.getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    Toast.makeText(MergeAccountFragment.this.getActivity(), R.string.MergeAccount_no_account_with_address_mail, Toast.LENGTH_LONG).show();
                                }

                            });
                        } else if (response.code == 3) {
                            MergeAccountFragment.this.getActivity().runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    Toast.makeText(MergeAccountFragment.this.getActivity(), R.string.MergeAccount_accounts_already_merged, Toast.LENGTH_LONG).show();
                                    LoginManager.getInstance().logOut();
                                }

                            });
                        }
                    }

                    @Override
                    public Throwable onThrowable(Throwable throwable) {
                        // Any exception during the merge also logs out of Facebook before the
                        // default error handling runs.
                        LoginManager.getInstance().logOut();
                        return super.onThrowable(throwable);
                    }

                });

            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }

        });

        builder.show();
    }

    /**
     * Checks the credentials with the server behind a non-cancelable progress dialog.
     * doThatOnSigninOk may be null, and it runs on the UI thread only when the server answers "1".
     */
    protected void signin(final EditText emailEditText, final EditText passwordEditText, final Runnable doThatOnSigninOk) {

        ProgressDialog progressDialog = new ProgressDialog(getActivity());
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(getString(R.string.Signin_toast_logging));
        progressDialog.setCancelable(false);
        progressDialog.show();
        // The texts are read here, before the command starts, so the guarded code does not read
        // the EditText views.
        final String email = emailEditText.getText().toString();
        final String password = passwordEditText.getText().toString();

        SmartCommands.execute(new SmartCommands.SimpleGuardedCommand(getActivity(), "Could not login properly", R.string.Signin_toast_loggingFailure) {

            @Override
            protected void runGuarded()
                    throws Exception {
                DieselistServices.DieserResponse response = null;
                try {
                    response = DieselistServices.getInstance().logIn(email, password);
                } catch (WebServiceClient.CallException exception) {
                    throw exception;
                }
                // The login answer is a string code: "1" accepted, "0" no account, "2" wrong
                // password; for any other value nothing is shown.
                if (response.message.equals("1")) {
                    MergeAccountFragment.this.getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (doThatOnSigninOk != null) {
                                doThatOnSigninOk.run();
                            }
                        }

                    });
                } else if (response.message.equals("0")) {
                    MergeAccountFragment.this.getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // The password is cleared after a rejected attempt so the user retypes
                            // it.
                            passwordEditText.setText("");
                            Toast.makeText(MergeAccountFragment.this.getActivity(), R.string.SignIn_toast_error_noAccountFind, Toast.LENGTH_SHORT).show();
                        }

                    });
                } else if (response.message.equals("2")) {
                    MergeAccountFragment.this.getActivity().runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            passwordEditText.setText("");
                            Toast.makeText(MergeAccountFragment.this.getActivity(), R.string.SignIn_toast_error_password_invalid, Toast.LENGTH_SHORT).show();
                        }

                    });
                }
                // The progress dialog is closed once the answer has been handled, whatever its
                // code.
                progressDialog.dismiss();
            }

            @Override
            public Throwable onThrowable(Throwable throwable) {
                MergeAccountFragment.this.getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // On an exception the login button is enabled again and the progress
                        // dialog is closed.
                        loginButton.setEnabled(true);
                        progressDialog.dismiss();
                    }

                });
                return super.onThrowable(throwable);
            }

        });
    }

}
