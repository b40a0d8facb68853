// Stand-in for droid4me's BasisDownloadInstructions (the library is not served): the instructor handed to the instructions.
package com.smartnsoft.droid4me.download;

import java.io.IOException;
import java.io.InputStream;

public final class BasisDownloadInstructions
{

  /**
   * Handed to {@link DownloadInstructions.Instructions#getInputStream}: it gives access to the downloader's own network
   * download, which is what the downloader uses when the instructions return no stream.
   */
  public interface InputStreamDownloadInstructor
  {

    InputStream downloadInputStream(String url)
        throws IOException;

  }

  private BasisDownloadInstructions()
  {
  }

}
