// Stand-in for Crashlytics Answers (the library is not served; analytics only): events are dropped.
package com.crashlytics.android.answers;

import io.fabric.sdk.android.Kit;

/**
 * Every logged event is dropped here, whereas Answers sends it to its analytics.
 */
public class Answers extends Kit {

    private static final Answers INSTANCE = new Answers();

    public static Answers getInstance() {
        return INSTANCE;
    }

    public void logCustom(CustomEvent event) {
    }

    public void logLogin(LoginEvent event) {
    }

    public void logSignUp(SignUpEvent event) {
    }
}
