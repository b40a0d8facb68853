// Stand-in for droid4me's OnSizeChangedListener (the library is not served).
package com.smartnsoft.droid4me.widget;

import android.view.View;

/**
 * Told when a {@link SmartViewExtension} view changes size.
 */
public interface OnSizeChangedListener<ViewClass extends View>
{

  void onSizeChanged(ViewClass view, int newWidth, int newHeight, int oldWidth, int oldHeight);

}
