/*
 * Shows a fixed-size popup that describes either a single extra (a badge or a rank) or a group of
 * extras of one type, using the fragment arguments. onCreateDialog removes the title bar.
 * onCreateView reads EXTRA_EXTRA, IS_UNLOCKED and LIST_EXTRA_EXTRA and fills in the title, icon
 * and description. onResume sets the window size each time the dialog comes back. A list argument
 * takes precedence over the single extra, and a one-off shimmer plays for lists and for unlocked
 * extras.
 */
package com.evnerel.dieselist.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.evnerel.dieselist.DieselistApplication;
import com.evnerel.dieselist.R;
import com.evnerel.dieselist.viewmodel.Extras;

import java.util.ArrayList;

public class ExtraDialogFragment extends DialogFragment {

    /**
     * Argument key for a boolean. When it is false, a badge shows the shared locked artwork, and a
     * single extra gets no shimmer.
     */
    public static final String IS_UNLOCKED = "isUnlocked";
    public static final String EXTRA_EXTRA = "extra_extra";
    /**
     * Argument key for a serializable ArrayList of extras. When present, it replaces EXTRA_EXTRA
     * as the source of the title, icon and description.
     */
    public static final String LIST_EXTRA_EXTRA = "list_extra_extra";
    public static final String TAG = "ExtraDialogFragment";

    @Override
    public Dialog onCreateDialog(Bundle savedState) {
        // Window.requestFeature has to run before any content is set on the window, so the title
        // is removed here while the dialog has no content yet.
        Dialog dialog = super.onCreateDialog(savedState);
        // request a window without the title
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View v = inflater.inflate(R.layout.extra_dialog_fragment, null, false);
        // Any of the three arguments may be absent, but getArguments() itself must return a
        // bundle, so arguments have to be set before the fragment is shown.
        Extras.Extra extra = (Extras.Extra) getArguments().getSerializable(EXTRA_EXTRA);
        boolean isUnlocked = getArguments().getBoolean(IS_UNLOCKED);
        ArrayList<Extras.Extra> extras = (ArrayList<Extras.Extra>) getArguments().getSerializable(LIST_EXTRA_EXTRA);

        TextView description;
        ImageView icon;
        TextView titleExtra;

        description = v.findViewById(R.id.description);
        icon = v.findViewById(com.facebook.R.id.icon);
        titleExtra = v.findViewById(com.facebook.R.id.title);

        v.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        final ShimmerFrameLayout shimmerFrameLayout = v.findViewById(R.id.shimmer_view_container);

        if (extras != null) {
            // Only the first element's type picks the title and icon, so the list must not be
            // empty. A type outside these four keeps the inflated defaults.
            switch (extras.get(0).type) {
                case SUPPORT:
                    titleExtra.setText(getString(R.string.AddExtra_support));
                    icon.setImageResource(R.drawable.ic_support_background);
                    break;
                case ACCESSORIES:
                    titleExtra.setText(getString(R.string.AddExtra_accessories));
                    icon.setImageResource(R.drawable.ic_accessories_background);
                    break;
                case FOOD:
                    titleExtra.setText(getString(R.string.AddExtra_food));
                    icon.setImageResource(R.drawable.ic_place_food_background);
                    break;
                case COSTUME:
                    titleExtra.setText(getString(R.string.AddExtra_costume));
                    icon.setImageResource(R.drawable.ic_costume_background);
                    break;
            }
            // The description is computed from the whole list by AddExtraFragment, not from any
            // single extra.
            AddExtraFragment.Companion.computeLabelExtra(description, extras);
        } else {
            // set extra data
            titleExtra.setText(extra.label);
            description.setText(extra.description);

            // set background
            switch (extra.type.getExtraRawType()) {
                // Raw types other than BADGE and RANK leave the icon as inflated.
                case BADGE:
                    if (isUnlocked) {
                        // An unlocked badge resolves its artwork from the extra id, while every
                        // locked badge shares one drawable.
                        icon.setImageResource(DieselistApplication.getBadgeImageResources(v.getContext(), extra.id));
                    } else {
                        icon.setImageResource(R.drawable.badge_background_locked);
                    }
                    break;
                case RANK:
                    icon.setImageResource(DieselistApplication.getRankDrawableFromName(v.getContext(), extra.id));
                    break;
            }
        }

        // shimmer once for an extra list or an unlocked extra
        if (extra == null || isUnlocked) {
            // The shimmer runs at 20% base alpha with an 800 ms cycle. After 1000 ms the view
            // fades to 0.2 over 100 ms, then back to 1 over 100 ms. Only then is the base alpha
            // restored to 1 and the shimmer stopped, so the effect ends about 1.2 s after the view
            // is built.
            shimmerFrameLayout.setBaseAlpha(0.2f);
            shimmerFrameLayout.setDuration(800);
            shimmerFrameLayout.startShimmerAnimation();
            shimmerFrameLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    shimmerFrameLayout.animate()
                            .alpha(0.2f)
                            .setDuration(100)
                            .withEndAction(new Runnable() {
                                @Override
                                public void run() {
                                    // The second fade starts only from the first fade's end
                                    // action, and the shimmer stops only from the second fade's
                                    // end action, which keeps the three steps in order.
                                    shimmerFrameLayout.animate().alpha(1).setDuration(100)
                                            .withEndAction(new Runnable() {
                                                @Override
                                                public void run() {
                                                    shimmerFrameLayout.setBaseAlpha(1f);
                                                    shimmerFrameLayout.stopShimmerAnimation();
                                                }
                                            }).start();
                                }
                            })
                            .start();
                }
            }, 1000);
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, after the dialog exists, so the window takes the popup_width by
        // popup_height dimensions, converted to pixels.
        int width = getResources().getDimensionPixelSize(R.dimen.popup_width);
        int height = getResources().getDimensionPixelSize(R.dimen.popup_height);
        getDialog().getWindow().setLayout(width, height);
    }
}
