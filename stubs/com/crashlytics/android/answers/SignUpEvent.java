// Stand-in for Answers' SignUpEvent (the library is not served; analytics only): the values are dropped.
package com.crashlytics.android.answers;

/**
 * putMethod and putSuccess ignore their values here, unlike Answers.
 */
public class SignUpEvent extends AnswersEvent<SignUpEvent> {

    public SignUpEvent putMethod(String method) {
        return this;
    }

    public SignUpEvent putSuccess(boolean success) {
        return this;
    }
}
