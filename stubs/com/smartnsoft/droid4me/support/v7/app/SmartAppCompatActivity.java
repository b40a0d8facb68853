// Stand-in for droid4me's SmartAppCompatActivity (the library is not served): only what the app calls.
package com.smartnsoft.droid4me.support.v7.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;

import com.smartnsoft.droid4me.app.AppPublics;
import com.smartnsoft.droid4me.app.Droid4mizer;
import com.smartnsoft.droid4me.app.SmartableActivity;

/**
 * An {@link AppCompatActivity} run by the framework: its life cycle goes through a {@link Droid4mizer}, and the system services it hands out
 * go through the application {@link com.smartnsoft.droid4me.app.ActivityController.SystemServiceProvider}.
 */
public abstract class SmartAppCompatActivity<AggregateClass>
    extends AppCompatActivity
    implements SmartableActivity<AggregateClass>
{

  private final Droid4mizer<AggregateClass> droid4mizer = new Droid4mizer<>(this);

  private Object layoutInflater;

  @Override
  protected void onCreate(final Bundle savedInstanceState)
  {
    droid4mizer.onCreate(() -> super.onCreate(savedInstanceState), savedInstanceState);
  }

  @Override
  protected void onStart()
  {
    super.onStart();
    droid4mizer.onStart();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    droid4mizer.onResume();
  }

  @Override
  protected void onPause()
  {
    droid4mizer.onPause();
    super.onPause();
  }

  @Override
  protected void onStop()
  {
    droid4mizer.onStop();
    super.onStop();
  }

  @Override
  protected void onDestroy()
  {
    droid4mizer.onDestroy();
    super.onDestroy();
  }

  @Override
  public Object getSystemService(String name)
  {
    final Object systemService = super.getSystemService(name);
    if (droid4mizer == null)
    {
      // Still being constructed
      return systemService;
    }
    if (Context.LAYOUT_INFLATER_SERVICE.equals(name) == true)
    {
      // The inflater is wrapped once, so that what is installed on it stays
      if (layoutInflater == null)
      {
        layoutInflater = droid4mizer.getSystemService(name, systemService);
      }
      return layoutInflater;
    }
    return droid4mizer.getSystemService(name, systemService);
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

  /**
   * @return whether the activity is neither finishing nor destroyed
   */
  public boolean isAlive()
  {
    return isFinishing() == false && isDestroyed() == false;
  }

  @Override
  public void refreshBusinessObjectsAndDisplay(boolean retrieveBusinessObjects, Runnable onOver, boolean immediately)
  {
    droid4mizer.refreshBusinessObjectsAndDisplay(retrieveBusinessObjects, onOver, immediately);
  }

}
