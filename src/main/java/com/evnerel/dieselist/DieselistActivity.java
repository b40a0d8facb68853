/*
 * Base activity that sets up an optional draggable container and a toolbar, sends back and up
 * navigation through the opened fragment, the dragger or the home screen, and reopens the current
 * fragment after a configuration change. When hasBeenPaused is true, a configuration change only
 * raises a flag, and onResumeFragments does the reload later. Fragments that report unavailable
 * business objects are gathered in a shared set. The retry action shown for any one of them
 * refreshes every gathered fragment and empties the set.
 */
package com.evnerel.dieselist;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.transition.Explode;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.github.ppamorim.dragger.DraggerPosition;
import com.evnerel.dieselist.app.DieselistActivityAggregate;
import com.evnerel.dieselist.app.DieselistFragmentAggregate;
import com.evnerel.dieselist.fragment.DieselistFragment;
import com.evnerel.dieselist.widget.DraggerView;
import com.smartnsoft.droid4me.LifeCycle;
import com.smartnsoft.droid4me.analytics.AnalyticsLogger;
import com.smartnsoft.droid4me.app.Smartable;
import com.smartnsoft.droid4me.ext.app.ActivityAnnotations;
import com.smartnsoft.droid4me.ext.app.FragmentAggregate;
import com.smartnsoft.droid4me.ext.app.LoadingAndErrorInterceptor;
import com.smartnsoft.droid4me.support.v4.app.SmartFragment;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Base Activity of the application, which sets up the dragger view and the toolbar, and reports the business objects
 * unavailability of its fragments.
 */
@LifeCycle.BusinessObjectsRetrievalAsynchronousPolicyAnnotation
@AnalyticsLogger.AnalyticsDisabledLoggerAnnotation
@LoadingAndErrorInterceptor.LoadingAndErrorAnnotation(enabled = false, loadingEnabled = false)
public abstract class DieselistActivity
    extends AbstractDieselistActivity
    implements LoadingAndErrorInterceptor.BusinessObjectUnavailableReporter<DieselistFragmentAggregate>
{

  /**
   * Fragments that reported unavailable business objects and have not been retried yet. Because it
   * is a set, a fragment that reports twice before a retry is refreshed only once.
   */
  private final Set<Smartable<?>> businessObjectsUnavailableFragments = Collections.synchronizedSet(new HashSet<Smartable<?>>());

  /**
   * Stays null when the content view has no draggerView id. Every use in this class checks for
   * null first.
   */
  public DraggerView draggerView;

  protected Toolbar toolbar;

  /**
   * While true, onConfigurationChanged defers the fragment reload. onResumeFragments resets it to
   * false.
   */
  private boolean hasBeenPaused;

  /**
   * Set when a reload was deferred. onResumeFragments consumes it once.
   */
  private boolean setBackMainFragmentRequired;

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Portrait is forced only when both the activity annotation and the application constants
    // disallow rotation. If either one allows rotation, the orientation is left alone.
    if (!getAggregate().getActivityAnnotation().canRotate() && !DieselistApplication.getApplicationConstants().canRotate)
    {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    // The up item runs the same back logic. The item is still passed to super, whose result is
    // returned.
    if (item.getItemId() == android.R.id.home)
    {
      onBackPressed();
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onRetrieveBusinessObjects()
      throws LifeCycle.BusinessObjectUnavailableException
  {
    // Does nothing
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onFulfillDisplayObjects()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      getWindow().setExitTransition(new Explode());
    }

    // Sliding, which onRetrieveDisplayObjects turns on, is switched off here.
    if (draggerView != null) {
      draggerView.setSlideEnabled(false);
    }

  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onSynchronizeDisplayObjects()
  {
    // Does nothing
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onConfigurationChanged(Configuration newConfiguration)
  {
    super.onConfigurationChanged(newConfiguration);

    if (hasBeenPaused == true)
    {
      // We will manage the Fragment configuration trick once the Activity will be resumed (cf. method
      // "onResumeFragments")
      setBackMainFragmentRequired = true;
    }
    else
    {
      setBackMainFragmentFollowingOnConfigurationChanged();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onRetrieveDisplayObjects() {

    // findViewById returns null when the layout lacks this id, which leaves every dragger feature
    // disabled.
    this.draggerView = (DraggerView) findViewById(fr.evnerel.dieselist.R.id.draggerView);

    if (draggerView != null) {
      draggerView.setDraggerPosition(getDraggerPosition());
      draggerView.setRunAnimationOnFinishInflate(true);
      draggerView.setFriction(15f);
      draggerView.setTension(80f);
      draggerView.setSlideEnabled(true);
      draggerView.setEnabled(true);
    }

    // Falls back to search_toolbar when the layout has no toolbar id. If neither id exists,
    // toolbar stays null and no title colour or up arrow is installed.
    this.toolbar = (Toolbar) findViewById(fr.evnerel.dieselist.R.id.toolbar);

    if (this.toolbar == null) {
      this.toolbar = (Toolbar) findViewById(R.id.search_toolbar);
    }

    if (this.toolbar != null) {
      this.toolbar.setTitleTextColor(getResources().getColor(android.R.color.white));

      // Only activities annotated with ShowAsUp get the white back arrow and the custom navigation
      // listener.
      if (ActivityAnnotations.ActionBarBehavior.ShowAsUp == getAggregate().getActivityAnnotation().actionBarUpBehavior()) {

        final Drawable upArrow = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back);
        // SRC_ATOP paints white over the drawable's opaque pixels only, keeping the arrow shape.
        upArrow.setColorFilter(ContextCompat.getColor(this, android.R.color.white), PorterDuff.Mode.SRC_ATOP);
        this.toolbar.setNavigationIcon(upArrow);
        this.toolbar.setNavigationOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            // With a dragger, up slides the activity out toward getDraggerClosePosition, which is
            // TOP unless a subclass overrides it. Without a dragger, it falls back to the back
            // logic.
            if (DieselistActivity.this.draggerView != null) {
              DieselistActivity.this.draggerView.setDraggerPosition(getDraggerClosePosition());
              DieselistActivity.this.draggerView.closeActivity();
            } else {
              onBackPressed();
            }
          }
        });
      }

    }

  }

  /**
   * Edge the dragger opens from. Subclasses override it to change it.
   */
  @NonNull
  protected DraggerPosition getDraggerPosition() {
    return DraggerPosition.TOP;
  }

  /**
   * Defaults to the opening edge, so the activity leaves the way it came in unless this is
   * overridden.
   */
  @NonNull
  protected DraggerPosition getDraggerClosePosition() {
    return getDraggerPosition();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onBackPressed()
  {
    // Checks run in order. A fragment tagged PIN_CODE sends the user to the home screen. Next, the
    // opened fragment may consume the press. Otherwise, if the activity is not destroyed, the
    // dragger closes it or the default back runs.
    SmartFragment smartFragment = getAggregate().getOpenedFragment();

    if (getSupportFragmentManager().findFragmentByTag("PIN_CODE") != null) {
      onHomePressed();
    } else if (smartFragment instanceof FragmentAggregate.OnBackPressedListener && ((FragmentAggregate.OnBackPressedListener) smartFragment).onBackPressed()) {
      return;
    } else if (!isDestroyed()) {
      if (draggerView != null) {
        draggerView.closeActivity();
      } else {
        super.onBackPressed();
      }
    }
  }

  private void onHomePressed()
  {
    // Launches the home screen, which puts the app in the background without finishing this
    // activity.
    startActivity(new Intent(Intent.ACTION_MAIN)
      .addCategory(Intent.CATEGORY_HOME)
      .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      .addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED));
  }

  /*-------------------------------------------------*/
  /*                                                 */
  /* Implements the Android life-cycle */
  /*                                                 */
  /*-------------------------------------------------*/

  /**
   * {@inheritDoc}
   */
  @Override
  protected void onResumeFragments()
  {
    super.onResumeFragments();

    // Marks the activity as resumed, so later configuration changes reload the fragment at once.
    this.hasBeenPaused = false;

    if (setBackMainFragmentRequired == true)
    {
      // We trick here the framework to force back the current Fragment: it will thus be migrated to the newly
      // adjusted layout accordingly to the configuration
      setBackMainFragmentRequired = false;
      // Runs the reload that onConfigurationChanged deferred. The flag is cleared first, so each
      // deferred change reloads once.
      setBackMainFragmentFollowingOnConfigurationChanged();
    }
  }

  @Override
  public final void reportBusinessObjectUnavailableException(final Smartable<DieselistFragmentAggregate> smartable,
      final LifeCycle.BusinessObjectUnavailableException exception)
  {
    // The exception is stored on the fragment's aggregate and the fragment joins the shared set
    // before the error view with its retry action is shown.
    smartable.getAggregate().rememberBusinessObjectUnavailableException(exception);
    businessObjectsUnavailableFragments.add(smartable);
    smartable.getAggregate().getLoadingErrorAndRetryAggregate().showException(this, smartable, exception, new Runnable()
    {

      @SuppressWarnings("unchecked")
      @Override
      public void run()
      {
        // Copying and then clearing means a report made during a refresh goes into the emptied set
        // for the next retry instead of changing the set being iterated.
        final Set<Smartable<?>> fragmentsToRefresh = new HashSet<Smartable<?>>(businessObjectsUnavailableFragments);
        businessObjectsUnavailableFragments.clear();
        // Each fragment forgets its remembered exception before its refresh is requested.
        for (Smartable<?> fragment : fragmentsToRefresh)
        {
          ((DieselistFragmentAggregate) fragment.getAggregate()).forgetException();
          fragment.refreshBusinessObjectsAndDisplay(true, null, false);
        }
      }
    });
  }

  /**
   * Gets called after {@link #onConfigurationChanged(android.content.res.Configuration) the Activity configuration has changed}. It will disconnect the current Fragment,
   * that is used by the activity, and reconnect it to the view tree. This will force an update of the displayed Fragment, and this accordingly to the adjusted view
   * layout.
   *
   * <p>
   * The {@link SmartFragment instance} displaying a Fragment will be reopened from its class, and its state will be saved and then restored at the new Fragment
   * initialization.
   * </p>
   */
  private void setBackMainFragmentFollowingOnConfigurationChanged()
  {
    // Example: a DieselistFragment whose annotation says it survives configuration changes is left
    // as is. Any other fragment, including one whose aggregate check throws, is reopened from its
    // class.
    final SmartFragment fragment = getAggregate().getOpenedFragment();
    if (fragment instanceof DieselistFragment == true)
    {
      final DieselistFragment fragmentHosted = (DieselistFragment) fragment;
      try
      {
        if (fragmentHosted.getAggregate().getFragmentAnnotation().surviveOnConfigurationChanged() == true)
        {
          if (log.isDebugEnabled())
          {
            log.debug("The Fragment from class '" + fragment.getClass().getName()
                + "' will not be recreated, because it is declared as able to survive a configuration change");
          }
          return;
        }
      }
      catch (NullPointerException exception)
      {
        // A null aggregate or annotation lands here. It is only logged, and the fragment is then
        // recreated.
        if (log.isWarnEnabled())
        {
          log.warn("Unable to get the aggregate attached to the Fragment!", exception);
        }
      }
    }
    // With no opened fragment there is nothing to reload.
    if (fragment != null)
    {
      try
      {
        // The live instance's saved state and arguments go to a new instance of the same class, so
        // it restores them in the new layout.
        final Fragment.SavedState savedFragmentState = getSupportFragmentManager().saveFragmentInstanceState(fragment);
        final Bundle attachedArguments = fragment.getArguments();
        getAggregate().openDieseFragment((Class) fragment.getClass(), savedFragmentState, attachedArguments);
      }
      catch (java.lang.IllegalStateException exception)
      {
        // The failure is only logged, and the existing fragment stays in place.
        if (log.isWarnEnabled() == true)
        {
          // This means that the used "main" FragmentManager could not be retrieved, which is a weird behavior
          log.warn("Unable to retrieve the FragmentManager from main Fragment!", exception);
        }
      }
    }
  }

  /**
   * May return null when the layout has neither toolbar id.
   */
  public Toolbar getToolbar() {
    return toolbar;
  }

}
