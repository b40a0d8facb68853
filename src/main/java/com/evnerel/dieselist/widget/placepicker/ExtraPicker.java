/*
 * Shows the labels of a list of extras in an AlertDialog and passes the tapped extra to a
 * listener. The title and extras travel in the fragment arguments, so they are present again when
 * the system recreates the dialog; the listener is a plain field, so after a recreation it must be
 * set again or taps do nothing.
 */
package com.evnerel.dieselist.widget.placepicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.evnerel.dieselist.viewmodel.Extras;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog that lists extras under a title and lets the user pick one: the pick goes to the
 * {@link PlacePickerListener}, which closes the picker itself.
 */
public class ExtraPicker extends DialogFragment {

    private static final String TITLE_ARGUMENT = "title";

    private static final String EXTRAS_ARGUMENT = "extras";

    private PlacePickerListener listener;

    /**
     * @param extras the extras to choose from; none when null
     */
    public static ExtraPicker newInstance(String title, List<Extras.Extra> extras) {
        final Bundle arguments = new Bundle();
        arguments.putString(TITLE_ARGUMENT, title);
        // A fresh ArrayList is stored because putSerializable needs a Serializable list; being a
        // copy, it also keeps later changes to the caller's list out of the dialog. Each
        // Extras.Extra must itself be serializable for the arguments to be saved.
        arguments.putSerializable(EXTRAS_ARGUMENT, extras == null ? new ArrayList<Extras.Extra>() : new ArrayList<>(extras));
        final ExtraPicker extraPicker = new ExtraPicker();
        extraPicker.setArguments(arguments);
        return extraPicker;
    }

    public void setListener(PlacePickerListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the picker; callers pass their activity's manager, which is null once the fragment
     * has left its activity, and then there is nothing to show it in.
     */
    @Override
    public void show(@Nullable FragmentManager manager, @Nullable String tag) {
        if (manager != null) {
            super.show(manager, tag);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ArrayList<Extras.Extra> extras = (ArrayList<Extras.Extra>) requireArguments().getSerializable(EXTRAS_ARGUMENT);
        // labels keeps the order of extras, so the index the dialog reports as which picks the
        // matching extra. An empty list gives a dialog with only its title.
        final CharSequence[] labels = new CharSequence[extras.size()];
        for (int index = 0; index < labels.length; index++) {
            labels[index] = extras.get(index).label;
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(requireArguments().getString(TITLE_ARGUMENT))
                .setItems(labels, (dialog, which) -> {
                    if (listener != null) {
                        listener.onSelectPlace(extras.get(which));
                    }
                })
                .create();
    }
}
