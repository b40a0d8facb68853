// Stand-in for droid4me's DownloadSpecs (the library is not served): the image specifications the app uses or subclasses.
package com.smartnsoft.droid4me.download;

public final class DownloadSpecs
{

  /**
   * Names a drawable resource to show while the image is loading; -1 means none.
   */
  public static class TemporaryImageSpecs
  {

    public final int imageResourceId;

    public TemporaryImageSpecs(int imageResourceId)
    {
      this.imageResourceId = imageResourceId;
    }

  }

  /**
   * Asks for an image of about this size: the default conversion down-samples larger images.
   */
  public static class SizedImageSpecs
  {

    public final int width;

    public final int height;

    public final int scaleType;

    public SizedImageSpecs(int width, int height, int scaleType)
    {
      this.width = width;
      this.height = height;
      this.scaleType = scaleType;
    }

  }

  private DownloadSpecs()
  {
  }

}
