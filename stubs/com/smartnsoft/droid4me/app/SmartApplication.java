// Stand-in for droid4me's SmartApplication (the library is not served): only what the app calls.
package com.smartnsoft.droid4me.app;

import android.app.Application;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.smartnsoft.droid4me.log.Logger;
import com.smartnsoft.droid4me.log.LoggerFactory;

/**
 * The application which sets up the framework: its {@link #onCreate()} hands the redirector, the interceptor, the exception handler and the
 * system service provider to the {@link ActivityController}, then runs {@link #onCreateCustom()}.
 */
public abstract class SmartApplication
    extends Application
{

  protected static final Logger log = LoggerFactory.getInstance(SmartApplication.class);

  private static boolean onCreatedDone;

  /**
   * The texts the exception handlers show.
   */
  public static final class I18N
  {

    public final CharSequence dialogBoxErrorTitle;

    public final CharSequence businessObjectAvailabilityProblemHint;

    public final CharSequence serviceProblemHint;

    public final CharSequence connectivityProblemHint;

    public final CharSequence connectivityProblemRetryHint;

    public final CharSequence otherProblemHint;

    public final String applicationName;

    public final CharSequence reportButtonLabel;

    public final String retrievingLogProgressMessage;

    public I18N(CharSequence dialogBoxErrorTitle, CharSequence businessObjectAvailabilityProblemHint, CharSequence serviceProblemHint,
        CharSequence connectivityProblemHint, CharSequence connectivityProblemRetryHint, CharSequence otherProblemHint, String applicationName,
        CharSequence reportButtonLabel, String retrievingLogProgressMessage)
    {
      this.dialogBoxErrorTitle = dialogBoxErrorTitle;
      this.businessObjectAvailabilityProblemHint = businessObjectAvailabilityProblemHint;
      this.serviceProblemHint = serviceProblemHint;
      this.connectivityProblemHint = connectivityProblemHint;
      this.connectivityProblemRetryHint = connectivityProblemRetryHint;
      this.otherProblemHint = otherProblemHint;
      this.applicationName = applicationName;
      this.reportButtonLabel = reportButtonLabel;
      this.retrievingLogProgressMessage = retrievingLogProgressMessage;
    }

  }

  /**
   * @return whether the {@link #onCreate()} method of the application has completed
   */
  public static boolean isOnCreatedDone()
  {
    return onCreatedDone;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    onCreatedDone = false;
    LoggerFactory.logLevel = getLogLevel();
    final ActivityController activityController = ActivityController.getInstance();
    activityController.registerExceptionHandler(getExceptionHandler());
    activityController.registerRedirector(getActivityRedirector());
    activityController.registerInterceptor(getInterceptor());
    activityController.registerSystemServiceProvider(getSystemServiceProvider());
    onSetupExceptionHandlers();
    onCreateCustom();
    onCreatedDone = true;
  }

  /**
   * Invoked at the end of {@link #onCreate()}, once the framework is set up.
   */
  protected void onCreateCustom()
  {
    if (log.isDebugEnabled())
    {
      log.debug("The application '" + getClass().getName() + "' is being created");
    }
  }

  /**
   * Logs the device, the Android version and the application version.
   */
  protected void logDeviceInformation()
  {
    if (log.isInfoEnabled())
    {
      log.info("Device '" + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + "', Android " + android.os.Build.VERSION.RELEASE + " (API " + android.os.Build.VERSION.SDK_INT + "), application '" + getPackageName() + "'");
    }
  }

  /**
   * Makes the uncaught exceptions go through the {@link #getExceptionHandler() exception handler} before the previous default handler.
   */
  protected void onSetupExceptionHandlers()
  {
    final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
    {
      @Override
      public void uncaughtException(Thread thread, Throwable throwable)
      {
        final ActivityController.ExceptionHandler exceptionHandler = ActivityController.getInstance().getExceptionHandler();
        if (exceptionHandler != null)
        {
          exceptionHandler.onException(false, throwable);
        }
        if (previousHandler != null)
        {
          previousHandler.uncaughtException(thread, throwable);
        }
      }
    });
  }

  /**
   * @return the default shared preferences of the application
   */
  public SharedPreferences getPreferences()
  {
    return PreferenceManager.getDefaultSharedPreferences(this);
  }

  /**
   * @return the texts of the exception handlers
   */
  protected abstract I18N getI18N();

  /**
   * @return the minimum level of the logs, as an {@link android.util.Log} priority
   */
  protected int getLogLevel()
  {
    return android.util.Log.WARN;
  }

  /**
   * @return the e-mail address the issue reports are meant for
   */
  protected String getLogReportRecipient()
  {
    return null;
  }

  /**
   * @return the redirector which every activity asks before it shows, or {@code null}
   */
  protected ActivityController.Redirector getActivityRedirector()
  {
    return null;
  }

  /**
   * @return the interceptor of all the life-cycle events, or {@code null}
   */
  protected ActivityController.Interceptor getInterceptor()
  {
    return null;
  }

  /**
   * @return the exception handler; by default, an {@link ExceptionHandlers.DefaultExceptionHandler}
   */
  protected ActivityController.ExceptionHandler getExceptionHandler()
  {
    return new ExceptionHandlers.DefaultExceptionHandler(getI18N(), null, getLogReportRecipient());
  }

  /**
   * @return the provider which wraps the system services of the activities, or {@code null}
   */
  protected ActivityController.SystemServiceProvider getSystemServiceProvider()
  {
    return null;
  }

}
