package com.evnerel.dieselist;

import com.evnerel.dieselist.app.DieselistActivityAggregate;
import com.smartnsoft.droid4me.support.v7.app.SmartAppCompatActivity;

/**
 * The base of every Dieselist activity, aggregated with a {@link DieselistActivityAggregate}.
 */
public abstract class AbstractDieselistActivity
    extends SmartAppCompatActivity<DieselistActivityAggregate>
{

  /**
   * Whether the PIN code is asked when the app comes back to the foreground on this activity; it is turned off while
   * an external screen (camera, gallery, Snapchat) that the activity opened is shown.
   */
  public boolean isRequirePinCodeEnable = true;

}
