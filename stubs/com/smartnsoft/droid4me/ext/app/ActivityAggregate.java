// Stand-in for droid4me's ActivityAggregate (the library is not served): only what the app calls.
package com.smartnsoft.droid4me.ext.app;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.smartnsoft.droid4me.app.SmartApplication;
import com.smartnsoft.droid4me.app.Smartable;
import com.smartnsoft.droid4me.log.Logger;
import com.smartnsoft.droid4me.log.LoggerFactory;
import com.smartnsoft.droid4me.support.v4.app.SmartFragment;

/**
 * What an activity carries beside itself: its {@link ActivityAnnotations.ActivityAnnotation}, which {@link #onCreate()} applies, and the
 * fragment opened in its fragment container.
 */
public abstract class ActivityAggregate<SmartApplicationClass extends SmartApplication>
{

  protected static final Logger log = LoggerFactory.getInstance(ActivityAggregate.class);

  protected final Activity activity;

  protected final Smartable<?> smartable;

  protected final ActivityAnnotations.ActivityAnnotation activityAnnotation;

  /**
   * The fragment opened in the fragment container, if any.
   */
  protected Fragment fragment;

  public ActivityAggregate(Activity activity, Smartable<?> smartable, ActivityAnnotations.ActivityAnnotation activityAnnotation)
  {
    this.activity = activity;
    this.smartable = smartable;
    this.activityAnnotation = activityAnnotation;
  }

  /**
   * @return the annotation of the activity, or {@code null} when it has none
   */
  public ActivityAnnotations.ActivityAnnotation getActivityAnnotation()
  {
    return activityAnnotation;
  }

  @SuppressWarnings("unchecked")
  public SmartApplicationClass getApplication()
  {
    return (SmartApplicationClass) activity.getApplication();
  }

  /**
   * @return the fragment opened in the fragment container, when it is a {@link SmartFragment}
   */
  public SmartFragment<?> getOpenedFragment()
  {
    return fragment instanceof SmartFragment ? (SmartFragment<?>) fragment : null;
  }

  /**
   * @return the action bar of the activity: an {@link androidx.appcompat.app.ActionBar} or an {@link android.app.ActionBar}, or {@code null}
   */
  protected Object getActionBar(Activity activity)
  {
    return activity instanceof AppCompatActivity ? ((AppCompatActivity) activity).getSupportActionBar() : activity.getActionBar();
  }

  /**
   * Applies the annotation, once the {@code super.onCreate()} of the activity has run: orientation, content view, toolbar, action bar and the
   * fragment put into the container (unless the container already holds one, restored by the fragment manager).
   */
  public void onCreate()
  {
    if (activityAnnotation == null)
    {
      return;
    }
    if (activityAnnotation.canRotate() == false)
    {
      activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    if (activityAnnotation.contentViewIdentifier() != -1)
    {
      activity.setContentView(activityAnnotation.contentViewIdentifier());
    }
    if (activityAnnotation.toolbarIdentifier() != -1 && activity instanceof AppCompatActivity)
    {
      final View toolbar = activity.findViewById(activityAnnotation.toolbarIdentifier());
      if (toolbar instanceof Toolbar)
      {
        ((AppCompatActivity) activity).setSupportActionBar((Toolbar) toolbar);
      }
    }
    applyActionBar();
    openFragment();
  }

  private void applyActionBar()
  {
    final Object actionBar = getActionBar(activity);
    final boolean showAsUp = activityAnnotation.actionBarUpBehavior() == ActivityAnnotations.ActionBarBehavior.ShowAsUp;
    final boolean useTitle = activityAnnotation.actionBarTitleBehavior() == ActivityAnnotations.ActionBarTitleBehavior.UseTitle;
    if (actionBar instanceof androidx.appcompat.app.ActionBar)
    {
      ((androidx.appcompat.app.ActionBar) actionBar).setDisplayHomeAsUpEnabled(showAsUp);
      ((androidx.appcompat.app.ActionBar) actionBar).setDisplayShowTitleEnabled(useTitle);
    }
    else if (actionBar instanceof android.app.ActionBar)
    {
      ((android.app.ActionBar) actionBar).setDisplayHomeAsUpEnabled(showAsUp);
      ((android.app.ActionBar) actionBar).setDisplayShowTitleEnabled(useTitle);
    }
  }

  private void openFragment()
  {
    final int containerIdentifier = activityAnnotation.fragmentContainerIdentifier();
    final Class<? extends Fragment> fragmentClass = activityAnnotation.fragmentClass();
    if (containerIdentifier == -1 || fragmentClass == Fragment.class || (activity instanceof FragmentActivity) == false)
    {
      return;
    }
    final FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
    final Fragment existingFragment = fragmentManager.findFragmentById(containerIdentifier);
    if (existingFragment != null)
    {
      fragment = existingFragment;
      return;
    }
    try
    {
      fragment = fragmentClass.newInstance();
    }
    catch (Exception exception)
    {
      throw new IllegalStateException("Cannot instantiate the fragment '" + fragmentClass.getName() + "'", exception);
    }
    fragment.setArguments(activity.getIntent().getExtras());
    final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
    final String backStackName = activityAnnotation.fragmentBackStackName().length() == 0 ? null : activityAnnotation.fragmentBackStackName();
    fragmentTransaction.replace(containerIdentifier, fragment, backStackName);
    if (activityAnnotation.addFragmentToBackStack() == true)
    {
      fragmentTransaction.addToBackStack(backStackName);
    }
    fragmentTransaction.commit();
  }

}
