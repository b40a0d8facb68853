// Stand-in for Firebase Realtime Database's DataSnapshot (the library is not served): only what the app calls.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** The data at a location (or a query's matching children, in query order) when an event fired. */
public class DataSnapshot {

  private final DatabaseReference reference;

  private final Object node;

  DataSnapshot(DatabaseReference reference, Object node) {
    this.reference = reference;
    this.node = node;
  }

  /** The data as String, Boolean, Long, Double, HashMap (String keys) or ArrayList; null when absent. */
  public Object getValue() {
    return Values.toPlain(node);
  }

  /** The data converted to the class: public fields and getters/setters, honouring @Exclude and @PropertyName. */
  public <T> T getValue(Class<T> valueType) {
    return Values.convert(node, valueType);
  }

  /**
   * The children, walked once: every iterator() of the returned iterable shares one position, as the app's
   * {@code while (children.iterator().hasNext()) children.iterator().next()} loops need.
   */
  public Iterable<DataSnapshot> getChildren() {
    final List<DataSnapshot> children = new ArrayList<>();
    for (Map.Entry<String, Object> child : Values.children(node).entrySet()) {
      children.add(new DataSnapshot(reference.child(child.getKey()), child.getValue()));
    }
    // A second for-each over the same result finds no children here, because all iterators share
    // one position. The library starts a new walk for each iterator.
    final Iterator<DataSnapshot> iterator = children.iterator();
    return () -> iterator;
  }

  public long getChildrenCount() {
    return Values.children(node).size();
  }

  public boolean exists() {
    return node != null;
  }

  public String getKey() {
    return reference.getKey();
  }

  public DataSnapshot child(String path) {
    return new DataSnapshot(reference.child(path), Values.child(node, Values.split(path)));
  }

  public boolean hasChild(String path) {
    return Values.child(node, Values.split(path)) != null;
  }

  public DatabaseReference getRef() {
    return reference;
  }
}
