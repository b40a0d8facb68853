// Stand-in for the Firebase Realtime Database value handling (the library is not served): only what the app calls.
package com.google.firebase.database;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.introspect.Annotated;
import com.fasterxml.jackson.databind.introspect.AnnotatedMember;
import com.fasterxml.jackson.databind.introspect.NopAnnotationIntrospector;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The data model of the in-memory tree and its conversions.
 * <p>
 * A node is null (absent), a Boolean, a Long, a Double, a String, an unmodifiable List (a written list
 * whose elements are all present) or an unmodifiable map sorted in key order. Nodes are never changed once
 * in the tree: writes copy the maps along their path, so a snapshot can share them safely.
 * Whole numbers are kept as Long and the others as Double, as the database returns them.
 * Objects are turned into maps and back by Jackson, which sees the Firebase annotations
 * (@Exclude, @PropertyName) and nothing else.
 */
final class Values {

  /** Keys that are 32-bit integers come first, in numeric order, then the others in string order. */
  static final Comparator<String> KEY_ORDER = (a, b) -> {
    final Integer ia = intKey(a), ib = intKey(b);
    if (ia != null && ib != null) {
      return Integer.compare(ia, ib);
    }
    if (ia != null || ib != null) {
      return ia != null ? -1 : 1;
    }
    return a.compareTo(b);
  };

  private static final ObjectMapper MAPPER = new ObjectMapper()
      .setAnnotationIntrospector(new FirebaseAnnotations())
      .setVisibility(PropertyAccessor.SETTER, JsonAutoDetect.Visibility.PUBLIC_ONLY)
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
      .configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false);

  private Values() {
  }

  /** Makes a node from what the app writes: numbers, strings, booleans, maps, lists, arrays, enums, objects. */
  static Object toNode(Object value) {
    // The timestamp placeholder takes this device's clock at conversion time, unlike the database,
    // which fills in its own server time.
    if (value == null || value instanceof String || value instanceof Boolean) {
      return value;
    }
    if (value instanceof Double || value instanceof Float) {
      final double number = ((Number) value).doubleValue();
      if (Double.isNaN(number) || Double.isInfinite(number)) {
        throw new DatabaseException("Invalid number: " + number);
      }
      return number == Math.rint(number) && Math.abs(number) < 9.2e18 ? (Object) (long) number : (Object) number;
    }
    if (value instanceof Number) {
      return ((Number) value).longValue();
    }
    if (value instanceof Character || value instanceof Enum) {
      return value.toString();
    }
    if (value instanceof Map) {
      final Map<?, ?> map = (Map<?, ?>) value;
      if (map.size() == 1 && "timestamp".equals(map.get(".sv"))) {
        return System.currentTimeMillis();
      }
      final TreeMap<String, Object> node = new TreeMap<>(KEY_ORDER);
      for (Map.Entry<?, ?> entry : map.entrySet()) {
        final Object child = toNode(entry.getValue());
        if (child != null) {
          node.put(checkKey(String.valueOf(entry.getKey())), child);
        }
      }
      return freeze(node);
    }
    if (value instanceof Collection || value.getClass().isArray()) {
      final List<Object> elements = new ArrayList<>();
      if (value instanceof Collection) {
        elements.addAll((Collection<?>) value);
      } else {
        for (int index = 0; index < Array.getLength(value); index++) {
          elements.add(Array.get(value, index));
        }
      }
      final TreeMap<String, Object> node = new TreeMap<>(KEY_ORDER);
      for (int index = 0; index < elements.size(); index++) {
        final Object child = toNode(elements.get(index));
        if (child != null) {
          node.put(String.valueOf(index), child);
        }
      }
      // A list with any null element is kept as a map keyed by index, and toPlain gives it back as
      // a map; the Realtime Database instead reads back as a list any node whose keys are all
      // integers with more than half of the indexes filled.
      return node.size() == elements.size() && !node.isEmpty() ? Collections.unmodifiableList(new ArrayList<>(node.values())) : freeze(node);
    }
    try {
      return toNode(MAPPER.convertValue(value, Map.class));
    } catch (IllegalArgumentException exception) {
      throw new DatabaseException("Failed to convert " + value.getClass().getName() + ": " + exception.getMessage(), exception);
    }
  }

  /** The node as the app reads it with getValue(): fresh HashMaps (in child order) and ArrayLists. */
  static Object toPlain(Object node) {
    if (node instanceof List) {
      final ArrayList<Object> list = new ArrayList<>();
      for (Object element : (List<?>) node) {
        list.add(toPlain(element));
      }
      return list;
    }
    if (node instanceof Map) {
      final LinkedHashMap<String, Object> map = new LinkedHashMap<>();
      for (Map.Entry<String, Object> entry : children(node).entrySet()) {
        map.put(entry.getKey(), toPlain(entry.getValue()));
      }
      return map;
    }
    return node;
  }

  /** The node converted to the given class (boxed value, String, Map, List or object with a no-argument constructor). */
  static <T> T convert(Object node, Class<T> type) {
    if (node == null) {
      return null;
    }
    try {
      return MAPPER.convertValue(toPlain(node), type);
    } catch (IllegalArgumentException exception) {
      throw new DatabaseException("Failed to convert a value to " + type.getName() + ": " + exception.getMessage(), exception);
    }
  }

  /** The children of a node in key order (a list's in index order); empty for a leaf or null. */
  @SuppressWarnings("unchecked")
  static Map<String, Object> children(Object node) {
    if (node instanceof Map) {
      return (Map<String, Object>) node;
    }
    final LinkedHashMap<String, Object> children = new LinkedHashMap<>();
    if (node instanceof List) {
      final List<?> list = (List<?>) node;
      for (int index = 0; index < list.size(); index++) {
        children.put(String.valueOf(index), list.get(index));
      }
    }
    return children;
  }

  static Object child(Object node, List<String> path) {
    for (String key : path) {
      node = children(node).get(key);
    }
    return node;
  }

  /** A copy of the node with the value at the path replaced (null removes it and the maps it leaves empty). */
  static Object with(Object node, List<String> path, int index, Object value) {
    if (index == path.size()) {
      return value;
    }
    final TreeMap<String, Object> copy = new TreeMap<>(KEY_ORDER);
    copy.putAll(children(node));
    final Object child = with(copy.get(path.get(index)), path, index + 1, value);
    if (child == null) {
      copy.remove(path.get(index));
    } else {
      copy.put(path.get(index), child);
    }
    if (node instanceof List && !copy.isEmpty() && Integer.valueOf(0).equals(intKey(copy.firstKey()))
        && Integer.valueOf(copy.size() - 1).equals(intKey(copy.lastKey()))) {
      // Still a list without gaps
      return Collections.unmodifiableList(new ArrayList<>(copy.values()));
    }
    return freeze(copy);
  }

  /**
   * Orders two values as the database does for orderByChild: absent, false, true, numbers, strings, then
   * maps and lists (all equal).
   */
  static int compareValues(Object a, Object b) {
    final int rankA = rank(a), rankB = rank(b);
    if (rankA != rankB) {
      return Integer.compare(rankA, rankB);
    }
    if (a instanceof Number) {
      if (a instanceof Long && b instanceof Long) {
        return Long.compare((Long) a, (Long) b);
      }
      return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
    }
    return a instanceof String ? ((String) a).compareTo((String) b) : 0;
  }

  /** Splits a path on '/', checking each key. */
  static List<String> split(String path) {
    final List<String> keys = new ArrayList<>();
    for (String key : path.split("/")) {
      if (!key.isEmpty()) {
        keys.add(checkKey(key));
      }
    }
    if (keys.isEmpty()) {
      throw new DatabaseException("Invalid path: '" + path + "'. Paths must be non-empty strings");
    }
    return keys;
  }

  private static String checkKey(String key) {
    // Keys are not held to the database's limit of 768 bytes.
    if (key.isEmpty() || key.matches(".*[.#$\\[\\]/\\x00-\\x1F\\x7F].*")) {
      throw new DatabaseException("Invalid key: '" + key + "'. Keys must be non-empty strings and can't contain '.', '#', '$', '[', ']', '/' or control characters");
    }
    return key;
  }

  private static Object freeze(TreeMap<String, Object> map) {
    return map.isEmpty() ? null : Collections.unmodifiableSortedMap(map);
  }

  private static int rank(Object value) {
    if (value == null) {
      return 0;
    }
    if (value instanceof Boolean) {
      return (Boolean) value ? 2 : 1;
    }
    if (value instanceof Number) {
      return 3;
    }
    return value instanceof String ? 4 : 5;
  }

  private static Integer intKey(String key) {
    if (!key.matches("-?(0|[1-9][0-9]{0,9})") || "-0".equals(key)) {
      return null;
    }
    final long number = Long.parseLong(key);
    return number >= Integer.MIN_VALUE && number <= Integer.MAX_VALUE ? (int) number : null;
  }

  /** Lets Jackson see @Exclude and @PropertyName on public fields, getters and setters. */
  private static final class FirebaseAnnotations extends NopAnnotationIntrospector {

    @Override
    public boolean hasIgnoreMarker(AnnotatedMember member) {
      return member.hasAnnotation(Exclude.class);
    }

    @Override
    public com.fasterxml.jackson.databind.PropertyName findNameForSerialization(Annotated annotated) {
      return name(annotated);
    }

    @Override
    public com.fasterxml.jackson.databind.PropertyName findNameForDeserialization(Annotated annotated) {
      return name(annotated);
    }

    private static com.fasterxml.jackson.databind.PropertyName name(Annotated annotated) {
      final PropertyName name = annotated.getAnnotation(PropertyName.class);
      return name == null ? null : com.fasterxml.jackson.databind.PropertyName.construct(name.value());
    }
  }
}
