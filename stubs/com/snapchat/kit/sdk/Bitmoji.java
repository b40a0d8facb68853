// Stand-in for Snap Kit's Bitmoji (the library is not served; sign-in only): no user is ever logged in, so
// fetching the avatar always fails as unauthorised.
package com.snapchat.kit.sdk;

import android.content.Context;

import com.snapchat.kit.sdk.bitmoji.networking.FetchAvatarUrlCallback;

import java.net.HttpURLConnection;

public final class Bitmoji {

    private Bitmoji() {
    }

    public static void fetchAvatarUrl(Context context, FetchAvatarUrlCallback callback) {
        // The callback runs at once on the calling thread and no request is made; in Snap Kit it
        // comes back after a network call.
        callback.onFailure(false, HttpURLConnection.HTTP_UNAUTHORIZED);
    }
}
