// Stand-in for droid4me's Logger (the library is not served): only what the app calls.
package com.smartnsoft.droid4me.log;

import android.util.Log;

/**
 * A logger over {@link android.util.Log}, filtered by {@link LoggerFactory#logLevel}.
 */
public final class Logger
{

  private final String tag;

  Logger(String tag)
  {
    this.tag = tag;
  }

  public boolean isDebugEnabled()
  {
    return LoggerFactory.logLevel <= Log.DEBUG;
  }

  public boolean isInfoEnabled()
  {
    return LoggerFactory.logLevel <= Log.INFO;
  }

  public boolean isWarnEnabled()
  {
    return LoggerFactory.logLevel <= Log.WARN;
  }

  public boolean isErrorEnabled()
  {
    return LoggerFactory.logLevel <= Log.ERROR;
  }

  public void debug(String message)
  {
    if (isDebugEnabled())
    {
      Log.d(tag, String.valueOf(message));
    }
  }

  public void info(String message)
  {
    if (isInfoEnabled())
    {
      Log.i(tag, String.valueOf(message));
    }
  }

  public void warn(String message)
  {
    if (isWarnEnabled())
    {
      Log.w(tag, String.valueOf(message));
    }
  }

  public void warn(String message, Throwable throwable)
  {
    if (isWarnEnabled())
    {
      Log.w(tag, String.valueOf(message), throwable);
    }
  }

  public void error(String message)
  {
    if (isErrorEnabled())
    {
      Log.e(tag, String.valueOf(message));
    }
  }

  public void error(String message, Throwable throwable)
  {
    if (isErrorEnabled())
    {
      Log.e(tag, String.valueOf(message), throwable);
    }
  }

}
