// Stand-in for Crashlytics' CrashlyticsCore (the library is not served; crash reporting only): reports nothing.
package com.crashlytics.android.core;

/**
 * logException does nothing here, unlike Crashlytics.
 */
public final class CrashlyticsCore {

    public void logException(Throwable throwable) {
    }
}
