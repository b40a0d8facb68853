// Stand-in for droid4me's AnalyticsSender (the library is not served): only what the app calls.
package com.smartnsoft.droid4me.analytics;

import android.app.Activity;
import android.content.Context;

/**
 * Sends analytics events, with parameters held in a dictionary of the given type.
 */
public interface AnalyticsSender<DictionaryType>
{

  void logEvent(Context applicationContext, String eventId, DictionaryType parameters);

  void logError(Context applicationContext, String eventId, DictionaryType parameters);

  void onStartActivity(Activity activity, String eventId, DictionaryType parameters);

  void onEndActivity(Activity activity);

}
