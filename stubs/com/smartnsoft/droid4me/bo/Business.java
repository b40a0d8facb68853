// Stand-in for droid4me's Business (the library is not served): only what the app calls.
package com.smartnsoft.droid4me.bo;

import java.io.InputStream;
import java.util.Date;

/**
 * Business-object helpers.
 */
public final class Business
{

  /**
   * A stream of data together with the time it was produced.
   */
  public static class InputAtom
  {

    public final Date timestamp;

    public final InputStream inputStream;

    public InputAtom(Date timestamp, InputStream inputStream)
    {
      this.timestamp = timestamp;
      this.inputStream = inputStream;
    }

  }

  private Business()
  {
  }

}
