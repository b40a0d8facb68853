// Stand-in for the support library's FragmentActivity (pre-AndroidX, not on the class path). Glide 3.8.0
// names it in Glide.with(...) and RequestManagerRetriever; only what Glide references. The app's activities
// extend the AndroidX FragmentActivity instead, so Glide treats them as plain Activities.
package android.support.v4.app;

import android.app.Activity;

public abstract class FragmentActivity extends Activity {

    /**
     * Abstract here; the support library implements it.
     */
    public abstract FragmentManager getSupportFragmentManager();
}
