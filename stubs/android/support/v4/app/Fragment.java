// Stand-in for the support library's Fragment (pre-AndroidX, not on the class path): only what Glide 3.8.0
// references (Glide.with(Fragment), RequestManagerRetriever and its SupportRequestManagerFragment subclass).
// Nothing in the app hosts these fragments; a host would call onAttach and the lifecycle methods.
package android.support.v4.app;

import android.app.Activity;

public class Fragment {

    private FragmentActivity activity;

    public Fragment() {
    }

    public final FragmentActivity getActivity() {
        return activity;
    }

    /** Without a host there is no nesting, so there is never a parent. */
    public final Fragment getParentFragment() {
        return null;
    }

    public final FragmentManager getChildFragmentManager() {
        // Always throws here, unlike the support library, which returns a child FragmentManager.
        throw new IllegalStateException("Fragment " + this + " has no host to manage child fragments");
    }

    public void onAttach(Activity activity) {
        this.activity = activity instanceof FragmentActivity ? (FragmentActivity) activity : null;
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
    }

    public void onDetach() {
        activity = null;
    }
}
