/*
 * Shows the account settings screen and sends each row tap to the password, profile or
 * merge-account screen, or to a confirmed account deletion. The static deleteAccount shows a
 * progress dialog and runs a guarded command. That command drops the Firebase instance id, asks
 * the web service to delete the current dieser and removes that dieser's chat user node. It then
 * logs out of the app and Facebook and wipes the caches and preferences. Only after that does it
 * switch to the UI thread to delete the Firebase user, show a toast, broadcast the logout, open
 * the disclaimer screen and run the optional callback.
 */
package com.evnerel.dieselist.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Toast;

import com.facebook.login.LoginManager;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.iid.FirebaseInstanceId;
import com.evnerel.dieselist.DieselistActivity;
import com.evnerel.dieselist.DisclaimerActivity;
import com.evnerel.dieselist.LogInActivity;
import com.evnerel.dieselist.MergeAccountActivity;
import com.evnerel.dieselist.PasswordActivity;
import com.evnerel.dieselist.R;
import com.evnerel.dieselist.SignUpActivity;
import com.evnerel.dieselist.ws.DieselistServices;
import com.smartnsoft.droid4me.app.SmartCommands;
import com.smartnsoft.droid4me.cache.Persistence;
import com.smartnsoft.droid4me.cache.Values;
import com.smartnsoft.droid4me.download.BitmapDownloader;
import com.smartnsoft.droid4me.ext.app.ActivityAnnotations;
import com.smartnsoft.droid4me.support.v4.content.LocalBroadcastManager;

@ActivityAnnotations.FragmentAnnotation(fragmentTitleIdentifier = R.string.applicationName, layoutIdentifier = R.layout.account)
public final class AccountFragment extends DieselistFragment implements View.OnClickListener
{
    /**
     * The four rows are bound in onRetrieveDisplayObjects, and onClick tells them apart by
     * comparing references.
     */
    private View profile;

    private View password;

    private View mergeAccount;

    private View deleteAccount;

    public AccountFragment()
    {
    }

    @Override
    public void onRetrieveDisplayObjects(View view)
    {
        setToolbar(((DieselistActivity) getActivity()).getToolbar());
        getToolbar().setTitle(getString(R.string.Settings_account));
        profile = view.findViewById(R.id.profile);
        password = view.findViewById(R.id.password);
        mergeAccount = view.findViewById(R.id.merge_account);
        deleteAccount = view.findViewById(R.id.delete_account);
        // The password row is hidden whenever the stored preferences say the login went through
        // Facebook.
        password.setVisibility(LogInActivity.hasLoggedInWithFacebook(getPreferences()) ? View.GONE : View.VISIBLE);
        profile.setOnClickListener(this);
        password.setOnClickListener(this);
        mergeAccount.setOnClickListener(this);
        deleteAccount.setOnClickListener(this);
    }

    @Override
    public void onFulfillDisplayObjects()
    {
    }

    public void onClick(View view)
    {
        if (view == password)
        {
            startActivity(new Intent(getActivity(), PasswordActivity.class));
        } else if (view == profile)
        {
            // Passes the current dieser id under the "dieserIdExtra" key, read from the same
            // preferences used for the Facebook check.
            startActivity(new Intent(getActivity(), SignUpActivity.class).putExtra("dieserIdExtra", LogInActivity.getCurrentDieserId(getPreferences())));
        } else if (view == mergeAccount)
        {
            startActivity(new Intent(getActivity(), MergeAccountActivity.class));
        } else if (view == deleteAccount)
        {
            final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.Settings_deleteAccount);
            // Not cancelable, so the dialog closes only through OK or Cancel.
            builder.setCancelable(false);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                    // A null callback means nothing extra runs after the disclaimer screen opens.
                    deleteAccount(getActivity(), null);
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    dialog.dismiss();
                }
            });
            builder.show();
        }
    }

    /**
     * Static so any screen holding an Activity can call it, with an optional runnable that runs
     * last on the UI thread after every step succeeds. It returns at once, doing nothing, when the
     * activity is null, finishing or destroyed.
     */
    public static void deleteAccount(final Activity activity, final Runnable runnable)
    {
        if (activity == null || (activity != null && (activity.isFinishing() || activity.isDestroyed())))
        {
            return;
        }
        // The progress dialog is handed to the guarded command, together with the log message and
        // the failure toast resource.
        final ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(activity.getString(R.string.Settings_deletingYourAccount));
        dialog.show();
        SmartCommands.execute(
                new SmartCommands.DialogGuardedCommand(activity, activity, "An error was occurred while deleting the deleteAccount of dieser",
                        R.string.Settings_toast_deletingAccountFailed, dialog)
                {

                    @Override
                    protected void runGuardedDialog() throws Exception
                    {
                        // SmartCommands.execute runs this body off the UI thread, which is why the
                        // UI work at the end is posted back with runOnUiThread.
                        FirebaseInstanceId.getInstance().deleteInstanceId();
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
                        // The dieser id is read from preferences here and again for the chat node;
                        // both reads must stay before the logout and the clear below, which would
                        // remove it.
                        DieselistServices.getInstance().deleteDieser(String.valueOf(LogInActivity.getCurrentDieserId(sharedPreferences)));
                        // we have to delete the user from the chat user too
                        FirebaseDatabase.getInstance()
                                .getReference().getRoot()
                                .child("chat")
                                .child("users")
                                .child(String.valueOf(LogInActivity.getCurrentDieserId(sharedPreferences)))
                                .removeValue();

                        // Logs out locally and from Facebook, empties the persistence, value and
                        // bitmap caches, and then clears every preference synchronously with
                        // commit.
                        LogInActivity.logout(sharedPreferences);
                        LoginManager.getInstance().logOut();
                        Persistence.clearAll();
                        Values.Caching.emptyAll();
                        BitmapDownloader.clearAll();
                        sharedPreferences.edit().clear().commit();
                        // The toast and the activity start must run on the main thread.
                        activity.runOnUiThread(() -> {
                            FirebaseAuth.getInstance().getCurrentUser().delete();
                            Toast.makeText(activity, R.string.Settings_toast_SuccessfullyDeleteAccount, Toast.LENGTH_SHORT).show();
                            // Local receivers registered for this action are told that the user is
                            // logged out.
                            LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("loogedOutAction\ufe0f\ufe0f"));
                            activity.startActivity(new Intent(activity, DisclaimerActivity.class));
                            if (runnable != null)
                            {
                                runnable.run();
                            }
                        });
                    }

                });
    }

}
