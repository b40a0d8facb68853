// Stand-in for Snap Kit's token manager (the library is not served; sign-in only): there is no Snapchat
// service behind it, so a token grant always ends in a failed login.
package com.snapchat.kit.sdk;

import com.snapchat.kit.sdk.core.controller.LoginStateController;

public final class AuthTokenManager {

    private final LoginStateController loginStateController;

    AuthTokenManager(LoginStateController loginStateController) {
        this.loginStateController = loginStateController;
    }

    public void startTokenGrant() {
        // Listeners are called at once, before this method returns; Snap Kit's token grant instead
        // opens Snapchat so the user can sign in.
        loginStateController.notifyLoginFailed();
    }
}
