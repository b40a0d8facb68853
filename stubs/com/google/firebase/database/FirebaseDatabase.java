// Stand-in for Firebase Realtime Database's FirebaseDatabase (the library is not served): only what the app calls.
package com.google.firebase.database;

import java.util.Collections;

/** The process-wide database, kept in memory (see {@link Repo}). */
public class FirebaseDatabase {

  private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

  private final Repo repo = new Repo();

  private FirebaseDatabase() {
  }

  public static FirebaseDatabase getInstance() {
    return INSTANCE;
  }

  /** The root location. */
  public DatabaseReference getReference() {
    return new DatabaseReference(repo, Collections.emptyList());
  }

  /** The data lives in memory for the life of the process, so there is nothing to persist. */
  public void setPersistenceEnabled(boolean enabled) {
  }

  /** Nothing to disconnect from: writes keep applying locally and listeners keep firing, as offline. */
  public void goOffline() {
  }
}
