// Stand-in for droid4me's ActivityInterceptor (the library is not served): only what the app calls.
package com.smartnsoft.droid4me.ext.app;

import android.app.Activity;

import com.smartnsoft.droid4me.app.ActivityController;
import com.smartnsoft.droid4me.app.SmartApplication;
import com.smartnsoft.droid4me.app.Smartable;

/**
 * The interceptor which gives every {@link Smartable} entity its aggregate, when it goes through {@code onSuperCreateBefore}, from its
 * {@link ActivityAnnotations annotation} (which may be missing), then makes the aggregate apply the annotation: when the activity goes through
 * {@code onCreate}, when the fragment goes through {@code onResume}.
 */
public abstract class ActivityInterceptor
    implements ActivityController.Interceptor
{

  protected abstract ActivityAggregate<? extends SmartApplication> instantiateActivityAggregate(Activity activity, Smartable smartable,
      ActivityAnnotations.ActivityAnnotation annotation);

  protected abstract FragmentAggregate<? extends SmartApplication, ? extends Activity> instantiateFragmentAggregate(Smartable smartable,
      ActivityAnnotations.FragmentAnnotation annotation);

  @SuppressWarnings("unchecked")
  @Override
  public void onLifeCycleEvent(Activity activity, Object component, InterceptorEvent event)
  {
    if (component == null)
    {
      if ((activity instanceof Smartable) == false)
      {
        return;
      }
      final Smartable smartable = (Smartable) activity;
      if (event == InterceptorEvent.onSuperCreateBefore)
      {
        smartable.setAggregate(instantiateActivityAggregate(activity, smartable,
            activity.getClass().getAnnotation(ActivityAnnotations.ActivityAnnotation.class)));
      }
      else if (event == InterceptorEvent.onCreate && smartable.getAggregate() instanceof ActivityAggregate)
      {
        ((ActivityAggregate<?>) smartable.getAggregate()).onCreate();
      }
    }
    else if (component instanceof Smartable)
    {
      final Smartable smartable = (Smartable) component;
      if (event == InterceptorEvent.onSuperCreateBefore)
      {
        smartable.setAggregate(instantiateFragmentAggregate(smartable,
            component.getClass().getAnnotation(ActivityAnnotations.FragmentAnnotation.class)));
      }
      else if (event == InterceptorEvent.onResume && smartable.getAggregate() instanceof FragmentAggregate)
      {
        ((FragmentAggregate<?, ?>) smartable.getAggregate()).onResume();
      }
    }
  }

}
