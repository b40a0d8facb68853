/*
 * Drives a password-change screen backed by a remote service. onRetrieveDisplayObjects binds the
 * three password fields and the footer button, and must run before onFulfillDisplayObjects, which
 * attaches validators to those fields. The validators share one MultipleValidator, which reports
 * back through onValidation to enable or disable the save button. A save click runs
 * updatePassword, which shows a blocking progress dialog and calls
 * DieselistServices.changePassword inside a guarded command. It then maps the server's result code
 * to a toast on the UI thread, closing the activity only on success.
 */
package com.evnerel.dieselist.fragment;

import android.app.ProgressDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.evnerel.dieselist.AndroidAttributes;
import com.evnerel.dieselist.DieselistActivity;
import com.evnerel.dieselist.LogInActivity;
import com.evnerel.dieselist.R;
import com.evnerel.dieselist.ws.DieselistServices;
import com.smartnsoft.droid4me.app.SmartCommands;
import com.smartnsoft.droid4me.ext.app.ActivityAnnotations;

@ActivityAnnotations.FragmentAnnotation(fragmentTitleIdentifier = R.string.applicationName, layoutIdentifier = R.layout.password)
public class PasswordFragment extends DieselistFragment implements View.OnClickListener, AndroidAttributes.OnValidationListener {

    private EditText currentPassword;
    private EditText newPassword;
    private EditText confirmNewPassword;

    private Button save;

    /**
     * Built with this fragment as its listener, so each validation change calls onValidation;
     * updatePassword also asks it for the combined result at click time.
     */
    private final AndroidAttributes.MultipleValidator multipleValidator = new AndroidAttributes.MultipleValidator(this);

    @Override
    public void onRetrieveDisplayObjects(View view) {
        setToolbar(((DieselistActivity) getActivity()).getToolbar());
        getToolbar().setTitle(getString(R.string.Settings_password));

        currentPassword = (EditText) view.findViewById(R.id.currentPassword);
        newPassword = (EditText) view.findViewById(R.id.newPassword);
        confirmNewPassword = (EditText) view.findViewById(R.id.confirmNewPassword);

        save = (Button) view.findViewById(R.id.footerButton1);
        // Starts disabled so nothing can be posted until the validators report valid input.
        save.setEnabled(false);
    }

    @Override
    public void onFulfillDisplayObjects() {
        // The new password is checked against the bounds 5 and 40, and the confirmation gets the
        // same bounds plus a comparison against newPassword.
        newPassword.addTextChangedListener(multipleValidator.add(new AndroidAttributes.PasswordSizeValidation(newPassword, 5, 40)));
        confirmNewPassword.addTextChangedListener(multipleValidator.add(new AndroidAttributes.CompareValidation(confirmNewPassword, newPassword,
                5, 40)));

        save.setOnClickListener(PasswordFragment.this);
    }

    @Override
    public void onClick(View v) {
        if (v == save) {
            updatePassword();
        }
    }

    @Override
    public void onValidation(boolean isValid) {
        save.setEnabled(isValid);
    }


    private void updatePassword() {
        // Validity is checked again on click; if it fails, no request is sent and the else branch
        // asks the user to fill all fields.
        if (multipleValidator.isValid()) {
            final ProgressDialog progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.EditPassword_progressDialog_posting));
            progressDialog.setIndeterminate(true);
            // The dialog is not cancelable, so it cannot be dismissed while the request is in
            // flight; it is handed to the guarded command below.
            progressDialog.setCancelable(false);
            progressDialog.show();

            SmartCommands.execute(new SmartCommands.DialogGuardedCommand(getActivity(), "Could not change password properly", R.string.EditPassword_toast_postingFailure, progressDialog) {

                @Override
                protected void runGuardedDialog() throws Exception {

                    // The confirmation field's text is sent as the new password, together with the
                    // stored dieser id as a string.
                    final DieselistServices.ServerResponse serverResponse = DieselistServices.getInstance().changePassword(String.valueOf(LogInActivity.getCurrentDieserId(getPreferences())),
                            currentPassword.getText().toString(), confirmNewPassword.getText().toString());

                    // Toasts and finish() must run on the UI thread, so the response handling is
                    // posted there.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Result codes: 0 success, 1 wrong current password, 2 unknown dieser, 3 failure
                            if ("0".equals(serverResponse.result)) {
                                Toast.makeText(getActivity(), R.string.EditPassword_toast_updateSuccess, Toast.LENGTH_SHORT).show();
                                // Only result "0" closes the screen; codes 1 to 3 leave the form
                                // open for another try, and any other code shows nothing.
                                getActivity().finish();
                            } else if ("1".equals(serverResponse.result)) {
                                Toast.makeText(getActivity(), R.string.EditPassword_toast_currentPasswordNotValid, Toast.LENGTH_SHORT).show();
                            } else if ("2".equals(serverResponse.result)) {
                                Toast.makeText(getActivity(), R.string.EditPassword_toast_dieserNotExist, Toast.LENGTH_SHORT).show();
                            } else if ("3".equals(serverResponse.result)) {
                                Toast.makeText(getActivity(), R.string.EditPassword_toast_postingFailure, Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }

                @Override
                public Throwable onThrowable(Throwable throwable) {
                    // A throwable with a cause gets the posting-failure toast and returns null
                    // instead of using the default handling; one without a cause goes to super.
                    if (throwable.getCause() != null) {
                        toast(R.string.EditPassword_toast_postingFailure);
                        return null;
                    }
                    return super.onThrowable(throwable);
                }

                private void toast(final int messageResourceId) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getActivity(), messageResourceId, Toast.LENGTH_LONG).show();
                            // Re-enables save after a failure so the user can retry.
                            save.setEnabled(true);
                        }
                    });
                }
            });
        } else {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getActivity(), R.string.EditPassword_fill_all_field, Toast.LENGTH_LONG).show();
                    // Re-enabled here too, matching the failure toast path.
                    save.setEnabled(true);
                }
            });
        }
    }
}
