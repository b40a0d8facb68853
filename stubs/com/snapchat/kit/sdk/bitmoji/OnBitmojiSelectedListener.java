// Stand-in for Snap Kit's OnBitmojiSelectedListener (the library is not served; sign-in only).
package com.snapchat.kit.sdk.bitmoji;

import android.graphics.drawable.Drawable;

public interface OnBitmojiSelectedListener {

    void onBitmojiSelected(String localImageUrl, Drawable bitmojiDrawable);
}
