// Stand-in for Answers' LoginEvent (the library is not served; analytics only): the values are dropped.
package com.crashlytics.android.answers;

/**
 * putMethod and putSuccess ignore their values here, unlike Answers.
 */
public class LoginEvent extends AnswersEvent<LoginEvent> {

    public LoginEvent putMethod(String method) {
        return this;
    }

    public LoginEvent putSuccess(boolean success) {
        return this;
    }
}
