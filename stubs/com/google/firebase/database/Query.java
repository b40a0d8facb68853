// Stand-in for Firebase Realtime Database's Query (the library is not served): only what the app calls.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A location plus an optional order (by key or by a child's value), range and limit. Listeners added to
 * a query see only the matching children, in query order.
 */
public class Query {

  final Repo repo;

  final List<String> path;

  private boolean ordered;

  /** The child whose value orders the children; null orders them by key. */
  private List<String> orderChild;

  private boolean hasStart;

  private Object start;

  private boolean hasEnd;

  private Object end;

  private int limitToLast;

  Query(Repo repo, List<String> path) {
    this.repo = repo;
    this.path = path;
  }

  public Query orderByChild(String path) {
    final Query query = copy();
    query.ordered = true;
    query.orderChild = Values.split(path);
    return query;
  }

  public Query orderByKey() {
    final Query query = copy();
    query.ordered = true;
    query.orderChild = null;
    return query;
  }

  public Query startAt(String value) {
    final Query query = copy();
    query.hasStart = true;
    query.start = value;
    return query;
  }

  public Query endAt(String value) {
    final Query query = copy();
    query.hasEnd = true;
    query.end = value;
    return query;
  }

  public Query equalTo(String value) {
    return startAt(value).endAt(value);
  }

  public Query equalTo(double value) {
    final Query query = copy();
    query.hasStart = query.hasEnd = true;
    query.start = query.end = Values.toNode(value);
    return query;
  }

  public Query limitToLast(int limit) {
    if (limit <= 0) {
      throw new IllegalArgumentException("Limit must be a positive integer");
    }
    final Query query = copy();
    query.limitToLast = limit;
    return query;
  }

  public ValueEventListener addValueEventListener(ValueEventListener listener) {
    repo.register(this, listener, null, false);
    return listener;
  }

  public void addListenerForSingleValueEvent(ValueEventListener listener) {
    repo.register(this, listener, null, true);
  }

  public ChildEventListener addChildEventListener(ChildEventListener listener) {
    repo.register(this, null, listener, false);
    return listener;
  }

  public void removeEventListener(ValueEventListener listener) {
    repo.unregister(path, listener);
  }

  public void removeEventListener(ChildEventListener listener) {
    repo.unregister(path, listener);
  }

  /** Everything is in memory, so every location is always synced. */
  public void keepSynced(boolean keepSynced) {
  }

  DatabaseReference ref() {
    return new DatabaseReference(repo, path);
  }

  /** What listeners on this query see in the tree: the node itself, or its matching children in order. */
  Object view(Object tree) {
    final Object node = Values.child(tree, path);
    if (!ordered && !hasStart && !hasEnd && limitToLast == 0) {
      return node;
    }
    List<Map.Entry<String, Object>> children = new ArrayList<>();
    for (Map.Entry<String, Object> child : Values.children(node).entrySet()) {
      if ((!hasStart || compareToBound(child, start) >= 0) && (!hasEnd || compareToBound(child, end) <= 0)) {
        children.add(child);
      }
    }
    children.sort((a, b) -> {
      // Without orderByChild, children are sorted by key, even when the query has only a range or
      // a limit. The library orders them by priority in that case.
      final int order = orderChild == null ? 0 : Values.compareValues(Values.child(a.getValue(), orderChild), Values.child(b.getValue(), orderChild));
      return order != 0 ? order : Values.KEY_ORDER.compare(a.getKey(), b.getKey());
    });
    if (limitToLast > 0 && children.size() > limitToLast) {
      children = children.subList(children.size() - limitToLast, children.size());
    }
    if (children.isEmpty()) {
      return null;
    }
    final Map<String, Object> view = new LinkedHashMap<>();
    for (Map.Entry<String, Object> child : children) {
      view.put(child.getKey(), child.getValue());
    }
    return Collections.unmodifiableMap(view);
  }

  private int compareToBound(Map.Entry<String, Object> child, Object bound) {
    // A range on a query without orderByChild is compared with the keys here, not with priorities
    // as in the library.
    if (orderChild != null) {
      return Values.compareValues(Values.child(child.getValue(), orderChild), bound);
    }
    if (!(bound instanceof String)) {
      throw new IllegalArgumentException("Queries ordered by key take string bounds only");
    }
    return Values.KEY_ORDER.compare(child.getKey(), (String) bound);
  }

  private Query copy() {
    final Query query = new Query(repo, path);
    query.ordered = ordered;
    query.orderChild = orderChild;
    query.hasStart = hasStart;
    query.start = start;
    query.hasEnd = hasEnd;
    query.end = end;
    query.limitToLast = limitToLast;
    return query;
  }
}
