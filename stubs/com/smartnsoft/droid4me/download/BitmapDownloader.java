// Stand-in for droid4me's BitmapDownloader (the library is not served): loads images into views through worker
// threads and a memory cache bounded by water marks.
package com.smartnsoft.droid4me.download;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

public final class BitmapDownloader
{

  private static final String TAG = "BitmapDownloader";

  public static boolean IS_DEBUG_TRACE = false;

  public static boolean IS_DUMP_TRACE = false;

  public static int INSTANCES_COUNT = 1;

  /**
   * Per instance: when the memory cache exceeds the high mark, the least recently used bitmaps are dropped until it is
   * below the low mark.
   */
  public static long[] HIGH_LEVEL_MEMORY_WATER_MARK_IN_BYTES = new long[] { 3 * 1024 * 1024 };

  public static long[] LOW_LEVEL_MEMORY_WATER_MARK_IN_BYTES = new long[] { 1024 * 1024 };

  private static int preThreadPoolSize = 3;

  private static int downloadThreadPoolSize = 3;

  private static ExecutorService preThreadPool;

  private static ExecutorService downloadThreadPool;

  private static BitmapDownloader[] instances;

  /**
   * Sets the number of threads that look for local streams; to be called before the first download.
   */
  public static synchronized void setPreThreadPoolSize(int size)
  {
    preThreadPoolSize = size;
    preThreadPool = null;
  }

  /**
   * Sets the number of threads that download from the network; to be called before the first download.
   */
  public static synchronized void setDownloadThreadPoolSize(int size)
  {
    downloadThreadPoolSize = size;
    downloadThreadPool = null;
  }

  public static synchronized BitmapDownloader getInstance(int position)
  {
    if (instances == null || instances.length != INSTANCES_COUNT)
    {
      instances = new BitmapDownloader[INSTANCES_COUNT];
    }
    if (instances[position] == null)
    {
      instances[position] = new BitmapDownloader(position, HIGH_LEVEL_MEMORY_WATER_MARK_IN_BYTES[position], LOW_LEVEL_MEMORY_WATER_MARK_IN_BYTES[position]);
    }
    return instances[position];
  }

  /**
   * Empties the memory cache of every instance.
   */
  public static synchronized void clearAll()
  {
    if (instances != null)
    {
      for (BitmapDownloader instance : instances)
      {
        if (instance != null)
        {
          instance.clear();
        }
      }
    }
  }

  private static synchronized ExecutorService getPreThreadPool()
  {
    if (preThreadPool == null)
    {
      preThreadPool = Executors.newFixedThreadPool(preThreadPoolSize);
    }
    return preThreadPool;
  }

  private static synchronized ExecutorService getDownloadThreadPool()
  {
    if (downloadThreadPool == null)
    {
      downloadThreadPool = Executors.newFixedThreadPool(downloadThreadPoolSize);
    }
    return downloadThreadPool;
  }

  private final int index;

  private final long highWaterMarkInBytes;

  private final long lowWaterMarkInBytes;

  /**
   * The memory cache, in access order.
   */
  private final LinkedHashMap<String, DownloadInstructions.BitmapableBitmap> cache = new LinkedHashMap<>(16, 0.75f, true);

  private long cacheSizeInBytes;

  /**
   * The image identifier each view waits for: only the latest request made for a view is bound to it.
   */
  private final Map<View, String> viewUids = new WeakHashMap<>();

  private volatile boolean isConnected = true;

  private final BasisDownloadInstructions.InputStreamDownloadInstructor instructor = new BasisDownloadInstructions.InputStreamDownloadInstructor()
  {
    @Override
    public InputStream downloadInputStream(String url)
        throws IOException
    {
      final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
      connection.setConnectTimeout(10000);
      connection.setReadTimeout(20000);
      final int statusCode = connection.getResponseCode();
      if (statusCode >= 400)
      {
        connection.disconnect();
        throw new IOException("Downloading '" + url + "' failed with status " + statusCode);
      }
      return connection.getInputStream();
    }
  };

  private BitmapDownloader(int index, long highWaterMarkInBytes, long lowWaterMarkInBytes)
  {
    this.index = index;
    this.highWaterMarkInBytes = highWaterMarkInBytes;
    this.lowWaterMarkInBytes = lowWaterMarkInBytes;
  }

  public boolean isConnected()
  {
    return isConnected;
  }

  /**
   * While not connected, images that are not available locally are not downloaded.
   */
  public void setConnected(boolean isConnected)
  {
    this.isConnected = isConnected;
  }

  /**
   * Loads the image into the view: from memory at once if it is there, else a temporary bitmap is bound while worker
   * threads get the stream (locally through the instructions, or by download), decode it and bind it on the handler
   * thread, provided no later request has been made for the same view. To be called on the UI thread.
   *
   * @param handler the handler to bind on; {@code null} means the main thread
   */
  public void get(final View view, final String imageUid, final Object imageSpecs, Handler handler, final DownloadInstructions.Instructions instructions)
  {
    synchronized (viewUids)
    {
      viewUids.put(view, imageUid);
    }
    if (imageUid == null)
    {
      bindTemporaryBitmap(view, null, imageSpecs, instructions);
      return;
    }
    final DownloadInstructions.BitmapableBitmap cached;
    synchronized (cache)
    {
      cached = cache.get(imageUid);
    }
    if (cached != null)
    {
      if (IS_DEBUG_TRACE == true)
      {
        Log.d(TAG, "Instance " + index + ": '" + imageUid + "' bound from memory");
      }
      instructions.onBindBitmap(true, view, cached.getBitmap(), imageUid, imageSpecs);
      return;
    }
    bindTemporaryBitmap(view, imageUid, imageSpecs, instructions);
    final Handler bindingHandler = handler != null ? handler : new Handler(Looper.getMainLooper());
    getPreThreadPool().execute(new Runnable()
    {
      @Override
      public void run()
      {
        final String url = instructions.computeUrl(imageUid, imageSpecs);
        final InputStream localInputStream;
        try
        {
          localInputStream = instructions.getInputStream(url, imageSpecs, imageUid, instructor);
        }
        catch (IOException | RuntimeException exception)
        {
          Log.w(TAG, "Cannot get the local stream of '" + imageUid + "'", exception);
          return;
        }
        if (localInputStream != null)
        {
          decodeAndBind(true, view, imageUid, imageSpecs, localInputStream, bindingHandler, instructions);
          return;
        }
        if (isConnected == false || url == null)
        {
          return;
        }
        getDownloadThreadPool().execute(new Runnable()
        {
          @Override
          public void run()
          {
            final InputStream inputStream;
            try
            {
              inputStream = instructions.onInputStreamDownloaded(url, imageSpecs, imageUid, instructor.downloadInputStream(url));
            }
            catch (IOException | RuntimeException exception)
            {
              Log.w(TAG, "Cannot download '" + url + "'", exception);
              return;
            }
            if (inputStream != null)
            {
              decodeAndBind(false, view, imageUid, imageSpecs, inputStream, bindingHandler, instructions);
            }
          }
        });
      }
    });
  }

  /**
   * Empties the memory cache.
   */
  public void clear()
  {
    synchronized (cache)
    {
      cache.clear();
      cacheSizeInBytes = 0;
    }
  }

  private void bindTemporaryBitmap(View view, String imageUid, Object imageSpecs, DownloadInstructions.Instructions instructions)
  {
    final Bitmap temporaryBitmap = instructions.hasTemporaryBitmap(view, imageUid, imageSpecs);
    if (temporaryBitmap != null)
    {
      instructions.onBindTemporaryBitmap(view, temporaryBitmap, imageUid, imageSpecs);
    }
  }

  private void decodeAndBind(final boolean isFromCache, final View view, final String imageUid, final Object imageSpecs, InputStream inputStream,
      Handler handler, final DownloadInstructions.Instructions instructions)
  {
    final DownloadInstructions.BitmapableBitmap bitmapable;
    try
    {
      bitmapable = instructions.convert(inputStream, imageUid, imageSpecs);
    }
    catch (RuntimeException exception)
    {
      Log.w(TAG, "Cannot decode '" + imageUid + "'", exception);
      return;
    }
    if (bitmapable == null || bitmapable.getBitmap() == null)
    {
      return;
    }
    remember(imageUid, bitmapable);
    handler.post(new Runnable()
    {
      @Override
      public void run()
      {
        final String awaitedUid;
        synchronized (viewUids)
        {
          awaitedUid = viewUids.get(view);
        }
        if (imageUid.equals(awaitedUid) == true)
        {
          instructions.onBindBitmap(isFromCache, view, bitmapable.getBitmap(), imageUid, imageSpecs);
        }
      }
    });
  }

  private void remember(String imageUid, DownloadInstructions.BitmapableBitmap bitmapable)
  {
    synchronized (cache)
    {
      final DownloadInstructions.BitmapableBitmap previous = cache.put(imageUid, bitmapable);
      cacheSizeInBytes += bitmapable.getSizeInBytes() - (previous == null ? 0 : previous.getSizeInBytes());
      if (cacheSizeInBytes > highWaterMarkInBytes)
      {
        final Iterator<Map.Entry<String, DownloadInstructions.BitmapableBitmap>> iterator = cache.entrySet().iterator();
        while (cacheSizeInBytes > lowWaterMarkInBytes && iterator.hasNext())
        {
          final Map.Entry<String, DownloadInstructions.BitmapableBitmap> eldest = iterator.next();
          if (eldest.getKey().equals(imageUid) == true)
          {
            continue;
          }
          cacheSizeInBytes -= eldest.getValue().getSizeInBytes();
          iterator.remove();
        }
      }
      if (IS_DUMP_TRACE == true)
      {
        Log.d(TAG, "Instance " + index + ": " + cache.size() + " bitmaps, " + cacheSizeInBytes + " bytes in memory");
      }
    }
  }

}
