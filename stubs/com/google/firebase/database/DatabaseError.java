// Stand-in for Firebase Realtime Database's DatabaseError (the library is not served): only what the app calls.
package com.google.firebase.database;

/** Given to onCancelled; the in-memory database has no permission rules, so it never cancels a listener. */
public class DatabaseError {

  private final String message;

  DatabaseError(String message) {
    this.message = message;
  }

  public DatabaseException toException() {
    return new DatabaseException("Firebase Database error: " + message);
  }
}
