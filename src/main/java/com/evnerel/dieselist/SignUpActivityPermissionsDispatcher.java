/*
 * Gates SignUpActivity.pickImage behind the storage read and write permissions.
 * pickImageWithPermissionCheck calls pickImage at once when both permissions are granted;
 * otherwise it either passes a request object to the activity's rationale or asks the system
 * directly. The activity forwards onRequestPermissionsResult here, and a grant then calls
 * pickImage while a denial calls showNeverAskForStorage or showDeniedForStorage.
 */
package com.evnerel.dieselist;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

/**
 * Wraps permission-sensitive calls inside an activity.
 */
final class SignUpActivityPermissionsDispatcher {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private SignUpActivityPermissionsDispatcher() {
    }

    private static final String[] PERMISSION_PICKIMAGE = new String[] {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    /**
     * Tags the system request so that onRequestPermissionsResult can tell this result apart from
     * others.
     */
    private static final int REQUEST_PICKIMAGE = 4;

    static void pickImageWithPermissionCheck(SignUpActivity target) {
        if (PermissionUtils.hasSelfPermissions(target, PERMISSION_PICKIMAGE)) {
            target.pickImage();
        } else {
            if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_PICKIMAGE)) {
                target.showRationaleForStorage(new SignUpActivityPickImagePermissionRequest(target));
            } else {
                ActivityCompat.requestPermissions(target, PERMISSION_PICKIMAGE, REQUEST_PICKIMAGE);
            }
        }
    }

    static void onRequestPermissionsResult(SignUpActivity target, int requestCode, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PICKIMAGE:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    target.pickImage();
                } else {
                    // After a denial, a false rationale flag means the user chose not to be asked
                    // again.
                    if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_PICKIMAGE)) {
                        target.showNeverAskForStorage();
                    } else {
                        target.showDeniedForStorage();
                    }
                }
                break;
            // Results for other request codes are ignored.
            default:
                break;
        }
    }

    /**
     * Lets the rationale shown by the activity resume the request or abandon it later.
     */
    private static final class SignUpActivityPickImagePermissionRequest implements PermissionRequest {

        /**
         * Held weakly so a pending rationale does not keep a destroyed activity alive; both
         * methods do nothing once the activity has been collected.
         */
        private final WeakReference<SignUpActivity> weakTarget;

        private SignUpActivityPickImagePermissionRequest(SignUpActivity target) {
            this.weakTarget = new WeakReference<>(target);
        }

        @Override
        public void proceed() {
            SignUpActivity target = weakTarget.get();
            if (target == null) return;
            ActivityCompat.requestPermissions(target, PERMISSION_PICKIMAGE, REQUEST_PICKIMAGE);
        }

        @Override
        public void cancel() {
            SignUpActivity target = weakTarget.get();
            if (target == null) return;
            target.showDeniedForStorage();
        }
    }
}
