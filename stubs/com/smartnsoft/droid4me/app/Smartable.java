// Stand-in for droid4me's Smartable (the library is not served): only what the app calls.
package com.smartnsoft.droid4me.app;

import com.smartnsoft.droid4me.LifeCycle;
import com.smartnsoft.droid4me.log.Logger;
import com.smartnsoft.droid4me.log.LoggerFactory;

/**
 * A screen entity (activity or fragment) run by the framework: see {@link Droid4mizer}.
 */
public interface Smartable<AggregateClass>
    extends Smarted<AggregateClass>, LifeCycle
{

  Logger log = LoggerFactory.getInstance("Smartable");

  /**
   * Registers listeners on the {@link com.smartnsoft.droid4me.support.v4.content.LocalBroadcastManager local broadcasts}; they are
   * unregistered when the entity is destroyed.
   */
  void registerBroadcastListeners(AppPublics.BroadcastListener[] broadcastListeners);

  /**
   * @return {@code true} while the entity, created from scratch (not restored), has not completed its first display
   */
  boolean isFirstLifeCycle();

}
