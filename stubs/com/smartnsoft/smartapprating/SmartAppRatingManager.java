// Stand-in for Smart&Soft's SmartAppRatingManager (the library is not served): counts sessions, fetches the rating
// configuration and opens the rating popup when its rules allow.
package com.smartnsoft.smartapprating;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.smartnsoft.smartapprating.bo.Configuration;

/**
 * The state lives in the default SharedPreferences, under keys starting with {@code SmartAppRating_}; the application
 * writes {@link #LAST_CRASH_TIMESTAMP_PREFERENCE_KEY} itself when it crashes.
 */
public final class SmartAppRatingManager
{

  public static final class Builder
  {

    private final Context context;

    private boolean isInDevelopmentMode;

    private String applicationId;

    private String applicationVersionName;

    private Class<? extends AbstractSmartAppRatingActivity> ratePopupActivity;

    private String configurationFileURL;

    public Builder(Context context)
    {
      this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * In development mode, the manager logs each step and why the popup is shown or not.
     */
    public Builder setIsInDevelopmentMode(boolean isInDevelopmentMode)
    {
      this.isInDevelopmentMode = isInDevelopmentMode;
      return this;
    }

    /**
     * The store identifier of the application, used to open its store page.
     */
    public Builder setApplicationId(String applicationId)
    {
      this.applicationId = applicationId;
      return this;
    }

    /**
     * Once the user has rated this version, the popup is not shown again until the version changes.
     */
    public Builder setApplicationVersionName(String applicationVersionName)
    {
      this.applicationVersionName = applicationVersionName;
      return this;
    }

    public Builder setRatePopupActivity(Class<? extends AbstractSmartAppRatingActivity> ratePopupActivity)
    {
      this.ratePopupActivity = ratePopupActivity;
      return this;
    }

    /**
     * The configuration is read from {@code baseURL} joined with {@code filePath}.
     */
    public Builder setConfigurationFileURL(String baseURL, String filePath)
    {
      final boolean baseSlash = baseURL.endsWith("/");
      final boolean pathSlash = filePath.startsWith("/");
      configurationFileURL = baseSlash && pathSlash ? baseURL + filePath.substring(1) : baseURL + (baseSlash || pathSlash ? "" : "/") + filePath;
      return this;
    }

    public SmartAppRatingManager build()
    {
      if (ratePopupActivity == null || configurationFileURL == null || applicationId == null)
      {
        throw new IllegalStateException("The rate popup activity, the configuration file URL and the application id must be set");
      }
      return new SmartAppRatingManager(this);
    }

  }

  public static final String NUMBER_OF_SESSION_PREFERENCE_KEY = "SmartAppRating_numberOfSession";

  public static final String LAST_CRASH_TIMESTAMP_PREFERENCE_KEY = "SmartAppRating_lastCrashTimestamp";

  public static final String LAST_LATER_TIMESTAMP_PREFERENCE_KEY = "SmartAppRating_lastLaterTimestamp";

  public static final String RATED_VERSION_NAME_PREFERENCE_KEY = "SmartAppRating_ratedVersionName";

  static final String CONFIGURATION_EXTRA = "SmartAppRating_configuration";

  static final String APPLICATION_ID_EXTRA = "SmartAppRating_applicationId";

  static final String APPLICATION_VERSION_NAME_EXTRA = "SmartAppRating_applicationVersionName";

  private static final String TAG = "SmartAppRatingManager";

  /**
   * To be called once per application start.
   */
  public static void increaseNumberOfSession(SharedPreferences preferences)
  {
    preferences.edit().putInt(NUMBER_OF_SESSION_PREFERENCE_KEY, preferences.getInt(NUMBER_OF_SESSION_PREFERENCE_KEY, 0) + 1).apply();
  }

  private final Context context;

  private final boolean isInDevelopmentMode;

  private final String applicationId;

  private final String applicationVersionName;

  private final Class<? extends AbstractSmartAppRatingActivity> ratePopupActivity;

  private final String configurationFileURL;

  private final ExecutorService executor = Executors.newSingleThreadExecutor();

  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  private SmartAppRatingManager(Builder builder)
  {
    context = builder.context;
    isInDevelopmentMode = builder.isInDevelopmentMode;
    applicationId = builder.applicationId;
    applicationVersionName = builder.applicationVersionName;
    ratePopupActivity = builder.ratePopupActivity;
    configurationFileURL = builder.configurationFileURL;
  }

  /**
   * Downloads the configuration in the background, then, on the main thread, starts the popup activity if the rules of
   * the configuration allow it. Failures are only logged.
   */
  public void fetchConfigurationAndTryToDisplayPopup()
  {
    executor.execute(new Runnable()
    {
      @Override
      public void run()
      {
        final Configuration configuration;
        try
        {
          configuration = fetchConfiguration();
        }
        catch (Exception exception)
        {
          Log.w(TAG, "Cannot fetch the rating configuration from '" + configurationFileURL + "'", exception);
          return;
        }
        mainHandler.post(new Runnable()
        {
          @Override
          public void run()
          {
            if (shouldDisplayPopup(configuration) == true)
            {
              context.startActivity(new Intent(context, ratePopupActivity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                  .putExtra(CONFIGURATION_EXTRA, configuration).putExtra(APPLICATION_ID_EXTRA, applicationId)
                  .putExtra(APPLICATION_VERSION_NAME_EXTRA, applicationVersionName));
            }
          }
        });
      }
    });
  }

  private Configuration fetchConfiguration()
      throws Exception
  {
    final HttpURLConnection connection = (HttpURLConnection) new URL(configurationFileURL).openConnection();
    connection.setConnectTimeout(10000);
    connection.setReadTimeout(20000);
    try
    {
      final int statusCode = connection.getResponseCode();
      if (statusCode >= 400)
      {
        throw new IllegalStateException("The server answered " + statusCode);
      }
      try (InputStream inputStream = connection.getInputStream())
      {
        return new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false).readValue(inputStream, Configuration.class);
      }
    }
    finally
    {
      connection.disconnect();
    }
  }

  private boolean shouldDisplayPopup(Configuration configuration)
  {
    final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    final long now = System.currentTimeMillis();
    final String reason;
    if (configuration.rateAppDisabled == true)
    {
      reason = "the rating is disabled";
    }
    else if (preferences.getInt(NUMBER_OF_SESSION_PREFERENCE_KEY, 0) < configuration.numberOfSessionBeforeShowingPopup)
    {
      reason = "there have not been enough sessions";
    }
    else if (now - preferences.getLong(LAST_CRASH_TIMESTAMP_PREFERENCE_KEY, 0) < TimeUnit.DAYS.toMillis(configuration.numberOfDaysBeforeShowingPopupAfterCrash))
    {
      reason = "the application crashed recently";
    }
    else if (now - preferences.getLong(LAST_LATER_TIMESTAMP_PREFERENCE_KEY, 0) < TimeUnit.DAYS.toMillis(configuration.numberOfDaysBeforeShowingPopupAfterLater))
    {
      reason = "the user chose 'later' recently";
    }
    else if (applicationVersionName != null && applicationVersionName.equals(preferences.getString(RATED_VERSION_NAME_PREFERENCE_KEY, null)) == true)
    {
      reason = "the user has already rated this version";
    }
    else
    {
      reason = null;
    }
    if (isInDevelopmentMode == true)
    {
      Log.d(TAG, reason == null ? "The rating popup is shown" : "The rating popup is not shown: " + reason);
    }
    return reason == null;
  }

}
