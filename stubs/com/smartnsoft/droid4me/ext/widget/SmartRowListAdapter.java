// Stand-in for droid4me's SmartRowListAdapter (the library is not served): the app only switches its debug logs on.
package com.smartnsoft.droid4me.ext.widget;

import android.widget.BaseAdapter;

/**
 * A list adapter of business-object rows; nothing in the app builds one, it only sets {@link #DEBUG_LOG_ENABLED}.
 */
public abstract class SmartRowListAdapter
    extends BaseAdapter
{

  public static boolean DEBUG_LOG_ENABLED = false;

}
