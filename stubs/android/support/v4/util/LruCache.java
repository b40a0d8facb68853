// Stand-in for the support library's LruCache (pre-AndroidX, not on the class path), which
// android-maps-utils 0.4.4 uses: the platform's android.util.LruCache does the work.
package android.support.v4.util;

public class LruCache<K, V> extends android.util.LruCache<K, V> {

    public LruCache(int maxSize) {
        super(maxSize);
    }
}
