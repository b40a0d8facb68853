// Stand-in for the Firebase Realtime Database client core (the library is not served): only what the app calls.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The process-wide database: one in-memory tree (see {@link Values}) and the listeners on it.
 * Writes may come from any thread. Listeners are called on the main looper: once with the current data
 * when added, then whenever the data they see changes.
 */
final class Repo {

  private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

  private volatile Object root;

  private final List<Registration> registrations = new CopyOnWriteArrayList<>();

  private final Random random = new Random();

  private long lastPushTime;

  private final int[] lastPushRandom = new int[12];

  /** Applies the writes (absolute path to node, null removes) in order, as one change. */
  synchronized void write(Map<List<String>, Object> writes) {
    Object tree = root;
    for (Map.Entry<List<String>, Object> write : writes.entrySet()) {
      tree = Values.with(tree, write.getKey(), 0, write.getValue());
    }
    root = tree;
    scheduleDispatch();
  }

  void register(Query query, ValueEventListener valueListener, ChildEventListener childListener, boolean single) {
    registrations.add(new Registration(query, valueListener, childListener, single));
    scheduleDispatch();
  }

  /** Removes the listener from every query at this location. */
  void unregister(List<String> path, Object listener) {
    for (Registration registration : registrations) {
      if (registration.listener() == listener && registration.query.path.equals(path)) {
        registration.active = false;
        registrations.remove(registration);
      }
    }
  }

  /** A key made of the time in ms (8 characters) and 12 random characters, so that keys sort by creation. */
  synchronized String pushKey() {
    long now = System.currentTimeMillis();
    final boolean sameTime = now == lastPushTime;
    lastPushTime = now;
    final char[] key = new char[20];
    for (int index = 7; index >= 0; index--) {
      key[index] = PUSH_CHARS.charAt((int) (now % 64));
      now /= 64;
    }
    if (sameTime) {
      // Same millisecond: the previous random part plus one keeps the order
      int index = 11;
      while (index >= 0 && lastPushRandom[index] == 63) {
        lastPushRandom[index--] = 0;
      }
      if (index >= 0) {
        lastPushRandom[index]++;
      }
    } else {
      for (int index = 0; index < 12; index++) {
        lastPushRandom[index] = random.nextInt(64);
      }
    }
    for (int index = 0; index < 12; index++) {
      key[8 + index] = PUSH_CHARS.charAt(lastPushRandom[index]);
    }
    return new String(key);
  }

  /** Each change posts its own dispatch; a dispatch finding nothing new for a listener calls nothing. */
  private void scheduleDispatch() {
    new Handler(Looper.getMainLooper()).post(this::dispatch);
  }

  private void dispatch() {
    // The dispatch reads the tree as it is when it runs. Several writes made before it runs
    // therefore reach a listener as one change, and the states in between are never delivered. The
    // library raises events for each write.
    final Object tree = root;
    for (Registration registration : registrations) {
      registration.deliver(tree);
    }
  }

  private final class Registration {

    final Query query;

    final ValueEventListener valueListener;

    final ChildEventListener childListener;

    final boolean single;

    volatile boolean active = true;

    boolean started;

    /** What the listener was last given. */
    Object last;

    Registration(Query query, ValueEventListener valueListener, ChildEventListener childListener, boolean single) {
      this.query = query;
      this.valueListener = valueListener;
      this.childListener = childListener;
      this.single = single;
    }

    Object listener() {
      return valueListener != null ? valueListener : childListener;
    }

    void deliver(Object tree) {
      if (!active) {
        return;
      }
      final Object view = query.view(tree);
      if (started && Objects.equals(view, last)) {
        return;
      }
      final Object before = last;
      started = true;
      last = view;
      final DatabaseReference reference = query.ref();
      if (valueListener != null) {
        if (single) {
          active = false;
          registrations.remove(this);
        }
        valueListener.onDataChange(new DataSnapshot(reference, view));
        return;
      }
      final Map<String, Object> previous = Values.children(before);
      final Map<String, Object> current = Values.children(view);
      for (Map.Entry<String, Object> child : previous.entrySet()) {
        if (active && !current.containsKey(child.getKey())) {
          childListener.onChildRemoved(new DataSnapshot(reference.child(child.getKey()), child.getValue()));
        }
      }
      final Map<String, String> previousSiblings = siblings(previous, current);
      final Map<String, String> currentSiblings = siblings(current, previous);
      String previousKey = null;
      for (Map.Entry<String, Object> child : current.entrySet()) {
        final String key = child.getKey();
        final DataSnapshot snapshot = new DataSnapshot(reference.child(key), child.getValue());
        if (!active) {
          return;
        }
        if (!previous.containsKey(key)) {
          childListener.onChildAdded(snapshot, previousKey);
        } else if (!Objects.equals(previous.get(key), child.getValue())) {
          childListener.onChildChanged(snapshot, previousKey);
          if (active && !Objects.equals(previousSiblings.get(key), currentSiblings.get(key))) {
            childListener.onChildMoved(snapshot, previousKey);
          }
        }
        previousKey = key;
      }
    }

    /** For each child also in the other map, the key of the one before it among those. */
    private Map<String, String> siblings(Map<String, Object> children, Map<String, Object> other) {
      final Map<String, String> siblings = new HashMap<>();
      String previousKey = null;
      for (String key : children.keySet()) {
        if (other.containsKey(key)) {
          siblings.put(key, previousKey);
          previousKey = key;
        }
      }
      return siblings;
    }
  }
}
