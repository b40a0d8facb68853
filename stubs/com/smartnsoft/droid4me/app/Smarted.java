// Stand-in for droid4me's Smarted (the library is not served): only what the app calls.
package com.smartnsoft.droid4me.app;

import android.content.SharedPreferences;
import android.os.Handler;

/**
 * An entity that carries an aggregate, a main-thread handler and the application preferences.
 */
public interface Smarted<AggregateClass>
{

  AggregateClass getAggregate();

  void setAggregate(AggregateClass aggregate);

  /**
   * @return a handler bound to the main thread
   */
  Handler getHandler();

  /**
   * @return the default shared preferences of the application
   */
  SharedPreferences getPreferences();

}
