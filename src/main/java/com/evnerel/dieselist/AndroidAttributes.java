/*
 * Groups Android-dependent helpers: an error banner for a failed Bitmoji avatar fetch, text-field
 * validators, and an image picker that turns a camera shot, gallery pick or Bitmoji avatar into a
 * scaled bitmap or a URI. Validators are TextWatchers whose afterTextChanged computes validity,
 * sets or clears the field error and notifies an OnValidationListener, and MultipleValidator
 * listens to several of them and reports their conjunction. ImagePicker works in two steps: a
 * pickGallery overload stores the caller's options and shows a source-choice dialog, and the host
 * must then forward onActivityResult, which decodes the result through a SmartCommands runnable
 * and hands it to the listener. Before launching an external screen the picker clears the host's
 * isRequirePinCodeEnable flag, and result handling posts it back to true one second later on most
 * paths, so the host activity must be an AbstractDieselistActivity.
 */
package com.evnerel.dieselist;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.evnerel.dieselist.messaging.SlyceMessagingFragment;
import com.smartnsoft.droid4me.app.SmartCommands;
import com.smartnsoft.droid4me.download.DownloadInstructions;
import com.smartnsoft.droid4me.log.Logger;
import com.smartnsoft.droid4me.log.LoggerFactory;
import com.smartnsoft.droid4me.ws.WebServiceClient;
import com.snapchat.kit.sdk.Bitmoji;
import com.snapchat.kit.sdk.SnapLogin;
import com.snapchat.kit.sdk.bitmoji.networking.FetchAvatarUrlCallback;
import com.snapchat.kit.sdk.core.controller.LoginStateController;
import com.tapadoo.alerter.Alerter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

/**
 * Every components that use Android SDK
 */
public class AndroidAttributes {

    /**
     * Called by the Bitmoji fetch and login callbacks when no avatar URL is obtained. Shows a red
     * banner with the connection-error text at once and re-enables the host's PIN code requirement
     * one second later; the delayed cast throws ClassCastException unless the activity is an
     * AbstractDieselistActivity.
     */
    public static void showSnapChatErrorConnection(final Activity activity, final Handler handler) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ((AbstractDieselistActivity) activity).isRequirePinCodeEnable = true;
            }
        }, 1000);
        Alerter.create(activity)
                .setBackgroundColorRes(R.color.extra_below_red)
                .setIcon(R.drawable.ic_sad)
                .setIconColorFilter(0)
                .setText(activity.getString(R.string.Snapchat_connexion_error))
                .setTextAppearance(R.style.AlertTextAppearance_Message_White)
                .show();
    }

    /**
     * Factory for an activity-bound picker; a fragment-bound picker is built with the
     * ImagePicker(Fragment) constructor instead, so its results are started from the fragment.
     */
    public static com.evnerel.dieselist.AndroidAttributes.ImagePicker getImagePicker(Activity activity) {
        return new com.evnerel.dieselist.AndroidAttributes.ImagePicker(activity);
    }

    /**
     * A {@link View} validation policy.
     */
    public static abstract class Validation
            implements TextWatcher
    {

        /**
         * The associated logger.
         */
        protected static final Logger log = LoggerFactory.getInstance(Validation.class);

        /**
         * If set, will be used to post the validation message into the user interface.
         */
        protected Activity activity;

        /**
         * Is used to hold the underlying view.
         */
        private final TextView view;

        /**
         * Indicates if the current validator is valid or not.
         */
        private boolean isValid;

        /**
         * The listener that will serve as a callback after the validation.
         */
        private OnValidationListener onValidationListener;

        /**
         * Constructor.
         *
         * @param view the view to validate
         */
        public Validation(TextView view)
        {
            // Leaves activity null, which makes afterTextChanged validate synchronously on the
            // calling thread.
            this.view = view;
        }

        /**
         * Constructor.
         *
         * @param view the view to validate
         * @param activity if set, will be used to update the user interface
         */
        public Validation(TextView view, Activity activity)
        {
            this.view = view;
            // A non-null activity switches afterTextChanged to the SmartCommands path, where the
            // check runs inside a guarded command and the view update is posted with
            // runOnUiThread.
            this.activity = activity;
        }

        /**
         * Passing resource id 0 for all four sides removes every compound drawable as soon as the
         * text is about to change; onTextChanged repeats the same clearing.
         */
        public final void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
            view.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        /**
         * Runs after each edit. With an activity, validation goes through SmartCommands' guarded
         * command, so an exception from computeIsValid is reported with the R.string.problem
         * message instead of propagating, and the view is updated from a runnable posted to the UI
         * thread. Without an activity everything, including the listener call, happens
         * synchronously on the caller's thread.
         */
        public final void afterTextChanged(final Editable s)
        {
            if (activity != null)
            {
                // the validation is computed in the background, then its result is rendered in the user interface thread
                SmartCommands.execute(new SmartCommands.SimpleGuardedCommand(activity, "An error occurred",
                        R.string.problem)
                {
                    @Override
                    protected void runGuarded()
                            throws Exception
                    {
                        // The result is stored in the shared field, not a local, so the posted
                        // runnable and later isValid() calls read the same value.
                        isValid = computeIsValid(s);
                        activity.runOnUiThread(new Runnable()
                        {

                            public void run()
                            {
                                // Valid clears the error; invalid sets it only when
                                // getInvalidMessage returns non-null, so with the default null
                                // message an invalid result leaves the field's error state as it
                                // was.
                                if (isValid == true)
                                {
                                    view.setError(null);
                                }
                                else
                                {
                                    final String invalidMessage = getInvalidMessage();
                                    if (invalidMessage != null)
                                    {
                                        view.setError(invalidMessage, null);
                                    }
                                }

                                // The listener is notified on both outcomes, which
                                // MultipleValidator relies on to recompute the combined state
                                // after every edit.
                                if (onValidationListener != null)
                                {
                                    onValidationListener.onValidation(isValid);
                                }
                            }
                        });
                    }
                });
            }
            else
            {
                // Only CallException is caught here; when it is thrown isValid keeps its value
                // from the previous run (false before any run) and the listener still fires with
                // that stale value.
                try
                {
                    isValid = computeIsValid(s);
                }
                catch (WebServiceClient.CallException exception)
                {
                    if (log.isErrorEnabled())
                    {
                        log.error("An error occurred when call computeIsValid", exception);
                    }
                }
                if (isValid == true)
                {
                    view.setError(null);
                }
                else
                {
                    final String invalidMessage = getInvalidMessage();
                    if (invalidMessage != null)
                    {
                        // In the synchronous path the compound drawables are cleared once more
                        // right before the error text is set.
                        view.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        view.setError(invalidMessage, null);
                    }
                }

                if (onValidationListener != null)
                {
                    onValidationListener.onValidation(isValid);
                }
            }
        }

        public final void onTextChanged(CharSequence s, int start, int before, int count)
        {
            view.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }

        /**
         * Has to return the fact that the string is valid against the underlying logical validation.
         *
         * @param sequence the sequence that is to be validated
         * @return {@code true} if the sequence is valid
         */
        protected abstract boolean computeIsValid(Editable sequence)
                throws WebServiceClient.CallException;

        /**
         * Has to return the error message when the validation failed. If the error message is not set, no error message will be displayed at all.
         *
         * @return the error message if not {@code null}
         */
        public String getInvalidMessage()
        {
            // The default null means an invalid field shows no error text; PasswordSizeValidation
            // overrides this with a string resource.
            return null;
        }

        /**
         * Indicates whether the current sequence is valid, or not.
         *
         * @return {@code true} if the sequence is valid
         */
        public final boolean isValid()
        {
            // Returns the last computed result without re-running the check; it is false until the
            // first afterTextChanged completes.
            return isValid;
        }

        /**
         * Allows to set the behaviour that happens once the validation has been done.
         *
         * @param onValidationListener the listener that will serves as a callback once the validation has been done
         */
        public void setOnValidationListener(OnValidationListener onValidationListener)
        {
            // Only one listener is held, so a later call, such as MultipleValidator.add, replaces
            // whatever was set before.
            this.onValidationListener = onValidationListener;
        }

        /**
         * @return the context in which the validator is executed
         */
        public Context getContext()
        {
            // Resolved through the view, so it works even when no activity was given;
            // PasswordSizeValidation uses it to look up its message.
            return view.getContext();
        }

    }

    /**
     * Accepts text whose trimmed length lies between min and max inclusive. With min 6 and max 20,
     * "  abcde  " trims to five characters and fails, while "abcdef" passes; leading and trailing
     * spaces never count toward the length.
     */
    public static class SizeValidation
            extends Validation
    {

        protected final int min;

        protected final int max;

        public SizeValidation(TextView view, int min, int max)
        {
            super(view);
            this.min = min;
            this.max = max;
        }

        @Override
        protected boolean computeIsValid(Editable sequence)
        {
            return sequence.toString().trim().length() >= min && sequence.toString().trim().length() <= max;
        }

    }

    /**
     * Same trimmed-length bounds as SizeValidation, adding the EditPassword_invalid_size string as
     * error text so an out-of-range entry shows a message rather than staying silent.
     */
    public static class PasswordSizeValidation extends SizeValidation
    {

        public PasswordSizeValidation(TextView view, int min, int max)
        {
            super(view, min, max);
        }

        @Override
        public String getInvalidMessage()
        {
            return getContext().getString(R.string.EditPassword_invalid_size);
        }

    }

    /**
     * A {@link com.evnerel.dieselist.AndroidAttributes.Validation} implementation that do regular expression matching for verifying that the view is of type e-mail.
     */
    public static final class EmailValidation
            extends Validation
    {
        /**
         * A regular expression used to verify whether the e-mail seems valid.
         */
        private static final String EMAIL_PATTERN = "^[_A-Za-z0-9-]+([\\.\\+]+[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

        /**
         * The pre-compiled regular expression pattern.
         */
        private final Pattern pattern = Pattern.compile(EMAIL_PATTERN);

        /**
         * Performs regular expression based validation on e-mail addresses.
         *
         * @param view the to-be-checked view.
         */
        public EmailValidation(TextView view)
        {
            // Uses the one-argument Validation constructor, so activity stays null unless assigned
            // elsewhere and validation runs synchronously on the thread that edits the text.
            super(view);
        }

        @Override
        protected boolean computeIsValid(Editable s)
        {
            // The text is trimmed before matching. The pattern needs a local part of letters,
            // digits, underscores or hyphens with optional segments joined by dots or plus signs,
            // then an @, alphanumeric domain labels separated by dots, and a final label of at
            // least two letters; hyphens are not accepted in the domain. No message is set, so a
            // mismatch shows no error text.
            return pattern.matcher(s.toString().trim()).matches();
        }

    }

    /**
     * Used to be notified that a validation has completed.
     */
    public interface OnValidationListener
    {

        /**
         * Called when a validation has been done.
         *
         * @param isValid {@code true} if the validation succeeded; {@code false} otherwise
         */
        void onValidation(boolean isValid);

    }

    /**
     * Allows to validate several views.
     */
    public final static class MultipleValidator
        implements com.evnerel.dieselist.AndroidAttributes.OnValidationListener
    {

        /**
         * Will be called with the global validity each time one of the validators has been run.
         */
        private final com.evnerel.dieselist.AndroidAttributes.OnValidationListener onValidationListener;

        /**
         * The list of all the validators.
         */
        private final List<com.evnerel.dieselist.AndroidAttributes.Validation> validators = new ArrayList<com.evnerel.dieselist.AndroidAttributes.Validation>();

        /**
         * Constructor.
         *
         * @param onValidationListener the listener that will be called with the global validity each time one of the
         *                             validators has been run
         */
        public MultipleValidator(com.evnerel.dieselist.AndroidAttributes.OnValidationListener onValidationListener)
        {
            // The listener must not be null, since onValidation calls it unconditionally each time
            // any registered validator finishes.
            this.onValidationListener = onValidationListener;
        }

        /**
         * Ignores the single flag it receives and reports the conjunction over every registered
         * validator, so one field turning valid does not mark the whole group valid while another
         * field is still invalid.
         */
        @Override
        public void onValidation(boolean isValid)
        {
            onValidationListener.onValidation(isValid());
        }

        /**
         * Registers the validator and makes this object its listener, replacing any listener set
         * on it earlier; the same validator is returned so the call can be chained into
         * addTextChangedListener.
         */
        public Validation add(com.evnerel.dieselist.AndroidAttributes.Validation validator)
        {
            validators.add(validator);
            validator.setOnValidationListener(this);
            return validator;
        }

        /**
         * The index follows the order of add calls; an out-of-range position throws
         * IndexOutOfBoundsException from the list.
         */
        public Validation getValidators(int position) {
            return validators.get(position);
        }

        /**
         * @return {@code true} if all the registered validators have passed successfully
         */
        public boolean isValid()
        {
            // Reads each validator's cached flag instead of re-running its check, so a field never
            // edited counts as invalid. With no validators registered the loop is skipped and the
            // result is true.
            for (com.evnerel.dieselist.AndroidAttributes.Validation validator : validators)
            {
                if (validator.isValid() == false)
                {
                    return false;
                }
            }
            return true;
        }

    }

    /**
     * A size validation which also checks that the view's text equals the text of a reference view.
     */
    public static final class CompareValidation
            extends SizeValidation
    {
        /**
         * The view whose current text must be matched; it is read afresh on every validation of
         * this view.
         */
        private final TextView reference;


        public CompareValidation(TextView view, TextView reference, int min, int max)
        {
            super(view, min, max);
            this.reference = reference;
        }

        @Override
        protected boolean computeIsValid(Editable s)
        {
            // The equality test is exact and untrimmed while the length bounds use the trimmed
            // text, so "secret " in the reference against "secret" here fails even though the
            // length passes.
            return reference.getText().toString().equals(s.toString())
                    && s.toString().trim().length() >= min && s.toString().trim().length() <= max;
        }

    }

    public static class ImagePicker {

        /**
         * Receives a decoded bitmap with its size, a null bitmap with the oriented image bounds
         * when decoding is off, or a null bitmap with size 0x0 and the avatar URL for a Bitmoji
         * pick.
         */
        public interface OnBitmapSelectedListener {
            void onSelectedBitmap(Bitmap bitmap, Uri uri, int width, int height);


        }

        /**
         * The associated logger.
         */
        protected static final Logger log = LoggerFactory.getInstance(ImagePicker.class);

        /**
         * The underlying activity or {@code null}.
         */
        protected Activity activity = null;

        /**
         * The underlying fragment or {@code null}.
         */
        protected Fragment fragment = null;

        public static final int IMAGE_PICKER_REQUEST_CODE = 0;

        /**
         * Set by pickGallery; onActivityResult ignores any result carrying a different code.
         */
        private int requestCode;

        /**
         * Written by the decode command in onActivityResult; the instance it replaces is recycled
         * only after the listener has received the new one.
         */
        private Bitmap selectedBitmap;

        /**
         * URI of the last result; cleared at the start of onActivityResult, then set to the camera
         * output or the gallery item.
         */
        private Uri selectedImageUri;

        /**
         * Output location given to the camera intent. It is reset to null each time the positive
         * button is pressed, so a non-null value marks a camera capture in onActivityResult.
         */
        private Uri capturedImageUri;

        /**
         * Rotation in degrees from getImageOrientation, reused when
         * convertSelectedBitmapToOutputStream reloads the image from its URI.
         */
        private int selectedImageOrientation;

        protected OnBitmapSelectedListener onBitmapSelectedListener;

        /**
         * Zero or negative means no title, because pickImage only calls setTitle for a positive
         * id.
         */
        private int titleId = 0;

        /**
         * Non-positive values, such as the -1 used by the short pickGallery overloads, disable
         * both sampling in decodeBitmap and resizing in resizeAndCropBitmap.
         */
        private int desiredWidth;

        private int desiredHeight;

        /**
         * Applied by resizeAndCropBitmap; the decode step in onActivityResult passes crop false
         * and leaves cropping to that later call.
         */
        private boolean crop;

        /**
         * When false, onActivityResult only measures a URI result and reports a null bitmap with
         * its oriented size.
         */
        private boolean decodeBitmap;
        /**
         * Adds a third dialog entry that fetches the Bitmoji avatar URL instead of picking a
         * picture.
         */
        private boolean useBitmoji;

        /**
         * Kept so the listener from an earlier Bitmoji request can be unregistered before a new
         * one is added, avoiding duplicate callbacks on a later login.
         */
        private LoginStateController.OnLoginStateChangedListener onLoginStateChangedListener;

        /**
         * The last bitmap converted into a byte stream.
         */
        private java.io.ByteArrayOutputStream currentByteArrayOutputStream;

        /**
         * Resizes and possibly crops a bitmap.
         *
         * @param bitmap        the bitmap that is to be resized and possibly cropped
         * @param desiredWidth  the desired result's width
         * @param desiredHeight the desired result's height
         * @param crop          indicates whether the proportional ratio of the original image must be kept
         * @return the modified bitmap
         */
        public static Bitmap resizeAndCropBitmap(Bitmap bitmap, int desiredWidth, int desiredHeight, boolean crop)
        {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();

            // Nothing happens when either desired dimension is non-positive or the size already
            // matches; the input is then returned as is and is not recycled.
            if (desiredWidth > 0 && desiredHeight > 0 && (width != desiredWidth || height != desiredHeight))
            {
                float scaleX = 1f;
                int x = 0;
                int y = 0;

                // horizontalFactor is the target aspect ratio and videoFactor the source's;
                // comparing them decides which axis is kept whole when cropping.
                float horizontalFactor = (float) desiredWidth / (float) desiredHeight;
                float videoFactor = (float) width / (float) height;
                if (crop == false)
                {
                    // Without crop the whole image is kept and fitted inside the target: 400x300
                    // into 200x200 gives min(0.5, 0.667) = 0.5 and a 200x150 result.
                    scaleX = Math.min((float) desiredWidth / (float) width, (float) desiredHeight / (float) height);
                }
                else
                {
                    // we determine which factor to choose
                    if (videoFactor >= horizontalFactor)
                    {
                        // we keep the full height
                        scaleX = (float) desiredHeight / (float) height;
                        // The source is relatively wider, so equal margins are trimmed from left
                        // and right: 400x300 into 200x200 gives scale 200/300 and x = (400 - 1 *
                        // 300) / 2 = 50, leaving a 300x300 region scaled to 200x200.
                        x = (int) (((float) width - horizontalFactor * (float) height) / 2f);
                    }
                    else
                    {
                        // we keep the full width
                        scaleX = (float) desiredWidth / (float) width;
                        // The source is relatively taller, so top and bottom are trimmed equally:
                        // 300x400 into 200x200 gives scale 200/300 and y = (400 - 300 / 1) / 2 =
                        // 50.
                        y = (int) (((float) height - (float) width / horizontalFactor) / 2f);
                    }
                }

                Matrix matrix = new Matrix();
                matrix.postScale(scaleX, scaleX);

                // x and y are offsets from each edge, so twice each is removed from the source
                // size before the matrix scales the remaining region.
                int resultingWidth = width - 2 * x;
                int resultingHeight = height - 2 * y;
                if (log.isDebugEnabled())
                {
                    log
                            .debug("Resizing and cropping a bitmap with size (" + resultingWidth + "x" + resultingHeight + ") and the a scaling factor of " + scaleX);
                }
                // The final true asks createBitmap to filter while scaling, giving smoother
                // results than nearest-neighbour sampling.
                Bitmap newBitmap = Bitmap.createBitmap(bitmap, x, y, resultingWidth, resultingHeight, matrix, true);
                if (log.isDebugEnabled())
                {
                    log.debug("The resized and potentially croppped bitmap now measures (" + newBitmap.getWidth() + "x" + newBitmap.getHeight() + ")");
                }
                // The input is recycled whenever a new bitmap was created, so callers must use
                // only the returned bitmap afterwards.
                bitmap.recycle();
                bitmap = newBitmap;
            }

            return bitmap;
        }

        private static Bitmap decodeFileDescriptorAsBitmap(final Activity activity, Uri selectedImage, BitmapFactory.Options options, int orientation)
                throws IOException
        {
            // Opens the URI through the content resolver on each attempt and decodes it with the
            // given options; when inJustDecodeBounds is set only outWidth and outHeight are filled
            // and the returned bitmap is null.
            Bitmap bitmap = null;
            boolean retry = true;
            // Retrying applies only to a real decode with options; a bounds-only or option-less
            // decode is attempted once.
            boolean scaling = options != null && options.inJustDecodeBounds == false;
            // The starting sample size caps how far the retries below may raise it.
            int originalSampleSize = scaling == true ? options.inSampleSize : -1;
            while (retry == true)
            {
                boolean sizeOk = false;
                try
                {
                    if (log.isDebugEnabled())
                    {
                        log.debug("Decoding the bitmap" + (options != null ? (options.inJustDecodeBounds == true ? " for determining its dimensions"
                                : (options.inSampleSize >= 1 ? " with a scaling factor of " + options.inSampleSize : "")) : ""));
                    }
                    // Stream and descriptor are closed in the finally block even when decoding
                    // throws, so each retry reopens the content from the start.
                    AssetFileDescriptor descriptor = null;
                    InputStream stream = null;
                    try
                    {
                        descriptor = activity.getContentResolver().openAssetFileDescriptor(selectedImage, "r");
                        stream = descriptor.createInputStream();
                        bitmap = BitmapFactory.decodeStream(stream, null, options);
                    } finally
                    {
                        if (stream != null)
                        {
                            stream.close();
                        }
                        if (descriptor != null)
                        {
                            descriptor.close();
                        }
                    }

                    // Reached only if decoding did not throw; a null bitmap from an undecodable
                    // stream still counts as success and ends the loop.
                    sizeOk = true;
                    if (scaling == true && bitmap != null && log.isDebugEnabled())
                    {
                        log.debug("Decoded the bitmap into a rectangle of size (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
                    }
                } catch (java.io.FileNotFoundException exception)
                {
                    // A missing file shows a non-cancelable dialog whose only button kills the
                    // app's own process; the loop is left at once with the bitmap still null.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(activity).setMessage(activity.getString(R.string.SignUp_storage_kill_process))
                                    .setPositiveButton(activity.getString(android.R.string.ok),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    android.os.Process.killProcess(android.os.Process.myPid());
                                                }
                                            }).setCancelable(false).show();
                        }
                    });
                    break;
                }
                catch (OutOfMemoryError error)
                {
                }
                // An OutOfMemoryError is swallowed and leaves sizeOk false; the sample size then
                // grows by one and decoding is retried only while it stays below the start plus
                // two. Starting at 3, a retry runs at 4, and a second failure stops at 5 with a
                // null bitmap, so at most two attempts are made and options keep the raised value.
                if (sizeOk == false && scaling == true)
                {
                    if (log.isWarnEnabled())
                    {
                        log.warn("Could not decode the bitmap with a scaling factor of " + options.inSampleSize);
                    }
                    options.inSampleSize = options.inSampleSize + 1;
                    retry = options.inSampleSize < originalSampleSize + 2;
                }
                else
                {
                    retry = false;
                }
            }
            // Rotation is applied only to a real bitmap and a non-zero angle in degrees; the
            // unrotated source is recycled once the rotated copy exists.
            if (bitmap != null && orientation != 0)
            {
                Matrix matrix = new Matrix();
                matrix.postRotate(orientation);
                Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
                bitmap.recycle();
                bitmap = newBitmap;
                if (log.isDebugEnabled())
                {
                    log.debug("Rotated the picture with an angle set to " + orientation + " with the size (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
                }
            }
            return bitmap;
        }

        private static Bitmap decodeBitmap(Activity activity, Uri selectedImage, int maximumWidth, int maximumHeight, boolean crop, int orientation)
                throws IOException
        {

            // First decode with inJustDecodeBounds=true to check dimensions
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Two-pass decode: the first pass reads only the bounds, and the second decodes with a
            // sample size derived from them, which BitmapFactory may round down to a power of two.
            options.inJustDecodeBounds = true;

            // Orientation is passed as 0 here because the bounds pass produces no bitmap to
            // rotate.
            decodeFileDescriptorAsBitmap(activity, selectedImage, options, 0);

            int originalWidth = options.outWidth;
            int originalHeight = options.outHeight;
            // try to scale the bitmap
            int scaleFactor = 1;
            float resizeFactorWidth = 1;
            float resizeFactorHeight = 1;
            // A factor is computed only when the image is at least as wide as the screen, yet it
            // divides by maximumWidth; narrower images keep factor 1 for this axis, and the height
            // check below works the same way.
            if (maximumWidth > 0)
            {
                if (originalWidth >= DieselistApplication.getScreenWith(activity))
                {
                    resizeFactorWidth = (float) originalWidth / (float) maximumWidth;
                }
            }
            if (maximumHeight > 0)
            {
                if (originalHeight >= DieselistApplication.getScreenHeight(activity))
                {
                    resizeFactorHeight = (float) originalHeight / (float) maximumHeight;
                }
            }
            float resizeFactor = 1;
            // With crop the larger factor is used, shrinking more so both sides approach the
            // maxima; without crop the smaller factor shrinks less and keeps one side at least as
            // large as its maximum.
            if (crop == true)
            {
                resizeFactor = Math.max(resizeFactorWidth, resizeFactorHeight);
            }
            else
            {
                resizeFactor = Math.min(resizeFactorWidth, resizeFactorHeight);
            }
            // Sampling starts only at a factor of two and is floored: 4000x3000 against a
            // 1080x1920 screen used as maxima gives 3.70 and 1.56; without crop the minimum 1.56
            // leaves the factor at 1, with crop 3.70 floors to 3.
            if (resizeFactor >= 2.0f)
            {
                // we do scale
                scaleFactor = (int) Math.floor(resizeFactor);
                if (log.isDebugEnabled())
                {
                    log.debug("Scaling to an output stream the bitmap with URI '" + selectedImage + "' with a factor of " + scaleFactor + " so that it measures (" + originalWidth
                            / scaleFactor + "x" + originalHeight / scaleFactor + ")");
                }
            }

            // Decode bitmap with inSampleSize set
            options.inSampleSize = scaleFactor;
            options.inJustDecodeBounds = false;
            // Density scaling is turned off so the decoded size depends only on inSampleSize and
            // not on resource densities.
            options.inScaled = false;
            options.inDensity = 0;
            options.inTargetDensity = 0;
            options.inScreenDensity = 0;
            // The second pass also applies the rotation, so the returned bitmap is upright and its
            // size reflects the rotation.
            return decodeFileDescriptorAsBitmap(activity, selectedImage, options, orientation);
        }

        public static int getImageOrientation(ContentResolver contentResolver, Uri selectedImage) {
            try {
                ExifInterface ei;
                // From Android N on, EXIF is read from the content stream. Earlier versions read
                // the MediaStore orientation for content URIs and otherwise treat the URI string
                // as a file path.
                if (android.os.Build.VERSION.SDK_INT  >= android.os.Build.VERSION_CODES.N) {
                    InputStream input = contentResolver.openAssetFileDescriptor(selectedImage, "r").createInputStream();
                    ei = new ExifInterface(input);
                } else if (ContentResolver.SCHEME_CONTENT.equals(selectedImage.getScheme())) {
                    return computeImageOrientation(contentResolver, selectedImage);
                } else {
                    File file = new File(selectedImage.toString());
                    ei = new ExifInterface(file.getAbsolutePath());
                }
                // Only the three plain rotations map to degrees; normal, undefined and mirrored
                // orientations all yield 0, so mirroring is never corrected.
                int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        return 90;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        return 180;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        return 270;
                    default:
                        return 0;
                }
            } catch (IOException exception) {
                if (log.isErrorEnabled())
                {
                    log.error("Cannot determine the orientation of the picture with URI '" + selectedImage + "'", exception);
                }
            }
            // An IOException while reading EXIF is logged and the image is treated as unrotated.
            return 0;
        }

        public static int computeImageOrientation(ContentResolver contentResolver, Uri selectedImage)
        {
            // Reads the MediaStore ORIENTATION column for the URI, which holds the angle in
            // degrees directly rather than an EXIF code.
            Cursor cursor = MediaStore.Images.Media.query(contentResolver, selectedImage, new String[] { MediaStore.Images.ImageColumns.ORIENTATION });
            String orientationAsString = null;
            try
            {
                if (cursor != null && cursor.moveToFirst() == true)
                {
                    orientationAsString = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION));
                }
                if (log.isInfoEnabled())
                {
                    log.info("The orientation of the picture with URI '" + selectedImage + "' is " + orientationAsString);
                }
            }
            catch (Exception exception)
            {
                if (log.isErrorEnabled())
                {
                    log.error("Cannot determine the orientation of the picture with URI '" + selectedImage + "'", exception);
                }
            } finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
            }
            // A missing row or a query error leaves the string null, which gives 0.
            return orientationAsString == null ? 0 : Integer.parseInt(orientationAsString);
        }

        /**
         * Takes a stream and converts it into a {@link android.graphics.Bitmap}.
         *
         * @param inputStream           the stream that is to be converted into a {@link android.graphics.Bitmap}
         * @param displayManagerOrNull the display manager that can used to know the screen size
         * @return a valid bitmap or {@code null}
         */
        @TargetApi(13)
        public static DownloadInstructions.BitmapableBitmap scaledConvertInputStream(InputStream inputStream, Display displayManagerOrNull)
        {
            Bitmap bitmap = null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Without mark support the stream cannot be read twice, so nothing is decoded and null
            // is returned.
            if (inputStream.markSupported() == true)
            {
                // The Integer.MAX_VALUE mark limit keeps the whole stream rewindable after the
                // bounds pass has consumed it.
                inputStream.mark(Integer.MAX_VALUE);
                // decode the dimensions of the picture
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(inputStream, null, options);
                // we get the screen dimensions
                double screenWidth;
                double screenHeight;
                // From API 13 the display size comes from getSize; a null display leaves the Point
                // at 0x0.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2)
                {
                    Point size = new Point();
                    if (displayManagerOrNull != null)
                    {
                        displayManagerOrNull.getSize(size);
                    }
                    screenWidth = size.x;
                    screenHeight = size.y;
                }
                else
                {
                    screenWidth = (double) displayManagerOrNull.getWidth();
                    screenHeight = (double) displayManagerOrNull.getHeight();
                }
                if (log.isInfoEnabled())
                {
                    log.info("The screen size is (" + screenWidth + "x" + screenHeight + ") and the bitmap size is (" + options.outWidth + "x" + options.outHeight + ")");
                }
                // let's determine if the bitmap is in portrait, or landscape mode
                boolean portrait = options.outHeight >= options.outWidth;
                // determines the sampling factor
                int samplingFactor = Math.max(
                        1,
                        (int) Math.ceil(Math.min((double) options.outWidth
                                / (portrait == true ? screenHeight : screenWidth), (double) options.outHeight
                                / (portrait == false ? screenHeight : screenWidth))));
                if (log.isDebugEnabled())
                {
                    log.info("The picture will be scaled by a " + samplingFactor + " factor");
                }
                // do actually decode the stream into a bitmap
                try
                {
                    // Rewinds to the mark so the full decode reads from the start; a failed reset
                    // is logged and null is returned.
                    inputStream.reset();
                    options.inJustDecodeBounds = false;
                    options.inSampleSize = samplingFactor;
                    bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                }
                catch (IOException exception)
                {
                    if (log.isErrorEnabled())
                    {
                        log.error("The input stream cannot be reset", exception);
                    }
                }
            }
            return bitmap != null ? new DownloadInstructions.BitmapableBitmap(bitmap) : null;
        }

        public static Bitmap decodeAndResizeBitmap(final Activity activity, final @NonNull Uri selectedImage) {
            if (selectedImage == null) return null;
            // Decodes with the EXIF-derived rotation, using the screen size as maxima without
            // crop; an IOException is logged and yields null.
            int orientation = getImageOrientation(activity.getContentResolver(), selectedImage);
            try {
                return decodeBitmap(activity, selectedImage, DieselistApplication.getScreenWith(activity), DieselistApplication.getScreenHeight(activity), false, orientation);
            } catch (java.io.IOException exception)
            {
                if (log.isWarnEnabled())
                {
                    log.warn("Cannot decode the bitmap located at '" + selectedImage + "'", exception);
                }
            }
            return null;
        }

        /**
         * Returns a rotated, filtered copy; unlike the other rotation code here, the input bitmap
         * is not recycled.
         */
        private static Bitmap checkRotationFromCamera(Bitmap bitmap, int orientationFromCamera) {
            Matrix matrix = new Matrix();
            matrix.postRotate(orientationFromCamera);
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        }

        /**
         * Returns the URI associated with the last selected image, or {@code null} if no image was selected.
         *
         * @return a valid URI or {@code null}
         */
        public Uri getSelectedImageUri()
        {
            // The gallery or camera URI set by onActivityResult wins; the captured URI is the
            // fallback while selectedImageUri is null, for example between onActivityResult
            // clearing it and the background command setting it again.
            return selectedImageUri == null ? capturedImageUri : selectedImageUri;
        }

        public ImagePicker(Activity activity)
        {
            this.activity = activity;
        }

        public ImagePicker(Fragment fragment)
        {
            this.fragment = fragment;
            // The activity is taken from the fragment at construction, so the fragment must
            // already be attached; pickImage then starts activities from the fragment so results
            // reach its onActivityResult.
            activity = fragment.getActivity();
        }

        /**
         * Returns a previously selected {@link android.graphics.Bitmap}.
         *
         * @return the underlying {@link android.graphics.Bitmap} or {@code null} if the {@link android.graphics.Bitmap} was not defined
         */
        public final Bitmap getBitmap()
        {
            return selectedBitmap;
        }

        /**
         * Sets the selected {@link android.graphics.Bitmap}.
         *
         * @param selectedBitmap the {@link android.graphics.Bitmap} to remember as the selected one
         */
        public final com.evnerel.dieselist.AndroidAttributes.ImagePicker setBitmap(Bitmap selectedBitmap)
        {
            // Only replaces the reference; the bitmap held before is not recycled here.
            this.selectedBitmap = selectedBitmap;
            return this;
        }

        /**
         * Forgets the previously selected {@link android.graphics.Bitmap}.
         */
        public void clear()
        {
            // The bitmap is dropped without recycling and the URIs are kept, so
            // getSelectedImageUri and computeSelectedBitmapThumbnail still see the last pick.
            selectedBitmap = null;
        }

        /**
         * Re-enables the host's PIN code requirement one second after the picker flow ends,
         * undoing the clearing done when the positive button launches an external screen; the
         * runnable runs on the handler's looper.
         */
        private void restorePinCodeRequirement(Handler handler)
        {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((AbstractDieselistActivity) activity).isRequirePinCodeEnable = true;
                }
            }, 1000);
        }

        /**
         * Uses the view's current width and height, which are 0 before layout, and passes
         * decodeBitmap false, so a URI result takes the bounds-only path of onActivityResult.
         */
        public com.evnerel.dieselist.AndroidAttributes.ImagePicker pickGallery(int requestCode, final View imageView, boolean crop) {
            return pickGallery(requestCode, new OnBitmapSelectedListener() {
                @Override
                public void onSelectedBitmap(Bitmap bitmap, Uri uri, int width, int height) {
                    if (imageView instanceof ImageView) {
                        ((ImageView) imageView).setImageBitmap(bitmap);
                    }
                }
            }, imageView.getWidth(), imageView.getHeight(), crop, false, false);
        }

        /**
         * Starts the process of picking an image from the gallery.
         *
         * @return a reference to the image picker object
         */
        public final com.evnerel.dieselist.AndroidAttributes.ImagePicker pickGallery(int requestCode, com.evnerel.dieselist.AndroidAttributes.ImagePicker.OnBitmapSelectedListener onBitmapSelectedListener)
        {
            // The -1 dimensions turn off resizing and decodeBitmap true asks for a fully decoded
            // bitmap.
            return pickGallery(requestCode, onBitmapSelectedListener, -1, -1, false, true, false);
        }

        public final com.evnerel.dieselist.AndroidAttributes.ImagePicker pickGallery(int requestCode, OnBitmapSelectedListener onBitmapSelectedListener, boolean useBitmoji)
        {
            return pickGallery(requestCode, onBitmapSelectedListener, -1, -1, false, true, useBitmoji);
        }

        /**
         * Starts the process of picking an image from the gallery.
         *
         * @param onBitmapSelectedListener the listener to call once a {@link android.graphics.Bitmap} has been selected
         * @param desiredWidth             the desired width
         * @param desiredHeight            the desired height
         * @param crop                     indicates if the {@link android.graphics.Bitmap} should be cropped
         * @param decodeBitmap             indicates if the {@link android.graphics.Bitmap} should be decoded
         * @return a reference to the image picker object
         */
        public final com.evnerel.dieselist.AndroidAttributes.ImagePicker pickGallery(int requestCode, com.evnerel.dieselist.AndroidAttributes.ImagePicker.OnBitmapSelectedListener onBitmapSelectedListener,
                                                                                    int desiredWidth, int desiredHeight, boolean crop, boolean decodeBitmap, boolean useBitmoji)
        {
            // Every option is stored on the instance before the dialog opens because
            // onActivityResult reads them later; a second call overwrites the first request's
            // settings.
            this.requestCode = requestCode;
            this.onBitmapSelectedListener = onBitmapSelectedListener;
            this.desiredWidth = desiredWidth;
            this.desiredHeight = desiredHeight;
            this.crop = crop;
            this.decodeBitmap = decodeBitmap;
            this.useBitmoji = useBitmoji;
            pickImage(requestCode);
            return this;
        }

        /**
         * Specifies the title of the validation dialog.
         *
         * @param titleId the resource id that points to the title to display. Use zero to remove any title.
         * @return a reference to the image picker object
         */
        public final com.evnerel.dieselist.AndroidAttributes.ImagePicker setTitle(int titleId)
        {
            this.titleId = titleId;
            return this;
        }

        /**
         * Retrieves the activity's response when it has picked an image.
         *
         * @param requestCode the request ID
         * @param resultCode the result ID
         * @param data the data returned by the picking process
         */
        public final void onActivityResult(final int requestCode, final int resultCode, final Intent data)
        {
            // Results for another request code, a cancelled result, or one with neither data nor a
            // camera URI are dropped; only a matching code posts the PIN re-enable.
            if (requestCode != this.requestCode || resultCode != Activity.RESULT_OK || (data == null && capturedImageUri == null))
            {
                if (requestCode == this.requestCode)
                {
                    restorePinCodeRequirement(new Handler());
                }
                return;
            }
            {
                // The old bitmap is set aside so it is recycled only after the listener has
                // received its replacement.
                final Bitmap previousBitmap = selectedBitmap;
                selectedImageUri = null;
                selectedBitmap = null;
                selectedImageOrientation = 0;
                // The Handler binds to the looper of the thread calling onActivityResult, so the
                // delayed PIN re-enables posted from the background command run there.
                final Handler handler = new Handler();
                SmartCommands.execute(new Runnable()
                {
                    public void run()
                    {
                        // Locked on the picker, the same monitor convertBitmapToOutputStream uses,
                        // so a conversion cannot run while a result is being decoded.
                        synchronized (com.evnerel.dieselist.AndroidAttributes.ImagePicker.this)
                        {
                            // A camera capture is recognised by the non-null capturedImageUri,
                            // which takes precedence over the intent's data.
                            final Uri selectedImageUriLocal = capturedImageUri == null ? data.getData() : capturedImageUri;
                            selectedImageUri = selectedImageUriLocal;
                            try
                            {
                                if (selectedImageUriLocal != null) {
                                    // in case a picture URI is available
                                    {

                                        selectedImageOrientation = getImageOrientation(activity.getContentResolver(), selectedImageUriLocal);
                                        if (decodeBitmap == false) {
                                            // we do only need to get the size of the picture
                                            BitmapFactory.Options options = new BitmapFactory.Options();
                                            // only decode the image size
                                            options.inJustDecodeBounds = true;

                                            decodeFileDescriptorAsBitmap(activity, selectedImageUriLocal, options, selectedImageOrientation);
                                            // For a 90 or 270 degree rotation the stored width and
                                            // height are swapped: a 4000x3000 photo with a 90
                                            // degree orientation is reported as 3000x4000.
                                            int width = selectedImageOrientation == 90 || selectedImageOrientation == 270
                                                    ? options.outHeight
                                                    : options.outWidth;
                                            int height = selectedImageOrientation == 90 || selectedImageOrientation == 270
                                                    ? options.outWidth
                                                    : options.outHeight;

                                            // Unlike the decoded path, the listener is called
                                            // directly from the command rather than posted with
                                            // runOnUiThread, and selectedBitmap stays null.
                                            onBitmapSelectedListener.onSelectedBitmap(null, selectedImageUri, width, height);
                                            restorePinCodeRequirement(handler);
                                            return;
                                        }
                                        // Samples toward the desired size without crop; the crop
                                        // setting is applied afterwards by resizeAndCropBitmap.
                                        selectedBitmap = decodeBitmap(activity, selectedImageUriLocal, desiredWidth, desiredHeight, false, selectedImageOrientation);
                                    }
                                } else {
                                    // Without a URI the result extras must carry the captured
                                    // thumbnail under the "data" key.
                                    Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                                    selectedBitmap = bitmap;
                                }

                                if (selectedBitmap != null)
                                {
                                    // we optionnaly resize the bitmap
                                    selectedBitmap = resizeAndCropBitmap(selectedBitmap, desiredWidth, desiredHeight, crop);

                                }

                                if (selectedBitmap != null)
                                {
                                    if (log.isDebugEnabled())
                                    {
                                        log.debug("The resized picture measures (" + selectedBitmap.getWidth() + "x" + selectedBitmap.getHeight() + ")");
                                    }
                                    // With no listener the new bitmap is only kept; neither the
                                    // PIN re-enable nor recycling of the previous bitmap happens.
                                    if (onBitmapSelectedListener != null)
                                    {
                                        activity.runOnUiThread(new Runnable()
                                        {
                                            public void run()
                                            {
                                                // The fields are read when the runnable runs on the
                                                // UI thread, after this command has finished
                                                // assigning them.
                                                onBitmapSelectedListener.onSelectedBitmap(selectedBitmap, selectedImageUri, selectedBitmap.getWidth(), selectedBitmap.getHeight());
                                                restorePinCodeRequirement(handler);
                                                // The previous bitmap is recycled only after the
                                                // listener has switched to the new one, and only if
                                                // it is still live.
                                                if (previousBitmap != null && previousBitmap.isRecycled() == false)
                                                {
                                                    previousBitmap.recycle();
                                                }

                                            }
                                        });
                                    }
                                }
                                else
                                {
                                    // A null bitmap, for example from a non-image file or a failed
                                    // decode, shows the only-photos toast.
                                    activity.runOnUiThread(new Runnable()
                                    {
                                        public void run()
                                        {
                                            Toast.makeText(
                                                    activity,
                                                    R.string.ImagePicker_toast_onlyAttachPhoto,
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    });
                                    restorePinCodeRequirement(handler);
                                }
                            }
                            catch (java.io.IOException exception)
                            {
                                // An IOException is logged; the listener is not notified and
                                // the selection stays cleared.
                                if (log.isWarnEnabled())
                                {
                                    log.warn("Cannot decode the bitmap located at '" + selectedImageUriLocal + "'", exception);
                                }
                                restorePinCodeRequirement(handler);
                            }
                        }
                    }
                });
            }
        }

        /**
         * Computes the last selected {@link android.graphics.Bitmap}.
         * <p/>
         * <p/>
         * If no image has been selected yet, this method will return the already set {@link android.graphics.Bitmap}, if any.
         *
         * @param thumbnailWidth  the desired thumbnail's width
         * @param thumbnailHeigth the desired thumbnail's height
         * @return a valid {@link android.graphics.Bitmap}, or {@code null} if nothing was selected yet
         */
        public final Bitmap computeSelectedBitmapThumbnail(int thumbnailWidth, int thumbnailHeigth)
        {
            int orientation;
            try
            {
                // Decodes again from the stored URI on each call instead of scaling the cached
                // bitmap; orientation here comes from the MediaStore column, not EXIF.
                if (selectedImageUri != null)
                {
                    // first we gather the image's orientation
                    orientation = computeImageOrientation(activity.getContentResolver(), selectedImageUri);
                    Bitmap newBitmap = decodeBitmap(activity, selectedImageUri, thumbnailWidth, thumbnailHeigth, false, orientation);
                    // Cropped to the exact thumbnail size, so the result fills both dimensions.
                    if (newBitmap != null)
                    {
                        // we resize and crop the image to the desired ratio
                        newBitmap = resizeAndCropBitmap(newBitmap, thumbnailWidth, thumbnailHeigth, true);
                    }
                    if (newBitmap != null)
                    {
                        if (log.isDebugEnabled())
                        {
                            log.debug("The resized picture measures (" + newBitmap.getWidth() + "x" + newBitmap.getHeight() + ")");
                        }
                        return newBitmap;
                    }
                }
            }
            catch (java.io.IOException exception)
            {
                if (log.isWarnEnabled())
                {
                    log.warn("Cannot decode the bitmap located at '" + selectedImageUri + "'", exception);
                }
            }
            // Falls back to the cached bitmap when there is no URI or decoding fails or gives
            // null.
            return getBitmap();
        }

        /**
         * Converts the bitmap to a byte stream.
         *
         * @return a valid byte array or {@code null} if the bitmap does not exist
         */
        public final java.io.ByteArrayOutputStream convertSelectedBitmapToOutputStream(boolean isFromUri)
        {
            // false compresses the bitmap held in memory; true decodes the URI again with
            // 1024x1024 maxima, crop and the stored orientation, so the bytes come from the
            // original image rather than the resized copy.
            if (isFromUri == false) return convertBitmapToOutputStream(selectedBitmap);
            // in that case we re-load the image
            java.io.ByteArrayOutputStream byteArrayOutputStream;
            try {
                byteArrayOutputStream = convertBitmapToOutputStream(decodeBitmap(activity, selectedImageUri, 1024, 1024, true, selectedImageOrientation));
            } catch (Exception exception) {
                if (log.isErrorEnabled())
                {
                    log.error("Could not extract the bitmap corresponding to the URI '" + selectedImageUri + "'", exception);
                }
                // A failed reload yields an empty stream rather than null, while a decode that
                // returns null does give null through convertBitmapToOutputStream.
                byteArrayOutputStream = new java.io.ByteArrayOutputStream();
            }
            return byteArrayOutputStream;
        }

        /**
         * Converts the bitmap to a byte stream.
         *
         * @return a valid byte array or {@code null} if the bitmap does not exist
         */
        public final java.io.ByteArrayOutputStream convertBitmapToOutputStream(Bitmap bitmap)
        {
            // Synchronized on the picker, the monitor shared with the decode command in
            // onActivityResult.
            synchronized (this)
            {
                if (bitmap != null)
                {
                    final java.io.ByteArrayOutputStream byteArrayOutputStream = new java.io.ByteArrayOutputStream();
                    // JPEG at quality 100; the stream is also kept as currentByteArrayOutputStream
                    // for getCurrentByteArrayOutputStream.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
                    if (log.isInfoEnabled())
                    {
                        log.info("Converted the bitmap to byte array output stream, with a size of " + byteArrayOutputStream.size() + " bytes into the size ("
                                + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
                    }
                    currentByteArrayOutputStream = byteArrayOutputStream;
                    return byteArrayOutputStream;
                }
            }
            return null;
        }

        /**
         * Returns a previously selected bitmap stream.
         *
         * @return the underlying {@link java.io.ByteArrayOutputStream} or {@code null} if the bitmap was not defined
         */
        public final java.io.ByteArrayOutputStream getCurrentByteArrayOutputStream()
        {
            return currentByteArrayOutputStream;
        }

        protected void pickImage(int requestCode)
        {
            // Bound to the caller's looper; the Bitmoji callbacks use it to delay the PIN
            // re-enable and the external id load.
            final Handler handler = new Handler();
            {

                // Storage state is read once while the dialog is built, not when the button is
                // pressed.
                final boolean isExternalStorageAvailable = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
                try
                {
                    // Item indexes are 0 for camera, 1 for gallery and, only with useBitmoji, 2
                    // for the avatar; the switch below depends on this order.
                    final CharSequence[] itemsArray = useBitmoji ?
                            new CharSequence[] { activity.getString(R.string.ImagePicker_camera), activity.getString(R.string.ImagePicker_gallery),
                        activity.getString(R.string.Snapchat_bitmoji_avatar)}
                    : new CharSequence[] { activity.getString(R.string.ImagePicker_camera), activity.getString(R.string.ImagePicker_gallery) };
                    android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
                    if (titleId > 0)
                    {
                        builder.setTitle(titleId);
                    }
                    // The AtomicInteger is a mutable holder the anonymous listeners can share; it
                    // starts at 0, matching the preselected camera item, and the positive button
                    // reads the last tapped item.
                    final AtomicInteger selectedItem = new AtomicInteger(0);
                    builder.setSingleChoiceItems(itemsArray, selectedItem.get(),
                            new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface dialog, int item)
                                {
                                    selectedItem.set(item);
                                }
                            });
                    builder.setPositiveButton(R.string.ImagePicker_setButton, new DialogInterface.OnClickListener() {

                        /**
                         * {@inheritDoc}
                         */
                        public void onClick(DialogInterface dialog, int which)
                        {
                            ((AbstractDieselistActivity) activity).isRequirePinCodeEnable = false;
                            // The PIN requirement was just switched off for the external flow and
                            // is restored by result handling; capturedImageUri is reset so a
                            // gallery result is not taken for a camera one.
                            capturedImageUri = null;
                            Intent intent;
                            switch (selectedItem.get())
                            {
                                case 0:
                                    if (isExternalStorageAvailable == true)
                                    {
                                        // Above API 23 the camera output is a FileProvider content
                                        // URI; the authority is the package name plus
                                        // ".provider.GenericFileProvider", which must match a
                                        // provider the app declares.
                                        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.M) {
                                            capturedImageUri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider.GenericFileProvider",
                                                    new File(Environment.getExternalStorageDirectory(), "dieselist"));
                                        } else {
                                            // Older versions pass a plain file URI; both branches
                                            // target the same "dieselist" file in external
                                            // storage, so each capture writes to the same path.
                                            capturedImageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "dieselist"));
                                        }
                                        intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE)
                                                .putExtra(MediaStore.EXTRA_OUTPUT, capturedImageUri);
                                    }
                                    else
                                    {
                                        Toast.makeText(
                                                activity,
                                                R.string.ImagePicker_toast_noExternalStorage,
                                                Toast.LENGTH_SHORT).show();
                                        // Without mounted storage no output extra is set and
                                        // capturedImageUri stays null, so onActivityResult falls
                                        // back to data.getData() or the "data" extra.
                                        intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE,
                                                android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI);
                                    }
                                    // Starting through the fragment routes the result to the
                                    // fragment's onActivityResult, otherwise to the activity's;
                                    // either must forward it to this picker.
                                    if (fragment != null) {
                                        fragment.startActivityForResult(intent, requestCode);
                                    } else {
                                        activity.startActivityForResult(intent, requestCode);
                                    }
                                    break;
                                case 1:
                                    // Gallery picks use ACTION_PICK on the internal images
                                    // collection.
                                    if (fragment != null) {
                                        fragment.startActivityForResult(
                                                new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI),
                                                requestCode);
                                    } else {
                                        activity.startActivityForResult(
                                                new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.INTERNAL_CONTENT_URI),
                                                requestCode);
                                    }
                                    break;
                                case 2:
                                    // Already logged in: the avatar URL is fetched at once.
                                    // Success passes its URI with a null bitmap and zero size,
                                    // then after one second loads the external id and re-enables
                                    // the PIN requirement; a null URL or failure shows the error
                                    // banner.
                                    if (SnapLogin.isUserLoggedIn(activity)) {
                                        Bitmoji.fetchAvatarUrl(activity, new FetchAvatarUrlCallback() {
                                            @Override
                                            public void onSuccess(@Nullable String s) {
                                                if (s == null) {
                                                    AndroidAttributes.showSnapChatErrorConnection(activity, handler);
                                                    return;
                                                }
                                                if (onBitmapSelectedListener != null) {
                                                    onBitmapSelectedListener.onSelectedBitmap(null, Uri.parse(s), 0, 0);
                                                    handler.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            SlyceMessagingFragment.loadExternalId(activity);
                                                            ((AbstractDieselistActivity) activity).isRequirePinCodeEnable = true;
                                                        }
                                                    }, 1000);
                                                }
                                            }

                                            @Override
                                            public void onFailure(boolean b, int i) {
                                                AndroidAttributes.showSnapChatErrorConnection(activity, handler);
                                            }
                                        });
                                    } else {
                                        // Not logged in: any earlier login listener is removed, a
                                        // new one is registered, and the token grant starts; the
                                        // avatar is fetched only after login succeeds.
                                        if (onLoginStateChangedListener != null) {
                                            SnapLogin.getLoginStateController(activity).removeOnLoginStateChangedListener(onLoginStateChangedListener);
                                        }
                                        onLoginStateChangedListener = new LoginStateController.OnLoginStateChangedListener() {
                                            @Override
                                            public void onLoginSucceeded() {
                                                Bitmoji.fetchAvatarUrl(activity, new FetchAvatarUrlCallback() {
                                                    @Override
                                                    public void onSuccess(@Nullable String s) {
                                                        // Here loadExternalId runs before the null check,
                                                        // whereas the logged-in path runs it only after a
                                                        // URL has been delivered.
                                                        SlyceMessagingFragment.loadExternalId(activity);
                                                        if (s == null) {
                                                            AndroidAttributes.showSnapChatErrorConnection(activity, handler);
                                                            return;
                                                        }
                                                        if (onBitmapSelectedListener != null) {
                                                            onBitmapSelectedListener.onSelectedBitmap(null, Uri.parse(s), 0, 0);
                                                            restorePinCodeRequirement(handler);
                                                        }
                                                    }

                                                    @Override
                                                    public void onFailure(boolean b, int i) {
                                                        AndroidAttributes.showSnapChatErrorConnection(activity, handler);
                                                    }
                                                });


                                            }

                                            /**
                                             * Called if the Snapchat login process fails.
                                             */
                                            @Override
                                            public void onLoginFailed() {
                                                AndroidAttributes.showSnapChatErrorConnection(activity, handler);
                                            }

                                            /**
                                             * Called when the Snapchat user is logged out.
                                             */
                                            @Override
                                            public void onLogout() {
                                            }
                                        };
                                        SnapLogin.getLoginStateController(activity).addOnLoginStateChangedListener(onLoginStateChangedListener);
                                        // Starts the login flow; the registered listener stays
                                        // attached after it fires and is removed only when a later
                                        // Bitmoji request replaces it.
                                        SnapLogin.getAuthTokenManager(activity).startTokenGrant();
                                    }
                                    break;
                            }
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
                    {

                        /**
                         * {@inheritDoc}
                         */
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Cancel only dismisses the dialog; the PIN flag is untouched because
                            // only the positive button clears it.
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                } catch (ActivityNotFoundException exception)
                {
                    if (log.isErrorEnabled())
                    {
                        log.error("The image picker activityWeakReference cannot be found!", exception);
                    }
                    activity.runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                            Toast.makeText(activity, R.string.ImagePicker_toast_cannotFoundGallery,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

}
