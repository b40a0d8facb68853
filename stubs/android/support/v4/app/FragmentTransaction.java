// Stand-in for the support library's FragmentTransaction (pre-AndroidX, not on the class path): only what
// Glide 3.8.0's RequestManagerRetriever references.
package android.support.v4.app;

public abstract class FragmentTransaction {

    public abstract FragmentTransaction add(Fragment fragment, String tag);

    public abstract int commitAllowingStateLoss();
}
