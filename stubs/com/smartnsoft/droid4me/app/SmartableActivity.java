// Stand-in for droid4me's SmartableActivity (the library is not served): only what the app calls.
package com.smartnsoft.droid4me.app;

/**
 * Marks the {@link Smartable} entities which are activities.
 */
public interface SmartableActivity<AggregateClass>
    extends Smartable<AggregateClass>
{

}
