/*
 * Reads which back-end environment is in use, stored by name in the shared preferences; the outer
 * class only holds static members and is never instantiated.
 */
package com.evnerel.dieselist;

import android.content.SharedPreferences;

/**
 * The development settings: the back-end environment the web services are called on.
 */
public final class DevelopmentSettingsActivity
{

  /**
   * Each environment has its assets file {@code <name>-DieselistServices.properties}.
   */
  public enum DieselistEnvironment
  {
    Development
  }

  private static final String ENVIRONMENT_PREFERENCE_KEY = "dieselistEnvironment";

  /**
   * @return the environment kept in the preferences, {@link DieselistEnvironment#Development} by default
   */
  public static DieselistEnvironment getEnvironment(SharedPreferences preferences)
  {
    // The stored name goes through valueOf, so it must match a constant's name exactly; any other
    // stored string makes valueOf throw IllegalArgumentException.
    return DieselistEnvironment.valueOf(preferences.getString(ENVIRONMENT_PREFERENCE_KEY, DieselistEnvironment.Development.name()));
  }

  private DevelopmentSettingsActivity()
  {
  }

}
