// Stand-in for Answers' event base class (the library is not served; analytics only): attributes are dropped.
package com.crashlytics.android.answers;

/**
 * putCustomAttribute ignores its arguments here, unlike Answers.
 */
public abstract class AnswersEvent<T extends AnswersEvent<T>> {

    @SuppressWarnings("unchecked")
    public T putCustomAttribute(String key, String value) {
        return (T) this;
    }
}
