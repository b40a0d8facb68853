// Stand-in for Answers' CustomEvent (the library is not served; analytics only).
package com.crashlytics.android.answers;

/**
 * The event name is ignored here.
 */
public class CustomEvent extends AnswersEvent<CustomEvent> {

    public CustomEvent(String eventName) {
    }
}
