// Stand-in for droid4me's ActivityController (the library is not served): only what the app calls.
package com.smartnsoft.droid4me.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.smartnsoft.droid4me.LifeCycle;
import com.smartnsoft.droid4me.log.Logger;
import com.smartnsoft.droid4me.log.LoggerFactory;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * The singleton which holds what {@link SmartApplication} declares (redirector, interceptor, exception handler, system service provider) and
 * applies it to every {@link Smartable} entity.
 */
public final class ActivityController
{

  /**
   * The extra of a redirection intent which holds the intent of the activity that has been redirected.
   */
  public static final String CALLING_INTENT = "com.smartnsoft.droid4me.callingIntent";

  private static final Logger log = LoggerFactory.getInstance(ActivityController.class);

  private static final ActivityController instance = new ActivityController();

  /**
   * Decides whether an activity must be replaced by another one before it shows.
   */
  public interface Redirector
  {

    /**
     * @return the intent to start instead of the given activity, or {@code null} when the activity may show
     */
    Intent getRedirection(Activity activity);

  }

  /**
   * Receives every life-cycle event of the {@link Smartable} entities.
   */
  public interface Interceptor
  {

    Logger log = LoggerFactory.getInstance("Interceptor");

    /**
     * The life-cycle events, in the order an entity goes through them.
     */
    enum InterceptorEvent
    {
      /**
       * Before the {@code super.onCreate()} of the entity: the aggregate is created at this point.
       */
      onSuperCreateBefore,
      /**
       * After the {@code super.onCreate()} of the entity, before {@link LifeCycle#onRetrieveDisplayObjects()}.
       */
      onCreate,
      onStart,
      onResume,
      /**
       * The retrieval of the business objects starts.
       */
      onBusinessObjectsRetrievalStarted,
      /**
       * The retrieval of the business objects failed: the exception has been handed to the exception handler.
       */
      onBusinessObjectsRetrievalFailed,
      /**
       * {@link LifeCycle#onSynchronizeDisplayObjects()} has been run after a retrieval.
       */
      onSynchronizeDisplayObjectsDone,
      onPause,
      onStop,
      onDestroy
    }

    /**
     * @param activity  the activity of the entity
     * @param component the fragment, or {@code null} when the event concerns the activity itself
     */
    void onLifeCycleEvent(Activity activity, Object component, InterceptorEvent event);

  }

  /**
   * Handles the exceptions which occur in the entities, the commands and elsewhere.
   */
  public interface ExceptionHandler
  {

    boolean onBusinessObjectException(Activity activity, Object component, LifeCycle.BusinessObjectUnavailableException exception);

    boolean onActivityException(Activity activity, Object component, Throwable throwable);

    boolean onContextException(boolean isRecoverable, Context context, Throwable throwable);

    boolean onException(boolean isRecoverable, Throwable throwable);

    void reportIssueIfNecessary(boolean report, Throwable throwable);

  }

  /**
   * Lets the application wrap the system services that the activities ask for.
   */
  public interface SystemServiceProvider
  {

    Object getSystemService(Activity activity, String name, Object systemService);

  }

  /**
   * Analyzes the issues: whether a throwable comes from a connectivity problem, which cause it holds.
   */
  public static abstract class IssueAnalyzer
  {

    protected final Context context;

    public IssueAnalyzer(Context context)
    {
      this.context = context;
    }

    /**
     * @return the first throwable of the cause chain (the throwable included) which is an instance of one of the classes, or {@code null}
     */
    public static Throwable searchForCause(Throwable throwable, Class<?>... exceptionClasses)
    {
      Throwable current = throwable;
      while (current != null)
      {
        for (Class<?> exceptionClass : exceptionClasses)
        {
          if (exceptionClass.isInstance(current) == true)
          {
            return current;
          }
        }
        if (current.getCause() == current)
        {
          break;
        }
        current = current.getCause();
      }
      return null;
    }

    /**
     * @return whether the cause chain holds a network failure (unknown host, socket error or time-out)
     */
    public static boolean isAConnectivityProblem(Throwable throwable)
    {
      return searchForCause(throwable, UnknownHostException.class, SocketException.class, SocketTimeoutException.class) != null;
    }

    /**
     * @return {@code true} when the issue has been handled
     */
    public abstract boolean handleIssue(Throwable throwable);

  }

  private Redirector redirector;

  private Interceptor interceptor;

  private ExceptionHandler exceptionHandler;

  private SystemServiceProvider systemServiceProvider;

  private ActivityController()
  {
  }

  public static ActivityController getInstance()
  {
    return instance;
  }

  /**
   * @return the intent held by the {@link #CALLING_INTENT} extra of the activity intent: the intent of the activity which was redirected to
   * this one, or {@code null}
   */
  public static Intent extractCallingIntent(Activity activity)
  {
    final Intent intent = activity.getIntent();
    return intent == null ? null : (Intent) intent.getParcelableExtra(CALLING_INTENT);
  }

  public ExceptionHandler getExceptionHandler()
  {
    return exceptionHandler;
  }

  void registerRedirector(Redirector redirector)
  {
    this.redirector = redirector;
  }

  void registerInterceptor(Interceptor interceptor)
  {
    this.interceptor = interceptor;
  }

  void registerExceptionHandler(ExceptionHandler exceptionHandler)
  {
    this.exceptionHandler = exceptionHandler;
  }

  void registerSystemServiceProvider(SystemServiceProvider systemServiceProvider)
  {
    this.systemServiceProvider = systemServiceProvider;
  }

  /**
   * Asks the redirector about the activity; when there is a redirection, starts it and finishes the activity. The redirection intent gets the
   * activity intent as {@link #CALLING_INTENT}, unless it already holds one.
   *
   * @return whether the activity has been redirected
   */
  boolean redirectIfNecessary(Activity activity)
  {
    if (redirector == null)
    {
      return false;
    }
    final Intent redirection = redirector.getRedirection(activity);
    if (redirection == null)
    {
      return false;
    }
    if (redirection.getParcelableExtra(CALLING_INTENT) == null)
    {
      redirection.putExtra(CALLING_INTENT, activity.getIntent());
    }
    if (log.isDebugEnabled())
    {
      log.debug("The activity '" + activity.getClass().getName() + "' is redirected to '" + redirection.getComponent() + "'");
    }
    activity.startActivity(redirection);
    activity.finish();
    return true;
  }

  void onLifeCycleEvent(Activity activity, Object component, Interceptor.InterceptorEvent event)
  {
    if (interceptor != null)
    {
      interceptor.onLifeCycleEvent(activity, component, event);
    }
  }

  Object getSystemService(Activity activity, String name, Object systemService)
  {
    return systemServiceProvider == null ? systemService : systemServiceProvider.getSystemService(activity, name, systemService);
  }

  /**
   * Hands an exception of an entity to the exception handler: {@link ExceptionHandler#onBusinessObjectException} for a
   * {@link LifeCycle.BusinessObjectUnavailableException}, {@link ExceptionHandler#onActivityException} otherwise.
   */
  void handleException(Activity activity, Object component, Throwable throwable)
  {
    boolean handled = false;
    if (exceptionHandler != null)
    {
      if (throwable instanceof LifeCycle.BusinessObjectUnavailableException)
      {
        handled = exceptionHandler.onBusinessObjectException(activity, component, (LifeCycle.BusinessObjectUnavailableException) throwable);
      }
      else
      {
        handled = exceptionHandler.onActivityException(activity, component, throwable);
      }
    }
    if (handled == false && log.isErrorEnabled())
    {
      log.error("An exception of the entity '" + (component != null ? component : activity) + "' has not been handled", throwable);
    }
  }

  /**
   * Hands an exception which occurred outside of an entity to the exception handler.
   */
  void handleException(Context context, Throwable throwable)
  {
    boolean handled = false;
    if (exceptionHandler != null)
    {
      handled = context instanceof Activity ? exceptionHandler.onActivityException((Activity) context, null, throwable)
          : exceptionHandler.onContextException(true, context, throwable);
    }
    if (handled == false && log.isErrorEnabled())
    {
      log.error("An exception has not been handled", throwable);
    }
  }

}
