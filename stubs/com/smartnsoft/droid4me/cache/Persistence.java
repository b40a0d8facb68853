// Stand-in for droid4me's Persistence (the library is not served): only what the app calls, plus what Values relies on.
package com.smartnsoft.droid4me.cache;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import android.util.Log;

import com.smartnsoft.droid4me.bo.Business;

/**
 * A store of streams keyed by URI. There are {@link #INSTANCES_COUNT} numbered instances; each one is created on first
 * use, through the {@link #IMPLEMENTATION_FQN} class, with its directory taken from {@link #CACHE_DIRECTORY_PATHS}.
 */
public abstract class Persistence
{

  /**
   * Raised when a persistence instance cannot read or write its storage.
   */
  public static class PersistenceException
      extends RuntimeException
  {

    public PersistenceException(String message, Throwable cause)
    {
      super(message, cause);
    }

  }

  private static final String TAG = "Persistence";

  /**
   * The directory of each instance, indexed like the instances; must be set before the first use.
   */
  public static String[] CACHE_DIRECTORY_PATHS;

  public static int INSTANCES_COUNT = 1;

  /**
   * The fully qualified name of the implementation; it needs a public {@code (String storageDirectoryPath, int instanceIndex)} constructor.
   */
  public static String IMPLEMENTATION_FQN = DbPersistence.class.getName();

  private static Persistence[] instances;

  public static synchronized Persistence getInstance(int position)
  {
    if (instances == null || instances.length != INSTANCES_COUNT)
    {
      instances = new Persistence[INSTANCES_COUNT];
    }
    if (position < 0 || position >= INSTANCES_COUNT)
    {
      throw new IllegalArgumentException("No persistence instance with index " + position + " (INSTANCES_COUNT=" + INSTANCES_COUNT + ")");
    }
    if (instances[position] == null)
    {
      if (CACHE_DIRECTORY_PATHS == null || CACHE_DIRECTORY_PATHS.length <= position)
      {
        throw new IllegalStateException("Persistence.CACHE_DIRECTORY_PATHS has no directory for the instance " + position);
      }
      try
      {
        instances[position] = (Persistence) Class.forName(IMPLEMENTATION_FQN).getConstructor(String.class, int.class)
            .newInstance(CACHE_DIRECTORY_PATHS[position], position);
      }
      catch (Exception exception)
      {
        throw new IllegalStateException("Cannot create the persistence instance " + position + " from '" + IMPLEMENTATION_FQN + "'", exception);
      }
    }
    return instances[position];
  }

  /**
   * Empties every configured instance.
   */
  public static synchronized void clearAll()
  {
    for (int index = 0; index < INSTANCES_COUNT; index++)
    {
      try
      {
        getInstance(index).clear();
      }
      catch (RuntimeException exception)
      {
        Log.w(TAG, "Cannot clear the persistence instance " + index, exception);
      }
    }
  }

  protected final String storageDirectoryPath;

  protected final int instanceIndex;

  protected Persistence(String storageDirectoryPath, int instanceIndex)
  {
    this.storageDirectoryPath = storageDirectoryPath;
    this.instanceIndex = instanceIndex;
  }

  /**
   * @return the stored stream and its date, or {@code null} when nothing is stored under that URI
   */
  public final Business.InputAtom extractInputStream(String uri)
  {
    final Entry entry = readEntry(uri);
    return entry == null ? null : new Business.InputAtom(new Date(entry.lastUpdate), new ByteArrayInputStream(entry.bytes));
  }

  /**
   * Reads the whole stream of the atom and stores it under the URI.
   *
   * @return a fresh atom over the stored bytes, so that the caller can still read them
   */
  public final Business.InputAtom flushInputStream(String uri, Business.InputAtom inputAtom)
  {
    final byte[] bytes;
    try
    {
      bytes = readBytes(inputAtom.inputStream);
    }
    catch (IOException exception)
    {
      throw new PersistenceException("Cannot read the stream to store under the URI '" + uri + "'", exception);
    }
    final long now = System.currentTimeMillis();
    writeEntry(uri, now, bytes);
    return new Business.InputAtom(new Date(now), new ByteArrayInputStream(bytes));
  }

  public abstract void remove(String uri);

  public abstract void clear();

  protected abstract Entry readEntry(String uri);

  protected abstract void writeEntry(String uri, long lastUpdate, byte[] bytes);

  protected static final class Entry
  {

    public final long lastUpdate;

    public final byte[] bytes;

    public Entry(long lastUpdate, byte[] bytes)
    {
      this.lastUpdate = lastUpdate;
      this.bytes = bytes;
    }

  }

  static byte[] readBytes(InputStream inputStream)
      throws IOException
  {
    if (inputStream == null)
    {
      return new byte[0];
    }
    final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    final byte[] buffer = new byte[8192];
    int count;
    try
    {
      while ((count = inputStream.read(buffer)) != -1)
      {
        outputStream.write(buffer, 0, count);
      }
    }
    finally
    {
      inputStream.close();
    }
    return outputStream.toByteArray();
  }

}
