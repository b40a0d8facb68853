// Stand-in for the support library's FragmentManager (pre-AndroidX, not on the class path): only what
// Glide 3.8.0's RequestManagerRetriever references.
package android.support.v4.app;

public abstract class FragmentManager {

    public abstract Fragment findFragmentByTag(String tag);

    public abstract FragmentTransaction beginTransaction();
}
