/*
 * Hosts PinCodeFragment on the toolbar-less layout, with a pink background and a dragger that
 * cannot be slid, and decides what back does. When no PIN is saved yet, or when the launching
 * intent sets canPressBackExtra to false, back opens the home screen instead of closing this
 * activity.
 */
package com.evnerel.dieselist;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.evnerel.dieselist.fragment.PinCodeFragment;
import com.evnerel.dieselist.widget.DraggerView;
import com.smartnsoft.droid4me.ext.app.ActivityAnnotations;

@ActivityAnnotations.ActivityAnnotation(contentViewIdentifier = R.layout.diese_activity_without_toolbar, fragmentContainerIdentifier = R.id.fragmentContainer, fragmentClass = PinCodeFragment.class)
public final class PinCodeActivity extends DieselistActivity implements DieselistApplication.AccessControl, DieselistApplication.NoRequirePinCode {

    /**
     * Defaults to true and is overwritten from the launching intent in onCreateView.
     */
    public boolean canPressBack = true;
    private View fragmentContainer;

    @Override
    public View onCreateView(final String name, final Context context, final AttributeSet attrs) {
        final View view = super.onCreateView(name, context, attrs);
        // Runs for each inflated view, so the extra is read again each time; an absent extra
        // yields true.
        canPressBack = getIntent().getBooleanExtra("canPressBackExtra", true);
        return view;
    }

    @Override
    public void onRetrieveDisplayObjects() {
        super.onRetrieveDisplayObjects();
        final DraggerView draggerView = findViewById(fr.evnerel.dieselist.R.id.draggerView);
        if (draggerView != null) {
            draggerView.setSlideEnabled(false);
        }
        fragmentContainer = findViewById(R.id.fragmentContainer);
        // The getColor overload that takes a theme exists only from API 23, so older devices use
        // the single-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fragmentContainer.setBackgroundColor(getResources().getColor(R.color.pink_action_bar, null));
        } else {
            fragmentContainer.setBackgroundColor(getResources().getColor(R.color.pink_action_bar));
        }
    }

    @Override
    public void onBackPressed() {
        // With no saved PIN, back never closes this screen, whatever the extra says.
        if (!PinCodeFragment.hasSavedPin(getPreferences())) {
            onHomePressed();
        } else {
            if (canPressBack) {
                super.onBackPressed();
            } else {
                onHomePressed();
            }
        }
    }

    /**
     * Starts the home intent in a new task, so the app is left without finishing this activity.
     */
    private void onHomePressed() {
        startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED));
    }
}
