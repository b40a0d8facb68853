// Stand-in for AndroidX EmojiCompat (androidx.emoji is not served): the platform draws emoji itself, so
// process() hands the text back unchanged.
package androidx.emoji.text;

public class EmojiCompat {

    public abstract static class Config {

        /** Nothing to replace: every emoji is left to the platform font. */
        public Config setReplaceAll(boolean replaceAll) {
            return this;
        }
    }

    private static volatile EmojiCompat instance;

    private EmojiCompat() {
    }

    /**
     * Each call replaces the instance, whereas AndroidX keeps the first one it made.
     */
    public static EmojiCompat init(Config config) {
        instance = new EmojiCompat();
        return instance;
    }

    public static EmojiCompat get() {
        if (instance == null) {
            throw new IllegalStateException("EmojiCompat is not initialized. Please call EmojiCompat.init() first");
        }
        return instance;
    }

    public CharSequence process(CharSequence text) {
        return text;
    }
}
