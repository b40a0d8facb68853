// Stand-in for the support library's LongSparseArray (pre-AndroidX, not on the class path), which
// android-maps-utils 0.4.4 uses: the platform's android.util.LongSparseArray does the work.
package android.support.v4.util;

public class LongSparseArray<E> extends android.util.LongSparseArray<E> {

    public LongSparseArray() {
        super();
    }
}
