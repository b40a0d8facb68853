// Stand-in for AndroidX's BundledEmojiCompatConfig (androidx.emoji-bundled is not served): no emoji font is
// bundled, the platform's own is used.
package androidx.emoji.bundled;

import android.content.Context;

import androidx.emoji.text.EmojiCompat;

public class BundledEmojiCompatConfig extends EmojiCompat.Config {

    /**
     * Ignores the context; AndroidX's version loads a bundled emoji font.
     */
    public BundledEmojiCompatConfig(Context context) {
    }
}
