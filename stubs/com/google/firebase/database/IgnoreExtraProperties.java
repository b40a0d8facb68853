// Stand-in for Firebase Realtime Database's @IgnoreExtraProperties (the library is not served): only what the app calls.
package com.google.firebase.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Keys without a matching property are skipped on read (the stand-in skips them for every class). */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IgnoreExtraProperties {
}
