// Stand-in for Snap Kit's LoginStateController (the library is not served; sign-in only): keeps the
// listeners that SnapLogin's token grant reports to.
package com.snapchat.kit.sdk.core.controller;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class LoginStateController {

    public interface OnLoginStateChangedListener {

        void onLoginSucceeded();

        void onLoginFailed();

        void onLogout();
    }

    public interface OnLoginStartListener {

        void onLoginStart();
    }

    private final List<OnLoginStateChangedListener> listeners = new CopyOnWriteArrayList<>();

    public void addOnLoginStateChangedListener(OnLoginStateChangedListener listener) {
        listeners.add(listener);
    }

    public void removeOnLoginStateChangedListener(OnLoginStateChangedListener listener) {
        listeners.remove(listener);
    }

    /** Tells every listener that the sign-in did not succeed. */
    public void notifyLoginFailed() {
        for (OnLoginStateChangedListener listener : listeners) {
            listener.onLoginFailed();
        }
    }
}
