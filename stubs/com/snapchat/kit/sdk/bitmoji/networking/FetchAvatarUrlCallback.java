// Stand-in for Snap Kit's FetchAvatarUrlCallback (the library is not served; sign-in only).
package com.snapchat.kit.sdk.bitmoji.networking;

public interface FetchAvatarUrlCallback {

    void onSuccess(String avatarUrl);

    void onFailure(boolean isNetworkError, int statusCode);
}
