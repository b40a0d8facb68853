// Stand-in for Firebase Realtime Database's ChildEventListener (the library is not served): only what the app calls.
package com.google.firebase.database;

/** previousChildName is the key of the child before this one in query order (null for the first). */
public interface ChildEventListener {

  void onChildAdded(DataSnapshot snapshot, String previousChildName);

  void onChildChanged(DataSnapshot snapshot, String previousChildName);

  void onChildRemoved(DataSnapshot snapshot);

  void onChildMoved(DataSnapshot snapshot, String previousChildName);

  void onCancelled(DatabaseError error);
}
