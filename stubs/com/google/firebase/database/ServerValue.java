// Stand-in for Firebase Realtime Database's ServerValue (the library is not served): only what the app calls.
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class ServerValue {

  /** Written as a value, it is replaced by the current time in ms. */
  public static final Map<String, String> TIMESTAMP = Collections.singletonMap(".sv", "timestamp");

  private ServerValue() {
  }
}
