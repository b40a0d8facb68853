/*
 * Runs a four-digit PIN keypad in one of four modes: creating a PIN, confirming it, typing it to
 * unlock, or typing the current one before changing it. Digit and delete taps add to or trim one
 * of three buffers chosen by the mode, and fill or empty bubble images whose ids are built from
 * "imagePass" plus the digit count. When the fourth bubble's animation ends, onPinEntered checks
 * the entry against the other buffer or the PIN kept in shared preferences. Successful checks go
 * through resumeNavigation, which picks the next screen from the calling intent, a change-PIN flag
 * in preferences and the fragment arguments. Preferences and one static flag hold the state shared
 * across screens.
 */
package com.evnerel.dieselist.fragment;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.evnerel.dieselist.DieselistActivity;
import com.evnerel.dieselist.HomeActivity;
import com.evnerel.dieselist.PinCodeActivity;
import com.evnerel.dieselist.R;
import com.evnerel.dieselist.SettingsActivity;
import com.evnerel.dieselist.utils.ActivityControllerHelper;
import com.evnerel.dieselist.utils.AnimatorsUtil;
import com.evnerel.dieselist.widget.SmartScrollView;
import com.smartnsoft.droid4me.LifeCycle;
import com.smartnsoft.droid4me.app.AppPublics;
import com.smartnsoft.droid4me.ext.app.ActivityAnnotations;
import com.smartnsoft.droid4me.support.v4.content.LocalBroadcastManager;
import com.smartnsoft.droid4me.widget.OnSizeChangedListener;
import com.smartnsoft.droid4me.widget.SmartRelativeLayout;

/**
 * The layout must hold every view looked up below, including ImageViews with ids imagePass1 to
 * imagePass4, which the bubble code finds by building their names.
 */
@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.pincode_fragment, fragmentTitleIdentifier = R.string.applicationName)
public final class PinCodeFragment extends DieselistFragment implements AppPublics.BroadcastListenerProvider {

    /**
     * Carries the first entry from the CreatePin screen to the ConfirmPin screen; it is read from
     * the activity intent, not from the fragment arguments.
     */
    public static final String PIN_EXTRA = "pinExtra";
    /**
     * Holds a StatePinCode read from the fragment arguments; when it is absent the screen runs in
     * InputPin mode.
     */
    public static final String STATE_PIN_EXTRA = "statePinExtra";
    /**
     * Counter stored as a long and incremented on every successful unlock in resumeNavigation.
     */
    public static final String UNLOCK_SUCCESS_PREFERENCE_KEY = "unlockSuccessPreferenceKey";
    /**
     * Counter stored as a long and incremented on every wrong PIN in InputPin mode.
     */
    public static final String UNLOCK_FAILLURE_PREFERENCE_KEY = "unlockFaillurePreferenceKey";

    /**
     * Argument flag; when there is no calling intent and no change-PIN flow, it makes
     * resumeNavigation close the host through its draggerView.
     */
    public static final String IS_GOING_FROM_BACKGROUND_EXTRA = "isGoingFromBackgroundExtra";
    /**
     * Argument flag that makes resumeNavigation remove the fragment tagged "PIN_CODE" instead of
     * starting an activity; it is checked before IS_GOING_FROM_BACKGROUND_EXTRA.
     */
    public static final String IS_FROM_DECOR_VIEW_EXTRA = "isFromDecorViewExtra";

    public static final String CAN_PRESS_BACK_EXTRA = "canPressBackExtra";
    /**
     * Local broadcast sent after a successful confirmation, so every PIN screen still open that
     * listens for it finishes its activity.
     */
    public static final String CLOSE_PINCODE_ACTIVITIES_ACTION = "closePinCodeActivitiesAction";
    /**
     * Length of the error vibration in milliseconds; a digit tap uses only 8 ms.
     */
    private static final int durationInMilliseconds = 500;
    /**
     * Static, so it is shared by every instance in the process. resumeNavigation sets it, and only
     * forgetSuccessfullyConnected clears it.
     */
    private static boolean isSuccessfullyConnected;
    /**
     * Written only when the confirmation matches the first entry; hasSavedPin tests whether this
     * key exists.
     */
    private static final String SAVED_PIN_PREFERENCE_KEY = "savedPin";
    /**
     * Set to false each time the InputPin title is shown, and set to true after a correct unlock
     * or a confirmed new PIN.
     */
    private static final String ENTERED_PIN_PREFERENCE_KEY = "enteredPin";
    /**
     * Read into remainingPin, with attemptPinAuthorize as the default, and removed after a correct
     * unlock.
     */
    private static final String REMAINING_PIN_PREFERENCE_KEY = "remainingPin";
    private static final int attemptPinAuthorize = 6;
    private static final int nbRemainingErrorDisplayErrorView = 3;

    /**
     * Marks a change-PIN flow. It is set when ResetPin accepts the current PIN, read on
     * confirmation to show a message first, and removed when resumeNavigation sends the user to
     * settings.
     */
    private static final String IS_CURRENTLY_CHANGE_PINCODE_PREFERENCES_KEY = "isCurrentlyChangePincodePreferencesKey";
    /**
     * Used both as the maximum PIN length and as the number of bubble images.
     */
    private static final int sizePin = 4;
    /**
     * Buffer shared by CreatePin and InputPin; it also holds the first entry passed to the
     * ConfirmPin screen.
     */
    private String inputPin;
    private String confirmPin;
    private String resetPin;
    private int remainingPin;
    /**
     * Chooses the title, which buffer taps edit, and which branch of onPinEntered runs.
     */
    private StatePinCode stateScreen;
    private View btDelete;
    private View btHelp;
    private LinearLayout roundPassword;
    private Button digit1, digit2, digit3, digit4, digit5, digit6, digit7, digit8, digit9, digit0;
    private SmartScrollView smartScrollView;
    private View rootView;
    /**
     * The last container size seen with both dimensions changed; computePinCodeScale uses it as
     * the target.
     */
    private int smartScrollViewHeight;
    private int smartScrollViewWidth;
    private SmartRelativeLayout pinCodeSmartLinearLayout;
    private TextView textTitle;
    private int errorIndex = 0;

    /**
     * Reads the process-wide flag, not a per-screen value, so it stays true until
     * forgetSuccessfullyConnected is called.
     */
    public static boolean hasSuccessfullyConnected() {
        return isSuccessfullyConnected;
    }

    public static void forgetSuccessfullyConnected() {
        isSuccessfullyConnected = false;
    }

    /**
     * Only checks that the key exists, so any stored string counts as a saved PIN.
     */
    public static boolean hasSavedPin(SharedPreferences preferences) {
        return preferences.contains(SAVED_PIN_PREFERENCE_KEY);
    }

    /**
     * Returns false when the key has never been written.
     */
    public static boolean hasEnteredPin(SharedPreferences preferences) {
        return preferences.getBoolean(ENTERED_PIN_PREFERENCE_KEY, false);
    }


    /**
     * Builds a listener for CLOSE_PINCODE_ACTIVITIES_ACTION that finishes the host activity. This
     * is how a CreatePin screen left below its ConfirmPin screen gets closed once the new PIN is
     * accepted.
     */
    @Override
    public AppPublics.BroadcastListener getBroadcastListener() {

        return new AppPublics.BroadcastListener() {
            @Override
            public IntentFilter getIntentFilter() {
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(CLOSE_PINCODE_ACTIVITIES_ACTION);
                return intentFilter;
            }

            @Override
            public void onReceive(Intent intent) {
                if (CLOSE_PINCODE_ACTIVITIES_ACTION.equals(intent.getAction())) {
                    getActivity().finish();
                }
            }
        };

    }

    @Override
    public void onRetrieveDisplayObjects(View view) {


        roundPassword = (LinearLayout) view.findViewById(R.id.roundPassword);
        textTitle = (TextView) view.findViewById(R.id.textTitle);
        digit1 = (Button) view.findViewById(R.id.digit1);
        digit2 = (Button) view.findViewById(R.id.digit2);
        digit3 = (Button) view.findViewById(R.id.digit3);
        digit4 = (Button) view.findViewById(R.id.digit4);
        digit5 = (Button) view.findViewById(R.id.digit5);
        digit6 = (Button) view.findViewById(R.id.digit6);
        digit7 = (Button) view.findViewById(R.id.digit7);
        digit8 = (Button) view.findViewById(R.id.digit8);
        digit9 = (Button) view.findViewById(R.id.digit9);
        digit0 = (Button) view.findViewById(R.id.digit0);
        btHelp = view.findViewById(R.id.btHelp);
        btDelete = view.findViewById(R.id.btDelete);
        smartScrollView = (SmartScrollView) view.findViewById(R.id.pinCodeContainer);
        // Scrolling is turned off; the keypad is scaled to fit the container instead.
        smartScrollView.setScrollEnabled(false);
        pinCodeSmartLinearLayout = (SmartRelativeLayout) view.findViewById(R.id.pinCode);

        smartScrollView.setOnSizeChangedListener(new OnSizeChangedListener<SmartScrollView>() {
            @Override
            public void onSizeChanged(SmartScrollView mView, int w, int h, int oldw, int oldh) {
                // Records a size only when both width and height differ from the old values. For
                // example, 0x0 to 1080x1700 is stored, but a later 1080x1500 is ignored because
                // the width did not change.
                if (h > 0 && w > 0 && w != oldw && h != oldh) {
                    smartScrollViewHeight = h;
                    smartScrollViewWidth = w;
                }

            }
        });

        pinCodeSmartLinearLayout.setOnSizeChangedListener(new OnSizeChangedListener<SmartRelativeLayout>() {
            @Override
            public void onSizeChanged(SmartRelativeLayout mView, int w, int h, int oldw, int oldh) {
                // Scales only after both the container and the content have been measured. If the
                // content reports its size before the container does, nothing happens here until
                // the content's size changes again.
                if (h > 0 && w > 0 && w != oldw && h != oldh && smartScrollViewHeight > 0 && smartScrollViewWidth > 0) {
                    computePinCodeScale(smartScrollViewHeight, smartScrollViewWidth);
                    // Both listeners are detached, so the scale is computed once and later resizes
                    // keep it.
                    pinCodeSmartLinearLayout.setOnSizeChangedListener(null);
                    smartScrollView.setOnSizeChangedListener(null);
                }
            }
        });

        btHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        rootView = view;
    }

    @Override
    public void onRetrieveBusinessObjects() throws LifeCycle.BusinessObjectUnavailableException {

        // A missing argument bundle or a missing key both fall back to InputPin.
        if (getArguments() != null && getArguments().containsKey(STATE_PIN_EXTRA))
            stateScreen = (StatePinCode) getArguments().getSerializable(STATE_PIN_EXTRA);
        else
            stateScreen = StatePinCode.InputPin;


        // Falls back to attemptPinAuthorize (6) when no count is stored.
        remainingPin = getPreferences().getInt(REMAINING_PIN_PREFERENCE_KEY, attemptPinAuthorize);
    }


    @SuppressLint("NewApi")
    @Override
    public void onFulfillDisplayObjects() {

        // Sets the title for the mode; InputPin also resets the entered flag, so hasEnteredPin
        // reads false until the right PIN is typed again.
        if (stateScreen == StatePinCode.CreatePin) {
            textTitle.setText(R.string.PinCode_createPin);
        }
        else if (stateScreen == StatePinCode.ConfirmPin) {
            textTitle.setText(R.string.PinCode_confirmPin);
        }
        else if (stateScreen == StatePinCode.InputPin) {
            textTitle.setText(R.string.PinCode_inputPin);
            getPreferences().edit().putBoolean(ENTERED_PIN_PREFERENCE_KEY, false).commit();
        }
        else if (stateScreen == StatePinCode.ResetPin) {
            textTitle.setText(R.string.PinCode_resetPin);
        }



        // Each button gets its own listener, and the digit comes from the button's label, so each
        // label must be the single digit to append.
        digit1.setOnClickListener(onTouchButtonDigit());
        digit2.setOnClickListener(onTouchButtonDigit());
        digit3.setOnClickListener(onTouchButtonDigit());
        digit4.setOnClickListener(onTouchButtonDigit());
        digit5.setOnClickListener(onTouchButtonDigit());
        digit6.setOnClickListener(onTouchButtonDigit());
        digit7.setOnClickListener(onTouchButtonDigit());
        digit8.setOnClickListener(onTouchButtonDigit());
        digit9.setOnClickListener(onTouchButtonDigit());
        digit0.setOnClickListener(onTouchButtonDigit());

        btDelete.setOnClickListener(onTouchRemoveDigit());


    }

    @Override
    public void onSynchronizeDisplayObjects() {
        // The ConfirmPin screen gets the first entry from its activity intent; other screens start
        // with an empty buffer.
        if (getActivity().getIntent().hasExtra(PIN_EXTRA))
            inputPin = (String) getActivity().getIntent().getSerializableExtra(PIN_EXTRA);
        else
            inputPin = "";

        confirmPin = "";
        resetPin = "";
        // Empties every bubble so the display matches the freshly cleared buffers.
        resetPinImage();
    }


    /**
     * Scales the keypad by the smaller of the width and height ratios so it fits without
     * distortion. For example, a 1080x1600 container and 1200x1800 content give 0.9 and about
     * 0.889, so the scale is 0.889.
     */
    private void computePinCodeScale(int viewHeight, int viewWidth) {
        final float contentWidth = pinCodeSmartLinearLayout.getWidth();
        final float contentHeight = pinCodeSmartLinearLayout.getHeight();

        final float scaleWidth = (viewWidth * 1.0f) / contentWidth;
        final float scaleHeight = (viewHeight * 1.0f) / contentHeight;

        final float scale = Math.min(scaleWidth, scaleHeight);

        if (log.isDebugEnabled()) {
            log.debug("The scrollview dimension is (" + viewWidth + ":" + viewHeight + ")");
            log.debug("The linearLayout dimension  is (" + pinCodeSmartLinearLayout.getWidth() + ":" + pinCodeSmartLinearLayout.getHeight() + ")");
            log.debug("The result scale dimension is " + scale);
        }

        // The pivot is at the top centre, so the scaled keypad stays horizontally centred and
        // keeps its top edge fixed.
        pinCodeSmartLinearLayout.setPivotX(pinCodeSmartLinearLayout.getWidth() / 2);
        pinCodeSmartLinearLayout.setPivotY(0);

        pinCodeSmartLinearLayout.setScaleX(scale);
        pinCodeSmartLinearLayout.setScaleY(scale);

        // The keypad then fades in from transparent over 2000 ms.
        final Animator fadeIn = AnimatorsUtil.fadeAnimation(pinCodeSmartLinearLayout, 0f, 1f, 2000);
        fadeIn.start();

    }

    /**
     * Gives an 8 ms buzz, then appends the tapped digit to the buffer for the current mode; taps
     * are ignored while the fragment is detached.
     */
    private View.OnClickListener onTouchButtonDigit() {
        return new View.OnClickListener() {
            public void onClick(View v) {
                if (getActivity() != null) {
                    ((Vibrator) getActivity().getSystemService(getActivity().VIBRATOR_SERVICE)).vibrate(8);
                    Button digit = (Button) v;

                    if (stateScreen == StatePinCode.CreatePin || stateScreen == StatePinCode.InputPin) {
                        inputPin = composePin(inputPin, digit.getText().toString());
                    }
                    else if (stateScreen == StatePinCode.ConfirmPin)
                        confirmPin = composePin(confirmPin, digit.getText().toString());
                    else
                        resetPin = composePin(resetPin, digit.getText().toString());
                }

            }
        };
    }

    /**
     * Uses the same buffer routing as digit taps; the bubble update and its activity checks happen
     * in removeDigit.
     */
    private View.OnClickListener onTouchRemoveDigit() {
        return new View.OnClickListener() {
            public void onClick(View v) {
                if (stateScreen == StatePinCode.CreatePin || stateScreen == StatePinCode.InputPin)
                    inputPin = removeDigit(inputPin);
                else if (stateScreen == StatePinCode.ConfirmPin)
                    confirmPin = removeDigit(confirmPin);
                else
                    resetPin = removeDigit(resetPin);
            }
        };
    }

    /**
     * Appends only while the entry is shorter than sizePin, so a fifth tap is ignored. The bubble
     * index is the new length: "12" plus "3" gives "123" and animates imagePass3. The bubble
     * becomes full only when the bounce ends, and onPinEntered fires from the end of the fourth
     * bubble's animation. lengthPin is final, so the listener sees the length at tap time.
     */
    private String composePin(String result, String string) {
        if (result.length() < sizePin) {
            result += string;
            final int lengthPin = result.length();
            final int identifier = getResources().getIdentifier("imagePass" + result.length(), "id", getActivity().getPackageName());
            View viewPassword = getView().findViewById(identifier);

            final ImageView imagePassword = (ImageView) viewPassword;

            AnimatorSet set = AnimatorsUtil.bounceAnimation(imagePassword, 1, 2, 200);
            set.addListener(new AnimatorsUtil.SimpleAnimatorListerner() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    imagePassword.setImageResource(R.drawable.shape_pincode_bubble_full);
                    if (lengthPin == sizePin)
                        onPinEntered();

                }
            });

            set.start();

        }
        return result;
    }

    /**
     * Empties the bubble at the current length, then trims one character; for example, "123"
     * empties imagePass3 and becomes "12". The view update is skipped when the activity is
     * finishing or destroyed, but the buffer is still trimmed. An empty buffer is returned
     * unchanged.
     */
    private String removeDigit(String result) {
        if (result.length() > 0) {
            if (getActivity() != null && !getActivity().isFinishing() && !getActivity().isDestroyed()) {
                final int identifier = getResources().getIdentifier("imagePass" + result.length(), "id", getActivity().getPackageName());
                final View viewPassword = getView().findViewById(identifier);
                ((ImageView) viewPassword).setImageResource(R.drawable.shape_pincode_bubble_empty);
            }
            result = result.substring(0, result.length() - 1);
        }


        return result;
    }

    /**
     * Runs once four digits are in; what it does depends on the mode.
     */
    private void onPinEntered() {

        if (stateScreen == StatePinCode.CreatePin) {
            // Opens a new PIN screen in ConfirmPin mode, passing the first entry and the calling
            // intent; this screen stays open until the close broadcast arrives.
            getActivity().startActivity(new Intent(getActivity(), PinCodeActivity.class).putExtra(STATE_PIN_EXTRA, StatePinCode.ConfirmPin).putExtra(PIN_EXTRA, inputPin).putExtra(
                    "com.smartnsoft.droid4me.callingIntent", ActivityControllerHelper.extractCallingIntent(getActivity())));
        }
        else if (stateScreen == StatePinCode.ConfirmPin) {
            if (inputPin.equals(confirmPin)) {
                // The PIN and the entered flag are saved with two separate commits.
                getPreferences().edit().putString(SAVED_PIN_PREFERENCE_KEY, inputPin).commit();
                getPreferences().edit().putBoolean(ENTERED_PIN_PREFERENCE_KEY, true).commit();

                // In the change-PIN flow, a confirmation message is shown, and navigation waits
                // 1500 ms so the message can be read; the delete button's handler only serves to
                // post the delay.
                if (getPreferences().getBoolean(IS_CURRENTLY_CHANGE_PINCODE_PREFERENCES_KEY, false)) {
                    showSnackBarMessage(getString(R.string.PinCode_ChangePinOk_message), 0,
                            ContextCompat.getColor(getContext(), R.color.position_foreplay_selected_shadow));

                    btDelete.getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            resumeNavigation();
                        }
                    }, 1500);
                }
                else
                    resumeNavigation();
            }
            else {
                // On a mismatch only confirmPin is cleared, after the shake ends, so the user
                // tries again against the same first entry.
                activateVibration();
                AnimatorSet set = AnimatorsUtil.shakeAnimation(roundPassword, 50, 200);
                set.addListener(new AnimatorsUtil.SimpleAnimatorListerner() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        confirmPin = "";
                        resetPinImage();

                    }
                });

                set.start();
            }
        }
        else if (stateScreen == StatePinCode.InputPin) {
            // Compares the entry with the stored PIN, using an empty string when none is stored.
            if (inputPin.equals(getPreferences().getString(SAVED_PIN_PREFERENCE_KEY, ""))) {
                // A correct PIN clears the stored attempts count and marks the PIN as entered.
                getPreferences().edit().remove(REMAINING_PIN_PREFERENCE_KEY).commit();
                getPreferences().edit().putBoolean(ENTERED_PIN_PREFERENCE_KEY, true).commit();

                resumeNavigation();

            }
            else {
                // The failure counter is read, increased and written back; for example, a stored 2
                // becomes 3.
                long numberFaillure = getPreferences().getLong(UNLOCK_FAILLURE_PREFERENCE_KEY, 0) + 1;

                getPreferences().edit().putLong(UNLOCK_FAILLURE_PREFERENCE_KEY, numberFaillure).commit();

                activateVibration();

                AnimatorSet set = AnimatorsUtil.shakeAnimation(roundPassword, 50, 200);
                set.addListener(new AnimatorsUtil.SimpleAnimatorListerner() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        inputPin = "";
                        resetPinImage();
                    }
                });

                set.start();
            }
        }
        else if (stateScreen == StatePinCode.ResetPin) {

            // In ResetPin mode the current PIN must match before the change-PIN flag is set and a
            // CreatePin screen opens with the calling intent passed on.
            if (resetPin.equals(getPreferences().getString(SAVED_PIN_PREFERENCE_KEY, ""))) {
                getPreferences().edit().putBoolean(IS_CURRENTLY_CHANGE_PINCODE_PREFERENCES_KEY, true).commit();
                startActivity(new Intent(getActivity(), PinCodeActivity.class).putExtra(STATE_PIN_EXTRA, StatePinCode.CreatePin).putExtra("com.smartnsoft.droid4me.callingIntent",
                        ActivityControllerHelper.extractCallingIntent(getActivity())));

            }
            else {

                activateVibration();

                AnimatorSet set = AnimatorsUtil.shakeAnimation(roundPassword, 50, 200);
                set.addListener(new AnimatorsUtil.SimpleAnimatorListerner() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        resetPin = "";
                        resetPinImage();
                    }
                });
                set.start();
                // The error message is shown at once, while the shake is still running.
                showSnackBarMessage(getString(R.string.PinCode_PinCodeAreDifferents), 0,
                        Color.RED);

            }
        }
    }

    /**
     * Passes the arguments to displayErrorMessage together with a constant 1.
     */
    private void showSnackBarMessage(String message, int duration, int color) {
        displayErrorMessage(message, duration, 1, color);
    }


    /**
     * Fades the title, then chooses where to go. A calling intent comes first. Without one, the
     * change-PIN flag leads to settings, the decor-view flag removes the "PIN_CODE" fragment, the
     * background flag closes the host through draggerView, and otherwise the target is
     * HomeActivity. Only paths that set intentRedirection finish the activity here.
     */
    private void resumeNavigation() {
        AnimatorSet set = AnimatorsUtil.fadeAnimation(textTitle, 0, 200);
        set.addListener(new AnimatorsUtil.SimpleAnimatorListerner() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The static flag and the success counter are updated only once the fade ends.
                isSuccessfullyConnected = true;
                long numberSuccess = getPreferences().getLong(UNLOCK_SUCCESS_PREFERENCE_KEY, 0) + 1;
                getPreferences().edit().putLong(UNLOCK_SUCCESS_PREFERENCE_KEY, numberSuccess).commit();

                final Intent callingIntent = ActivityControllerHelper.extractCallingIntent(getActivity());
                Intent intentRedirection = null;
                if (callingIntent == null) {
                    if (getPreferences().getBoolean(IS_CURRENTLY_CHANGE_PINCODE_PREFERENCES_KEY, false)) {

                        intentRedirection = new Intent(getActivity().getApplicationContext(), SettingsActivity.class);
                        // The flag is cleared here, so later successes no longer lead to settings.
                        getPreferences().edit().remove(IS_CURRENTLY_CHANGE_PINCODE_PREFERENCES_KEY).commit();
                    }
                    else {
                        if (getArguments() != null && getArguments().getBoolean(IS_FROM_DECOR_VIEW_EXTRA, false)) {
                            final Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("PIN_CODE");
                            if (fragment != null) {

                                final FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                                transaction.setCustomAnimations(R.anim.slide_in_from_bottom, R.anim.slide_out_from_bottom);
                                // commitAllowingStateLoss lets the removal go through even after
                                // the activity has saved its state; popBackStack then drops the
                                // matching back-stack entry.
                                transaction.remove(fragment).commitAllowingStateLoss();
                                getActivity().getSupportFragmentManager().popBackStack();
                            }

                        }
                        else if (getArguments() != null && getArguments().getBoolean(IS_GOING_FROM_BACKGROUND_EXTRA, false)) {
                            ((DieselistActivity) getActivity()).draggerView.closeActivity();

                        }
                        else {
                            intentRedirection = new Intent(getActivity().getApplicationContext(), HomeActivity.class);
                        }

                    }

                }
                else {
                    intentRedirection = callingIntent;
                }
                if (intentRedirection != null) {
                    // Only the ConfirmPin screen starts the target, with SINGLE_TOP and CLEAR_TOP
                    // so an existing instance is reused, and broadcasts to close the earlier PIN
                    // screens. In other modes the target is not started and the activity just
                    // finishes.
                    if (stateScreen == StatePinCode.ConfirmPin) {
                        intentRedirection.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        intentRedirection.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        getActivity().startActivity(intentRedirection);

                        //Envoie du broadcast, pour fermer les activités de code PIN.
                        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent(CLOSE_PINCODE_ACTIVITIES_ACTION));

                    }
                    getActivity().finish();
                }
            }
        });
        set.start();
    }

    /**
     * Empties bubbles imagePass1 to imagePass4; it needs the fragment's view to exist.
     */
    private void resetPinImage() {
        for (int i = 1; i <= sizePin; ++i) {
            final int identifier = getResources().getIdentifier("imagePass" + i, "id", getActivity().getPackageName());
            final View viewPassword = getView().findViewById(identifier);
            ((ImageView) viewPassword).setImageResource(R.drawable.shape_pincode_bubble_empty);
        }
    }


    /**
     * The long error buzz, used for every wrong or mismatched entry.
     */
    private void activateVibration() {

        ((Vibrator) getActivity().getSystemService(getActivity().VIBRATOR_SERVICE)).vibrate(durationInMilliseconds);
    }

    /**
     * CreatePin leads to ConfirmPin on a new screen, and ResetPin leads to CreatePin once the
     * current PIN is accepted.
     */
    public enum StatePinCode {
        CreatePin,
        ConfirmPin,
        InputPin,
        ResetPin
    }
}
