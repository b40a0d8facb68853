// Stand-in for droid4me's Droid4mizer (the library is not served): only what the app calls.
package com.smartnsoft.droid4me.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.smartnsoft.droid4me.LifeCycle;
import com.smartnsoft.droid4me.app.ActivityController.Interceptor.InterceptorEvent;
import com.smartnsoft.droid4me.log.Logger;
import com.smartnsoft.droid4me.log.LoggerFactory;
import com.smartnsoft.droid4me.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the {@link Smartable} contract for an activity or a fragment, which forwards its Android life-cycle methods here:
 * <ol>
 * <li>{@link #onCreate(Runnable, Bundle)}: the {@link AppPublics.BroadcastListenerProvider} listener is registered, the interceptor gets
 * {@code onSuperCreateBefore}, the {@code super.onCreate()} runs, an activity may be redirected (the redirection is started instead and the
 * activity finishes, going through no other step), the interceptor gets {@code onCreate}; an activity then runs
 * {@link LifeCycle#onRetrieveDisplayObjects()};</li>
 * <li>{@link #onActivityCreated()}: a fragment runs {@link LifeCycle#onRetrieveDisplayObjects()};</li>
 * <li>{@link #onResume()}: the first time (or when a refresh is pending) {@link LifeCycle#onRetrieveBusinessObjects()} runs, on a worker thread
 * when the entity is annotated with {@link LifeCycle.BusinessObjectsRetrievalAsynchronousPolicyAnnotation}, then, back on the main thread,
 * {@link LifeCycle#onFulfillDisplayObjects()} (only once) and {@link LifeCycle#onSynchronizeDisplayObjects()}; later resumes only run
 * {@link LifeCycle#onSynchronizeDisplayObjects()}.</li>
 * </ol>
 * Every event reaches the {@link ActivityController.Interceptor interceptor}, and every exception of these steps the
 * {@link ActivityController.ExceptionHandler exception handler}.
 */
public final class Droid4mizer<AggregateClass>
{

  /**
   * Whether the steps of the entities are logged.
   */
  public static boolean ARE_DEBUG_LOG_ENABLED = false;

  private static final Logger log = LoggerFactory.getInstance(Droid4mizer.class);

  private final Smartable<AggregateClass> smartable;

  /**
   * The fragment, or {@code null} when the entity is an activity.
   */
  private final Fragment fragment;

  private final Handler handler = new Handler(Looper.getMainLooper());

  private final List<BroadcastReceiver> broadcastReceivers = new ArrayList<>();

  private AggregateClass aggregate;

  private boolean firstLifeCycle = true;

  private boolean redirected;

  private boolean resumed;

  private boolean destroyed;

  private boolean businessObjectsRetrieved;

  private boolean displayObjectsFulfilled;

  private boolean retrieving;

  private boolean refreshPending;

  private boolean pendingRetrieval;

  private final List<Runnable> pendingOnOvers = new ArrayList<>();

  /**
   * @param smartable the entity, which must be an {@link Activity} or a {@link Fragment}
   */
  public Droid4mizer(Smartable<AggregateClass> smartable)
  {
    this.smartable = smartable;
    this.fragment = smartable instanceof Fragment ? (Fragment) smartable : null;
  }

  public AggregateClass getAggregate()
  {
    return aggregate;
  }

  public void setAggregate(AggregateClass aggregate)
  {
    this.aggregate = aggregate;
  }

  public Handler getHandler()
  {
    return handler;
  }

  public SharedPreferences getPreferences()
  {
    return PreferenceManager.getDefaultSharedPreferences(getContext());
  }

  public boolean isFirstLifeCycle()
  {
    return firstLifeCycle;
  }

  /**
   * @return whether the activity has been replaced by a redirection
   */
  public boolean isRedirected()
  {
    return redirected;
  }

  /**
   * @return the system service, as the application {@link ActivityController.SystemServiceProvider} hands it to the activity
   */
  public Object getSystemService(String name, Object systemService)
  {
    return ActivityController.getInstance().getSystemService(getActivity(), name, systemService);
  }

  public void registerBroadcastListeners(AppPublics.BroadcastListener[] broadcastListeners)
  {
    final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
    for (final AppPublics.BroadcastListener broadcastListener : broadcastListeners)
    {
      final BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
      {
        @Override
        public void onReceive(Context context, Intent intent)
        {
          try
          {
            broadcastListener.onReceive(intent);
          }
          catch (Throwable throwable)
          {
            handleException(throwable);
          }
        }
      };
      localBroadcastManager.registerReceiver(broadcastReceiver, broadcastListener.getIntentFilter());
      broadcastReceivers.add(broadcastReceiver);
    }
  }

  /**
   * @param superOnCreate runs the {@code super.onCreate()} of the entity
   */
  public void onCreate(Runnable superOnCreate, Bundle savedInstanceState)
  {
    firstLifeCycle = savedInstanceState == null;
    if (smartable instanceof AppPublics.BroadcastListenerProvider)
    {
      registerBroadcastListeners(new AppPublics.BroadcastListener[] { ((AppPublics.BroadcastListenerProvider) smartable).getBroadcastListener() });
    }
    fireEvent(InterceptorEvent.onSuperCreateBefore);
    superOnCreate.run();
    if (fragment == null && ActivityController.getInstance().redirectIfNecessary(getActivity()) == true)
    {
      // The activity is replaced: it goes through no other step
      redirected = true;
      return;
    }
    fireEvent(InterceptorEvent.onCreate);
    if (fragment == null)
    {
      retrieveDisplayObjects();
    }
  }

  /**
   * For a fragment, once its activity is created.
   */
  public void onActivityCreated()
  {
    if (fragment != null)
    {
      retrieveDisplayObjects();
    }
  }

  public void onStart()
  {
    fireEvent(InterceptorEvent.onStart);
  }

  public void onResume()
  {
    if (redirected == true)
    {
      return;
    }
    resumed = true;
    fireEvent(InterceptorEvent.onResume);
    if (retrieving == true)
    {
      // The running retrieval will synchronize the display
      return;
    }
    if (businessObjectsRetrieved == false || refreshPending == true)
    {
      final boolean retrieve = businessObjectsRetrieved == false || pendingRetrieval == true;
      refreshPending = false;
      pendingRetrieval = false;
      final List<Runnable> onOvers = new ArrayList<>(pendingOnOvers);
      pendingOnOvers.clear();
      runCycle(retrieve, onOvers);
    }
    else if (displayObjectsFulfilled == true)
    {
      synchronizeDisplayObjects(null);
    }
  }

  public void onPause()
  {
    resumed = false;
    fireEvent(InterceptorEvent.onPause);
  }

  public void onStop()
  {
    fireEvent(InterceptorEvent.onStop);
  }

  public void onDestroy()
  {
    destroyed = true;
    if (broadcastReceivers.isEmpty() == false)
    {
      final LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getContext());
      for (BroadcastReceiver broadcastReceiver : broadcastReceivers)
      {
        localBroadcastManager.unregisterReceiver(broadcastReceiver);
      }
      broadcastReceivers.clear();
    }
    fireEvent(InterceptorEvent.onDestroy);
  }

  public void refreshBusinessObjectsAndDisplay(final boolean retrieveBusinessObjects, final Runnable onOver, final boolean immediately)
  {
    if (Looper.myLooper() != Looper.getMainLooper())
    {
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          refreshBusinessObjectsAndDisplay(retrieveBusinessObjects, onOver, immediately);
        }
      });
      return;
    }
    if (destroyed == true || redirected == true)
    {
      return;
    }
    if ((immediately == false && resumed == false) || retrieving == true)
    {
      // The refresh waits for the next resume, or for the end of the running retrieval
      refreshPending = true;
      pendingRetrieval |= retrieveBusinessObjects;
      if (onOver != null)
      {
        pendingOnOvers.add(onOver);
      }
      return;
    }
    final List<Runnable> onOvers = new ArrayList<>();
    if (onOver != null)
    {
      onOvers.add(onOver);
    }
    runCycle(retrieveBusinessObjects || businessObjectsRetrieved == false, onOvers);
  }

  private void runCycle(boolean retrieve, final List<Runnable> onOvers)
  {
    if (retrieve == false)
    {
      fulfillAndSynchronizeDisplayObjects(onOvers);
      return;
    }
    retrieving = true;
    sendLoading(true);
    fireEvent(InterceptorEvent.onBusinessObjectsRetrievalStarted);
    final Runnable retrieval = new Runnable()
    {
      @Override
      public void run()
      {
        if (ARE_DEBUG_LOG_ENABLED == true && log.isDebugEnabled())
        {
          log.debug("Retrieving the business objects of '" + smartable.getClass().getName() + "'");
        }
        Throwable failure = null;
        try
        {
          smartable.onRetrieveBusinessObjects();
        }
        catch (Throwable throwable)
        {
          failure = throwable;
        }
        final Throwable retrievalFailure = failure;
        runOnMainThread(new Runnable()
        {
          @Override
          public void run()
          {
            onRetrievalOver(retrievalFailure, onOvers);
          }
        });
      }
    };
    if (smartable.getClass().isAnnotationPresent(LifeCycle.BusinessObjectsRetrievalAsynchronousPolicyAnnotation.class) == true)
    {
      SmartCommands.execute(retrieval);
    }
    else
    {
      retrieval.run();
    }
  }

  private void onRetrievalOver(Throwable failure, List<Runnable> onOvers)
  {
    retrieving = false;
    if (destroyed == true)
    {
      return;
    }
    if (failure != null)
    {
      sendLoading(false);
      fireEvent(InterceptorEvent.onBusinessObjectsRetrievalFailed);
      handleException(failure);
    }
    else
    {
      businessObjectsRetrieved = true;
      fulfillAndSynchronizeDisplayObjects(onOvers);
      sendLoading(false);
    }
    if (refreshPending == true && resumed == true)
    {
      refreshPending = false;
      final boolean retrieve = pendingRetrieval;
      pendingRetrieval = false;
      final List<Runnable> pending = new ArrayList<>(pendingOnOvers);
      pendingOnOvers.clear();
      runCycle(retrieve, pending);
    }
  }

  private void fulfillAndSynchronizeDisplayObjects(List<Runnable> onOvers)
  {
    if (displayObjectsFulfilled == false)
    {
      if (businessObjectsRetrieved == false)
      {
        // Nothing to fill the views with yet
        return;
      }
      try
      {
        smartable.onFulfillDisplayObjects();
      }
      catch (Throwable throwable)
      {
        handleException(throwable);
        return;
      }
      displayObjectsFulfilled = true;
    }
    synchronizeDisplayObjects(onOvers);
  }

  private void synchronizeDisplayObjects(List<Runnable> onOvers)
  {
    try
    {
      smartable.onSynchronizeDisplayObjects();
    }
    catch (Throwable throwable)
    {
      handleException(throwable);
      return;
    }
    firstLifeCycle = false;
    fireEvent(InterceptorEvent.onSynchronizeDisplayObjectsDone);
    if (onOvers != null)
    {
      for (Runnable onOver : onOvers)
      {
        onOver.run();
      }
    }
  }

  private void retrieveDisplayObjects()
  {
    if (redirected == true)
    {
      return;
    }
    try
    {
      smartable.onRetrieveDisplayObjects();
    }
    catch (Throwable throwable)
    {
      handleException(throwable);
    }
  }

  private void sendLoading(boolean isLoading)
  {
    if (smartable.getClass().isAnnotationPresent(AppPublics.SendLoadingIntentAnnotation.class) == true)
    {
      LocalBroadcastManager.getInstance(getContext()).sendBroadcast(AppPublics.createLoadingIntent(smartable, isLoading));
    }
  }

  private void fireEvent(InterceptorEvent event)
  {
    if (redirected == true)
    {
      return;
    }
    if (ARE_DEBUG_LOG_ENABLED == true && log.isDebugEnabled())
    {
      log.debug("The entity '" + smartable.getClass().getName() + "' goes through '" + event + "'");
    }
    ActivityController.getInstance().onLifeCycleEvent(getActivity(), fragment, event);
  }

  private void handleException(Throwable throwable)
  {
    ActivityController.getInstance().handleException(getActivity(), fragment, throwable);
  }

  private void runOnMainThread(Runnable runnable)
  {
    if (Looper.myLooper() == Looper.getMainLooper())
    {
      runnable.run();
    }
    else
    {
      handler.post(runnable);
    }
  }

  private Activity getActivity()
  {
    return fragment != null ? fragment.getActivity() : (Activity) smartable;
  }

  private Context getContext()
  {
    return fragment != null ? fragment.requireContext() : (Activity) smartable;
  }

}
