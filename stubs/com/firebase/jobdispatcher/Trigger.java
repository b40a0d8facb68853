// Stand-in for Firebase JobDispatcher's Trigger (the library is not served): only what the app calls.
package com.firebase.jobdispatcher;

public final class Trigger
{

  /** Runs the job as soon as it is scheduled. */
  public static final Trigger NOW = new Trigger();

  private Trigger()
  {
  }

}
