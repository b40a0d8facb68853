// Stand-in for Smart&Soft's AbstractSmartAppRatingActivity (the library is not served): the rating popup, with the hooks
// the application overrides.
package com.smartnsoft.smartapprating;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import com.smartnsoft.smartapprating.bo.Configuration;

/**
 * The popup started by {@link SmartAppRatingManager}. Its layout ({@link #getLayoutId()}) has a first screen where the
 * user picks stars and a second screen, shown by the subclass, that leads to the store or to the support e-mail.
 * <p>
 * The views are found by their id names, which the layout must use: {@code firstScreen}, {@code firstScreenTitle},
 * {@code firstScreenParagraph}, {@code firstScreenLaterButton}, {@code ratingBar} (a RatingBar), {@code secondScreen},
 * {@code secondScreenTitle}, {@code secondScreenParagraph}, {@code secondScreenActionButton} and
 * {@code secondScreenLaterButton}; the text views are optional.
 * </p>
 */
public abstract class AbstractSmartAppRatingActivity
    extends Activity
{

  private static final String TAG = "SmartAppRating";

  protected Configuration configuration;

  protected View firstScreen;

  protected View secondScreen;

  private TextView firstScreenTitle;

  private TextView firstScreenParagraph;

  private TextView firstScreenLaterButton;

  private TextView secondScreenTitle;

  private TextView secondScreenParagraph;

  private TextView secondScreenActionButton;

  private TextView secondScreenLaterButton;

  private float rating;

  private String applicationId;

  private String applicationVersionName;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    configuration = (Configuration) getIntent().getSerializableExtra(SmartAppRatingManager.CONFIGURATION_EXTRA);
    if (configuration == null)
    {
      Log.w(TAG, "The rating popup was started without its configuration");
      finish();
      return;
    }
    applicationId = getIntent().getStringExtra(SmartAppRatingManager.APPLICATION_ID_EXTRA);
    applicationVersionName = getIntent().getStringExtra(SmartAppRatingManager.APPLICATION_VERSION_NAME_EXTRA);
    setContentView(getLayoutId());
    firstScreen = findViewByName("firstScreen");
    firstScreenTitle = findViewByName("firstScreenTitle");
    firstScreenParagraph = findViewByName("firstScreenParagraph");
    firstScreenLaterButton = findViewByName("firstScreenLaterButton");
    secondScreen = findViewByName("secondScreen");
    secondScreenTitle = findViewByName("secondScreenTitle");
    secondScreenParagraph = findViewByName("secondScreenParagraph");
    secondScreenActionButton = findViewByName("secondScreenActionButton");
    secondScreenLaterButton = findViewByName("secondScreenLaterButton");
    final RatingBar ratingBar = findViewByName("ratingBar");

    if (secondScreen != null)
    {
      // The subclass reveals it, e.g. by scaling it up.
      secondScreen.setVisibility(View.GONE);
      secondScreen.setScaleX(0f);
      secondScreen.setScaleY(0f);
    }
    if (ratingBar != null)
    {
      ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener()
      {
        @Override
        public void onRatingChanged(RatingBar bar, float newRating, boolean fromUser)
        {
          rating = newRating;
          onRatingDone(newRating);
        }
      });
    }
    final View.OnClickListener laterListener = new View.OnClickListener()
    {
      @Override
      public void onClick(View view)
      {
        onLater();
      }
    };
    if (firstScreenLaterButton != null)
    {
      firstScreenLaterButton.setOnClickListener(laterListener);
    }
    if (secondScreenLaterButton != null)
    {
      secondScreenLaterButton.setOnClickListener(laterListener);
    }
    if (secondScreenActionButton != null)
    {
      secondScreenActionButton.setOnClickListener(new View.OnClickListener()
      {
        @Override
        public void onClick(View view)
        {
          onSecondScreenAction();
        }
      });
    }
    setFirstScreenContent(configuration);
    sendAnalyticsEvent("SmartAppRating_popupDisplayed", createAnalyticsBundle());
  }

  protected abstract int getLayoutId();

  /**
   * Fills the first screen; called once the views are found.
   */
  protected abstract void setFirstScreenContent(Configuration configuration);

  /**
   * Fills the second screen once the user has rated.
   *
   * @param isPositiveRating whether the rating reaches {@link Configuration#minimumNumberOfStarBeforeRedirectToStore}
   */
  protected abstract void setSecondViewContent(Configuration configuration, boolean isPositiveRating);

  /**
   * @return the e-mail to the support, started after a negative rating
   */
  protected abstract Intent createSupportEmailIntent();

  /**
   * Does nothing by default.
   */
  protected void sendAnalyticsEvent(String eventName, Bundle bundle)
  {
  }

  /**
   * @return the current date for the analytics events; ISO 8601 by default
   */
  protected String getDateForAnalytics()
  {
    return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).format(new Date());
  }

  /**
   * Called each time the user changes the stars.
   */
  protected void onRatingDone(float rating)
  {
  }

  /**
   * @return the version code sent with the analytics events; the installed package's by default
   */
  @SuppressWarnings("deprecation")
  protected int getVersionCode()
  {
    try
    {
      return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
    }
    catch (PackageManager.NameNotFoundException exception)
    {
      return 0;
    }
  }

  /**
   * Reports the rating the user has chosen.
   */
  protected void sendUserSetRating(int rating)
  {
    final Bundle bundle = createAnalyticsBundle();
    bundle.putInt("rating", rating);
    sendAnalyticsEvent("SmartAppRating_userSetRating", bundle);
  }

  /**
   * @return the type of the active network ("WIFI", "MOBILE"...), or "NONE"
   */
  @SuppressWarnings("deprecation")
  protected String getConnectivityNetworkType()
  {
    final ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    final NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
    return networkInfo == null || networkInfo.isConnected() == false ? "NONE" : networkInfo.getTypeName();
  }

  protected void setFirstScreenTitle(String text)
  {
    setText(firstScreenTitle, text);
  }

  protected void setFirstScreenParagraph(String text)
  {
    setText(firstScreenParagraph, text);
  }

  protected void setFirstScreenLaterButtonText(String text)
  {
    setText(firstScreenLaterButton, text);
  }

  protected void setSecondScreenTitle(String text)
  {
    setText(secondScreenTitle, text);
  }

  protected void setSecondScreenParagraph(String text)
  {
    setText(secondScreenParagraph, text);
  }

  protected void setSecondScreenActionButtonText(String text)
  {
    setText(secondScreenActionButton, text);
  }

  protected void setSecondScreenLaterButtonText(String text)
  {
    setText(secondScreenLaterButton, text);
  }

  /**
   * Remembers the choice, so that the popup waits before showing again, and closes.
   */
  private void onLater()
  {
    PreferenceManager.getDefaultSharedPreferences(this).edit().putLong(SmartAppRatingManager.LAST_LATER_TIMESTAMP_PREFERENCE_KEY, System.currentTimeMillis()).apply();
    sendAnalyticsEvent("SmartAppRating_later", createAnalyticsBundle());
    finish();
  }

  /**
   * Opens the store page after a positive rating, the support e-mail otherwise; the version then counts as rated.
   */
  private void onSecondScreenAction()
  {
    final boolean isPositiveRating = rating >= configuration.minimumNumberOfStarBeforeRedirectToStore;
    final Intent intent = isPositiveRating == true ? new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + applicationId))
        : createSupportEmailIntent();
    try
    {
      startActivity(intent);
    }
    catch (ActivityNotFoundException exception)
    {
      if (isPositiveRating == true)
      {
        try
        {
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + applicationId)));
        }
        catch (ActivityNotFoundException otherException)
        {
          Log.w(TAG, "No activity can open the store page", otherException);
        }
      }
      else
      {
        Log.w(TAG, "No activity can send the support e-mail", exception);
      }
    }
    PreferenceManager.getDefaultSharedPreferences(this).edit().putString(SmartAppRatingManager.RATED_VERSION_NAME_PREFERENCE_KEY, applicationVersionName).apply();
    sendAnalyticsEvent(isPositiveRating == true ? "SmartAppRating_store" : "SmartAppRating_supportEmail", createAnalyticsBundle());
    finish();
  }

  private Bundle createAnalyticsBundle()
  {
    final Bundle bundle = new Bundle();
    bundle.putString("date", getDateForAnalytics());
    bundle.putInt("versionCode", getVersionCode());
    return bundle;
  }

  @SuppressWarnings("unchecked")
  private <T extends View> T findViewByName(String idName)
  {
    final int id = getResources().getIdentifier(idName, "id", getPackageName());
    return id == 0 ? null : (T) findViewById(id);
  }

  private static void setText(TextView textView, String text)
  {
    if (textView != null)
    {
      textView.setText(text);
    }
  }

}
