// Stand-in for droid4me's LoggerFactory (the library is not served): only what the app calls.
package com.smartnsoft.droid4me.log;

import android.util.Log;

/**
 * Hands out {@link Logger loggers} that write through {@link android.util.Log}.
 */
public final class LoggerFactory
{

  /**
   * The minimum level that is written, as an {@link android.util.Log} priority; {@link com.smartnsoft.droid4me.app.SmartApplication} sets it from its
   * {@code getLogLevel()}.
   */
  public static int logLevel = Log.WARN;

  private LoggerFactory()
  {
  }

  public static Logger getInstance(String category)
  {
    return new Logger(category);
  }

  public static Logger getInstance(Class<?> theClass)
  {
    return new Logger(theClass.getSimpleName());
  }

}
