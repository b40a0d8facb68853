// Stand-in for droid4me's SmartDialogFragment (the library is not served): only what the app calls.
package com.smartnsoft.droid4me.support.v4.app;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.DialogFragment;

import com.smartnsoft.droid4me.app.AppPublics;
import com.smartnsoft.droid4me.app.Droid4mizer;
import com.smartnsoft.droid4me.app.Smartable;
import com.smartnsoft.droid4me.log.Logger;
import com.smartnsoft.droid4me.log.LoggerFactory;

/**
 * A {@link DialogFragment} run by the framework: its life cycle goes through a {@link Droid4mizer}.
 */
public abstract class SmartDialogFragment<AggregateClass>
    extends DialogFragment
    implements Smartable<AggregateClass>
{

  public static final Logger log = LoggerFactory.getInstance(SmartDialogFragment.class);

  private final Droid4mizer<AggregateClass> droid4mizer = new Droid4mizer<>(this);

  @Override
  public void onCreate(final Bundle savedInstanceState)
  {
    droid4mizer.onCreate(() -> super.onCreate(savedInstanceState), savedInstanceState);
  }

  @SuppressWarnings("deprecation")
  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);
    droid4mizer.onActivityCreated();
  }

  @Override
  public void onStart()
  {
    super.onStart();
    droid4mizer.onStart();
  }

  @Override
  public void onResume()
  {
    super.onResume();
    droid4mizer.onResume();
  }

  @Override
  public void onPause()
  {
    droid4mizer.onPause();
    super.onPause();
  }

  @Override
  public void onStop()
  {
    droid4mizer.onStop();
    super.onStop();
  }

  @Override
  public void onDestroy()
  {
    droid4mizer.onDestroy();
    super.onDestroy();
  }

  @Override
  public AggregateClass getAggregate()
  {
    return droid4mizer.getAggregate();
  }

  @Override
  public void setAggregate(AggregateClass aggregate)
  {
    droid4mizer.setAggregate(aggregate);
  }

  @Override
  public Handler getHandler()
  {
    return droid4mizer.getHandler();
  }

  @Override
  public SharedPreferences getPreferences()
  {
    return droid4mizer.getPreferences();
  }

  @Override
  public void registerBroadcastListeners(AppPublics.BroadcastListener[] broadcastListeners)
  {
    droid4mizer.registerBroadcastListeners(broadcastListeners);
  }

  @Override
  public boolean isFirstLifeCycle()
  {
    return droid4mizer.isFirstLifeCycle();
  }

  @Override
  public void refreshBusinessObjectsAndDisplay(boolean retrieveBusinessObjects, Runnable onOver, boolean immediately)
  {
    droid4mizer.refreshBusinessObjectsAndDisplay(retrieveBusinessObjects, onOver, immediately);
  }

  /**
   * Does nothing: a dialog may bind its views elsewhere.
   */
  @Override
  public void onRetrieveDisplayObjects()
  {
  }

  /**
   * Does nothing: a dialog may have no business objects.
   */
  @Override
  public void onRetrieveBusinessObjects()
      throws BusinessObjectUnavailableException
  {
  }

  /**
   * Does nothing.
   */
  @Override
  public void onFulfillDisplayObjects()
  {
  }

  /**
   * Does nothing.
   */
  @Override
  public void onSynchronizeDisplayObjects()
  {
  }

}
