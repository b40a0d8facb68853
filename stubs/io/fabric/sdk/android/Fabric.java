// Stand-in for Fabric (the library is not served; analytics and crash reporting only): with() starts nothing
// and only remembers that it was called.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {

    private static volatile boolean initialized;

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        initialized = true;
        return new Fabric();
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
