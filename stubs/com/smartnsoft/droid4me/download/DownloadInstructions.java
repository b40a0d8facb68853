// Stand-in for droid4me's DownloadInstructions (the library is not served): the hooks BitmapDownloader runs for each image.
package com.smartnsoft.droid4me.download;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

public final class DownloadInstructions
{

  /**
   * A decoded bitmap, as kept in the downloader memory cache.
   */
  public static final class BitmapableBitmap
  {

    private final Bitmap bitmap;

    public BitmapableBitmap(Bitmap bitmap)
    {
      this.bitmap = bitmap;
    }

    public Bitmap getBitmap()
    {
      return bitmap;
    }

    public int getSizeInBytes()
    {
      return bitmap == null ? 0 : bitmap.getByteCount();
    }

  }

  /**
   * What {@link BitmapDownloader#get(View, String, Object, android.os.Handler, Instructions)} does at each step. The
   * {@code imageUid} is the identifier given to the downloader, the {@code imageUrl} the one computed from it.
   */
  public interface Instructions
  {

    /**
     * @return the URL to download the image from
     */
    String computeUrl(String imageUid, Object imageSpecs);

    /**
     * Called on the UI thread when the image is not in memory.
     *
     * @return a bitmap to show while loading, or {@code null}
     */
    Bitmap hasTemporaryBitmap(View boundViewToBeFilled, String imageUrl, Object imageSpecs);

    void onBindTemporaryBitmap(View boundViewToBeFilled, Bitmap temporaryResourceBitmap, String imageUrl, Object imageSpecs);

    /**
     * Called on a worker thread before any download.
     *
     * @return the image stream if it is available locally, or {@code null} to have it downloaded
     */
    InputStream getInputStream(String imageUrl, Object imageSpecs, String imageUid, BasisDownloadInstructions.InputStreamDownloadInstructor urlDownloadInstructor)
        throws IOException;

    /**
     * Called on a worker thread once the image has been downloaded.
     *
     * @return the stream to decode the image from
     */
    InputStream onInputStreamDownloaded(String sourceUrl, Object imageSpecs, String imageUid, InputStream inputStream);

    /**
     * Called on a worker thread.
     *
     * @return the decoded image, or {@code null} when the stream holds none
     */
    BitmapableBitmap convert(InputStream inputStream, String imageUid, Object imageSpecs);

    /**
     * Called on the UI thread.
     *
     * @return {@code true} when the bitmap has been bound to the view
     */
    boolean onBindBitmap(boolean isFinalResourceFromCache, View boundViewToBeFilled, Bitmap finalResourceBitmap, String imageUrl, Object imageSpecs);

  }

  /**
   * Instructions for {@link ImageView}s: no temporary image, download from the URL equal to the identifier, decode
   * (down-sampled to the {@link DownloadSpecs.SizedImageSpecs} size if any) and set the bitmap on the view.
   */
  public static abstract class AbstractInstructions
      implements Instructions
  {

    @Override
    public String computeUrl(String imageUid, Object imageSpecs)
    {
      return imageUid;
    }

    @Override
    public Bitmap hasTemporaryBitmap(View boundViewToBeFilled, String imageUrl, Object imageSpecs)
    {
      return null;
    }

    @Override
    public void onBindTemporaryBitmap(View boundViewToBeFilled, Bitmap temporaryResourceBitmap, String imageUrl, Object imageSpecs)
    {
      if (boundViewToBeFilled instanceof ImageView)
      {
        ((ImageView) boundViewToBeFilled).setImageBitmap(temporaryResourceBitmap);
      }
    }

    @Override
    public InputStream getInputStream(String imageUrl, Object imageSpecs, String imageUid, BasisDownloadInstructions.InputStreamDownloadInstructor urlDownloadInstructor)
        throws IOException
    {
      return null;
    }

    @Override
    public InputStream onInputStreamDownloaded(String sourceUrl, Object imageSpecs, String imageUid, InputStream inputStream)
    {
      return inputStream;
    }

    @Override
    public BitmapableBitmap convert(InputStream inputStream, String imageUid, Object imageSpecs)
    {
      final byte[] bytes;
      try
      {
        bytes = readBytes(inputStream);
      }
      catch (IOException exception)
      {
        return null;
      }
      final BitmapFactory.Options options = new BitmapFactory.Options();
      if (imageSpecs instanceof DownloadSpecs.SizedImageSpecs)
      {
        final DownloadSpecs.SizedImageSpecs sizedImageSpecs = (DownloadSpecs.SizedImageSpecs) imageSpecs;
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        int sampleSize = 1;
        while (sizedImageSpecs.width > 0 && sizedImageSpecs.height > 0 && options.outWidth / (sampleSize * 2) >= sizedImageSpecs.width
            && options.outHeight / (sampleSize * 2) >= sizedImageSpecs.height)
        {
          sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
      }
      final Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
      return bitmap == null ? null : new BitmapableBitmap(bitmap);
    }

    @Override
    public boolean onBindBitmap(boolean isFinalResourceFromCache, View boundViewToBeFilled, Bitmap finalResourceBitmap, String imageUrl, Object imageSpecs)
    {
      if (boundViewToBeFilled instanceof ImageView)
      {
        ((ImageView) boundViewToBeFilled).setImageBitmap(finalResourceBitmap);
        return true;
      }
      return false;
    }

  }

  static byte[] readBytes(InputStream inputStream)
      throws IOException
  {
    try
    {
      final ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      final byte[] buffer = new byte[8192];
      int count;
      while ((count = inputStream.read(buffer)) != -1)
      {
        outputStream.write(buffer, 0, count);
      }
      return outputStream.toByteArray();
    }
    finally
    {
      inputStream.close();
    }
  }

  private DownloadInstructions()
  {
  }

}
