/*
 * Shows PhotoDieseFragment in diese_activity with an up arrow and the activity title, and reports
 * BOTTOM as its dragger position to DieselistActivity. Unlike its sibling screens, it does not
 * implement RequiresPinCode.
 */
package com.evnerel.dieselist;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.github.ppamorim.dragger.DraggerPosition;
import com.evnerel.dieselist.fragment.PhotoDieseFragment;
import com.smartnsoft.droid4me.ext.app.ActivityAnnotations;

@ActivityAnnotations.ActivityAnnotation(contentViewIdentifier = R.layout.diese_activity, fragmentContainerIdentifier = R.id.fragmentContainer, fragmentClass = PhotoDieseFragment.class, actionBarUpBehavior = ActivityAnnotations.ActionBarBehavior.ShowAsUp, actionBarTitleBehavior = ActivityAnnotations.ActionBarTitleBehavior.UseTitle)
public class PhotoDieseActivity extends DieselistActivity {

    @Override
    @NonNull
    protected DraggerPosition getDraggerPosition() {
        return DraggerPosition.BOTTOM;
    }

    /**
     * Adds nothing beyond the base onCreate; the annotation drives the layout and the fragment
     * setup.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
