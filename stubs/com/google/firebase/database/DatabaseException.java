// Stand-in for Firebase Realtime Database's DatabaseException (the library is not served): only what the app calls.
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {

  public DatabaseException(String message) {
    super(message);
  }

  public DatabaseException(String message, Throwable cause) {
    super(message, cause);
  }
}
