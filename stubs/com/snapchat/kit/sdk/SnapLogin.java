// Stand-in for Snap Kit's SnapLogin (the library is not served; sign-in only): the user is never logged in
// and every sign-in attempt fails.
package com.snapchat.kit.sdk;

import android.content.Context;

import com.snapchat.kit.sdk.core.controller.LoginStateController;

public final class SnapLogin {

    private static final LoginStateController LOGIN_STATE_CONTROLLER = new LoginStateController();
    private static final AuthTokenManager AUTH_TOKEN_MANAGER = new AuthTokenManager(LOGIN_STATE_CONTROLLER);

    private SnapLogin() {
    }

    public static boolean isUserLoggedIn(Context context) {
        return false;
    }

    public static LoginStateController getLoginStateController(Context context) {
        // The context is ignored: every caller shares this one controller and its listeners.
        return LOGIN_STATE_CONTROLLER;
    }

    public static AuthTokenManager getAuthTokenManager(Context context) {
        return AUTH_TOKEN_MANAGER;
    }
}
