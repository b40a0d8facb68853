// Stand-in for Firebase Realtime Database's DatabaseReference (the library is not served): only what the app calls.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A location in the database; reads through {@link Query}, writes into the shared in-memory tree. */
public class DatabaseReference extends Query {

  public interface CompletionListener {

    void onComplete(DatabaseError error, DatabaseReference reference);
  }

  DatabaseReference(Repo repo, List<String> path) {
    super(repo, path);
  }

  /** The location at this relative path ('/'-separated). */
  public DatabaseReference child(String pathString) {
    final List<String> childPath = new ArrayList<>(path);
    childPath.addAll(Values.split(pathString));
    return new DatabaseReference(repo, Collections.unmodifiableList(childPath));
  }

  /** A new child location with a unique key that sorts after the keys pushed before it. */
  public DatabaseReference push() {
    return child(repo.pushKey());
  }

  /** Replaces the data here (null removes it). ServerValue.TIMESTAMP becomes the current time in ms. */
  public Task<Void> setValue(Object value) {
    repo.write(Collections.singletonMap(path, Values.toNode(value)));
    // The write is already in the tree and the task is already complete when this returns. The
    // library completes the task only once the server confirms the write.
    return Tasks.forResult(null);
  }

  /** Sets each relative path ('/'-separated, e.g. "a/b/c") to its value, all in one change. */
  public Task<Void> updateChildren(Map<String, Object> update) {
    final Map<List<String>, Object> writes = new LinkedHashMap<>();
    for (Map.Entry<String, Object> entry : update.entrySet()) {
      final List<String> childPath = new ArrayList<>(path);
      childPath.addAll(Values.split(entry.getKey()));
      writes.put(childPath, Values.toNode(entry.getValue()));
    }
    repo.write(writes);
    return Tasks.forResult(null);
  }

  public Task<Void> removeValue() {
    return setValue(null);
  }

  public void removeValue(CompletionListener listener) {
    removeValue();
    // The listener always gets a null error here, because this write cannot fail.
    new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(null, this));
  }

  /** The last key of the path; null at the root. */
  public String getKey() {
    return path.isEmpty() ? null : path.get(path.size() - 1);
  }

  /** The location above; null at the root. */
  public DatabaseReference getParent() {
    return path.isEmpty() ? null : new DatabaseReference(repo, path.subList(0, path.size() - 1));
  }

  public DatabaseReference getRoot() {
    return new DatabaseReference(repo, Collections.emptyList());
  }

  @Override
  DatabaseReference ref() {
    return this;
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof DatabaseReference && ((DatabaseReference) other).repo == repo && ((DatabaseReference) other).path.equals(path);
  }

  @Override
  public int hashCode() {
    return path.hashCode();
  }
}
