// Stand-in for droid4me's LoadingAndErrorInterceptor (the library is not served): only what the app calls.
package com.smartnsoft.droid4me.ext.app;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.smartnsoft.droid4me.LifeCycle;
import com.smartnsoft.droid4me.app.ActivityController;
import com.smartnsoft.droid4me.app.Smartable;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The interceptor which shows a loading view while an entity retrieves its business objects, and an error view, through the
 * {@link ErrorAndRetryManager}, when they are unavailable. It only concerns the entities annotated with an enabled
 * {@link LoadingAndErrorAnnotation} whose aggregate is a {@link LoadingErrorAndRetryAggregateProvider}; the views are looked up in the view of
 * the fragment, or in the content of the activity, through the {@link #getErrorAndRetryAttributesProvider() provider}.
 */
public abstract class LoadingAndErrorInterceptor
    implements ActivityController.Interceptor
{

  /**
   * Enables the loading and error views of an entity.
   */
  @Inherited
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  public @interface LoadingAndErrorAnnotation
  {

    /**
     * @return whether the interceptor handles the entity at all
     */
    boolean enabled() default true;

    /**
     * @return whether the loading view shows during the retrieval of the business objects
     */
    boolean loadingEnabled() default true;

  }

  /**
   * Shows and hides the error view.
   */
  public interface ErrorAndRetryManager
  {

    /**
     * @param onCompletion what the retry does; may be {@code null}
     */
    void showError(Activity activity, Throwable throwable, boolean isRetryAvailable, Runnable onCompletion);

    void hide();

  }

  /**
   * Finds the loading and error views, and gives their texts.
   */
  public interface ErrorAndRetryManagerProvider
  {

    ErrorAndRetryManager getErrorAndRetryManager(View errorAndRetryView);

    View getLoadingAndRetryView(View parentView);

    View getLoadingView(View loadingAndRetryView);

    TextView getTextView(View loadingAndRetryView);

    View getErrorAndRetryView(View parentView);

    View getProgressBar(View loadingAndRetryView);

    CharSequence getErrorText(Context context);

    CharSequence getLoadingText(Context context);

  }

  /**
   * Implemented by the aggregates of the entities that this interceptor handles.
   */
  public interface LoadingErrorAndRetryAggregateProvider
  {

    LoadingErrorAndRetryAggregate getLoadingErrorAndRetryAggregate();

    BusinessObjectsUnavailableExceptionKeeper getBusinessUnavailableExceptionKeeper();

  }

  /**
   * Implemented by an activity which reports itself the unavailable business objects of its fragments.
   */
  public interface BusinessObjectUnavailableReporter<AggregateClass>
  {

    void reportBusinessObjectUnavailableException(Smartable<AggregateClass> smartable, LifeCycle.BusinessObjectUnavailableException exception);

  }

  /**
   * Keeps the last {@link LifeCycle.BusinessObjectUnavailableException} of an entity, so that the next retrieval may fail the same way until it
   * is forgotten.
   */
  public static class BusinessObjectsUnavailableExceptionKeeper
  {

    private LifeCycle.BusinessObjectUnavailableException exception;

    public synchronized void rememberBusinessObjectUnavailableException(LifeCycle.BusinessObjectUnavailableException exception)
    {
      this.exception = exception;
    }

    public synchronized void forgetException()
    {
      exception = null;
    }

    /**
     * @throws LifeCycle.BusinessObjectUnavailableException the remembered exception, if any
     */
    public synchronized void checkException()
        throws LifeCycle.BusinessObjectUnavailableException
    {
      if (exception != null)
      {
        throw exception;
      }
    }

  }

  /**
   * The loading and error state of one entity.
   */
  public static class LoadingErrorAndRetryAggregate
  {

    private final Handler handler = new Handler(Looper.getMainLooper());

    private Activity activity;

    private Smartable<?> smartable;

    private ErrorAndRetryManagerProvider provider;

    private boolean loadingEnabled;

    private boolean displayLoadingViewNextTime = true;

    private ErrorAndRetryManager errorAndRetryManager;

    private boolean errorShown;

    /**
     * The loading view does not show during the next retrieval.
     */
    public void doNotDisplayLoadingViewNextTime()
    {
      displayLoadingViewNextTime = false;
    }

    /**
     * Shows the exception in the error view; the retry hides the error view and runs {@code onCompletion}.
     */
    public void showException(final Activity activity, Smartable<?> smartable, final Throwable throwable, final Runnable onCompletion)
    {
      if (provider == null)
      {
        if (log.isWarnEnabled())
        {
          log.warn("No error view is bound to the entity '" + smartable + "'", throwable);
        }
        return;
      }
      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          showLoading(false);
          final ErrorAndRetryManager manager = getErrorAndRetryManager();
          if (manager == null)
          {
            return;
          }
          errorShown = true;
          manager.showError(activity, throwable, onCompletion != null, onCompletion == null ? null : new Runnable()
          {
            @Override
            public void run()
            {
              hideError();
              onCompletion.run();
            }
          });
        }
      });
    }

    /**
     * Shows the exception in the error view; the retry runs the business objects retrieval of the entity again.
     */
    public void reportBusinessObjectUnavailableException(LifeCycle.BusinessObjectUnavailableException exception)
    {
      final Smartable<?> retried = smartable;
      showException(activity, smartable, exception, retried == null ? null : new Runnable()
      {
        @Override
        public void run()
        {
          retried.refreshBusinessObjectsAndDisplay(true, null, false);
        }
      });
    }

    private void bind(Activity activity, Smartable<?> smartable, ErrorAndRetryManagerProvider provider, boolean loadingEnabled)
    {
      this.activity = activity;
      this.smartable = smartable;
      this.provider = provider;
      this.loadingEnabled = loadingEnabled;
    }

    private void unbind()
    {
      activity = null;
      provider = null;
      errorAndRetryManager = null;
    }

    private void onLoading(boolean isLoading)
    {
      if (isLoading == true)
      {
        final boolean display = loadingEnabled == true && displayLoadingViewNextTime == true;
        displayLoadingViewNextTime = true;
        if (display == true)
        {
          showLoading(true);
        }
      }
      else
      {
        showLoading(false);
      }
    }

    private void hideError()
    {
      if (errorShown == true && errorAndRetryManager != null)
      {
        errorShown = false;
        errorAndRetryManager.hide();
      }
    }

    private void showLoading(boolean visible)
    {
      final View loadingAndRetryView = provider == null ? null : provider.getLoadingAndRetryView(getParentView());
      if (loadingAndRetryView == null)
      {
        return;
      }
      final View loadingView = provider.getLoadingView(loadingAndRetryView);
      final View progressBar = provider.getProgressBar(loadingAndRetryView);
      final TextView textView = provider.getTextView(loadingAndRetryView);
      if (visible == true)
      {
        loadingAndRetryView.setVisibility(View.VISIBLE);
      }
      if (loadingView != null)
      {
        loadingView.setVisibility(visible == true ? View.VISIBLE : View.GONE);
      }
      if (progressBar != null)
      {
        progressBar.setVisibility(visible == true ? View.VISIBLE : View.GONE);
      }
      if (textView != null && visible == true)
      {
        textView.setText(provider.getLoadingText(loadingAndRetryView.getContext()));
      }
      if (visible == false && errorShown == false)
      {
        loadingAndRetryView.setVisibility(View.GONE);
      }
    }

    private ErrorAndRetryManager getErrorAndRetryManager()
    {
      if (errorAndRetryManager == null)
      {
        final View errorAndRetryView = provider.getErrorAndRetryView(getParentView());
        if (errorAndRetryView != null)
        {
          errorAndRetryManager = provider.getErrorAndRetryManager(errorAndRetryView);
        }
      }
      return errorAndRetryManager;
    }

    private View getParentView()
    {
      if (smartable instanceof Fragment)
      {
        return ((Fragment) smartable).getView();
      }
      return activity == null ? null : activity.findViewById(android.R.id.content);
    }

  }

  /**
   * @return the provider of the loading and error views
   */
  protected abstract ErrorAndRetryManagerProvider getErrorAndRetryAttributesProvider();

  @Override
  public void onLifeCycleEvent(Activity activity, Object component, InterceptorEvent event)
  {
    final Object entity = component != null ? component : activity;
    if ((entity instanceof Smartable) == false)
    {
      return;
    }
    final LoadingAndErrorAnnotation annotation = entity.getClass().getAnnotation(LoadingAndErrorAnnotation.class);
    if (annotation == null || annotation.enabled() == false)
    {
      return;
    }
    final Smartable<?> smartable = (Smartable<?>) entity;
    if ((smartable.getAggregate() instanceof LoadingErrorAndRetryAggregateProvider) == false)
    {
      return;
    }
    final LoadingErrorAndRetryAggregate aggregate = ((LoadingErrorAndRetryAggregateProvider) smartable.getAggregate()).getLoadingErrorAndRetryAggregate();
    switch (event)
    {
      case onCreate:
        aggregate.bind(activity, smartable, getErrorAndRetryAttributesProvider(), annotation.loadingEnabled());
        break;
      case onBusinessObjectsRetrievalStarted:
        aggregate.onLoading(true);
        break;
      case onBusinessObjectsRetrievalFailed:
        aggregate.onLoading(false);
        break;
      case onSynchronizeDisplayObjectsDone:
        aggregate.hideError();
        aggregate.onLoading(false);
        break;
      case onDestroy:
        aggregate.unbind();
        break;
      default:
        break;
    }
  }

}
