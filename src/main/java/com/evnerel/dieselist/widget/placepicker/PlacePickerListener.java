/*
 * Lets the screen that opened a picker act on the chosen extra, with one call per tap.
 */
package com.evnerel.dieselist.widget.placepicker;

import com.evnerel.dieselist.viewmodel.Extras;

/**
 * Told which extra the user picked in an {@link ExtraPicker}.
 */
public interface PlacePickerListener {

    void onSelectPlace(Extras.Extra extra);
}
