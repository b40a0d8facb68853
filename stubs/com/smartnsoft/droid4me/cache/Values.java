// Stand-in for droid4me's Values (the library is not served): CacheException, the Caching registry the app empties,
// and a keyed cache, in memory and optionally in a Persistence instance, for the web-service layer.
package com.smartnsoft.droid4me.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import com.smartnsoft.droid4me.bo.Business;

public final class Values
{

  /**
   * Raised when a cached value cannot be read from or written to its cache.
   */
  public static class CacheException
      extends Exception
  {

    public CacheException(String message)
    {
      super(message);
    }

    public CacheException(Throwable cause)
    {
      super(cause);
    }

    public CacheException(String message, Throwable cause)
    {
      super(message, cause);
    }

  }

  /**
   * Produces a fresh value when the cache cannot or must not answer, e.g. through a web-service call.
   */
  public interface Retriever<V, E extends Exception>
  {

    V retrieve()
        throws E;

  }

  /**
   * The registry of every {@link CachedMap}, so that their memory can be emptied at once.
   */
  public static final class Caching
  {

    private static final Set<CachedMap<?>> CACHES = Collections.newSetFromMap(new WeakHashMap<CachedMap<?>, Boolean>());

    private Caching()
    {
    }

    static void register(CachedMap<?> cache)
    {
      synchronized (CACHES)
      {
        CACHES.add(cache);
      }
    }

    /**
     * Empties the memory of every cache; persisted values are left to {@link Persistence#clearAll()}.
     */
    public static void emptyAll()
    {
      final List<CachedMap<?>> caches;
      synchronized (CACHES)
      {
        caches = new ArrayList<>(CACHES);
      }
      for (CachedMap<?> cache : caches)
      {
        cache.empty();
      }
    }

  }

  /**
   * Values kept by key in memory and, when built with a persistence instance index, also serialized into that
   * {@link Persistence} instance (the values must then be {@link Serializable}).
   */
  public static class CachedMap<V>
  {

    private final Map<String, V> memory = new HashMap<>();

    private final int persistenceInstance;

    public CachedMap()
    {
      this(-1);
    }

    public CachedMap(int persistenceInstance)
    {
      this.persistenceInstance = persistenceInstance;
      Caching.register(this);
    }

    /**
     * @param fromCache when {@code true}, a cached value is returned if there is one; otherwise the retriever is always
     *                  called and its value cached
     */
    public <E extends Exception> V get(String key, boolean fromCache, Retriever<? extends V, E> retriever)
        throws E, CacheException
    {
      if (fromCache == true)
      {
        final V cached = getCached(key);
        if (cached != null)
        {
          return cached;
        }
      }
      final V value = retriever.retrieve();
      put(key, value);
      return value;
    }

    /**
     * @return the value from memory, else from the persistence instance, or {@code null} when none is cached
     */
    @SuppressWarnings("unchecked")
    public V getCached(String key)
        throws CacheException
    {
      synchronized (memory)
      {
        if (memory.containsKey(key))
        {
          return memory.get(key);
        }
      }
      if (persistenceInstance < 0)
      {
        return null;
      }
      final V value;
      try
      {
        final Business.InputAtom atom = Persistence.getInstance(persistenceInstance).extractInputStream(key);
        if (atom == null)
        {
          return null;
        }
        try (ObjectInputStream inputStream = new ObjectInputStream(atom.inputStream))
        {
          value = (V) inputStream.readObject();
        }
      }
      catch (IOException | ClassNotFoundException | RuntimeException exception)
      {
        throw new CacheException("Cannot read the cached value '" + key + "'", exception);
      }
      synchronized (memory)
      {
        memory.put(key, value);
      }
      return value;
    }

    /**
     * Caches the value; a {@code null} value removes the key.
     */
    public void put(String key, V value)
        throws CacheException
    {
      if (value == null)
      {
        remove(key);
        return;
      }
      synchronized (memory)
      {
        memory.put(key, value);
      }
      if (persistenceInstance < 0)
      {
        return;
      }
      try
      {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream outputStream = new ObjectOutputStream(bytes))
        {
          outputStream.writeObject(value);
        }
        Persistence.getInstance(persistenceInstance).flushInputStream(key, new Business.InputAtom(new Date(), new ByteArrayInputStream(bytes.toByteArray())));
      }
      catch (IOException | RuntimeException exception)
      {
        throw new CacheException("Cannot cache the value '" + key + "'", exception);
      }
    }

    public void remove(String key)
        throws CacheException
    {
      synchronized (memory)
      {
        memory.remove(key);
      }
      if (persistenceInstance >= 0)
      {
        try
        {
          Persistence.getInstance(persistenceInstance).remove(key);
        }
        catch (RuntimeException exception)
        {
          throw new CacheException("Cannot remove the cached value '" + key + "'", exception);
        }
      }
    }

    /**
     * Forgets the values held in memory; persisted ones stay.
     */
    public void empty()
    {
      synchronized (memory)
      {
        memory.clear();
      }
    }

  }

  private Values()
  {
  }

}
