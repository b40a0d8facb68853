/*
 * Sets up the application process and supplies the hooks the activity framework asks for. onCreate
 * enables Firebase offline persistence and bundled emoji support before calling the superclass.
 * onCreateCustom then fills the static state read by the getters here: device flags, the token
 * keeper, the services configuration, the sync account, persistence and bitmap-download settings,
 * crash reporting and the rating manager. For each activity, the redirector may swap in a login,
 * sign-up or PIN screen, one composite interceptor fans lifecycle events out to four listeners,
 * the exception handler reports and routes failures, and a wrapped inflater applies fonts to text
 * views.
 */
package com.evnerel.dieselist;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.emoji.bundled.BundledEmojiCompatConfig;
import androidx.emoji.text.EmojiCompat;
import androidx.multidex.MultiDex;
import androidx.preference.PreferenceManager;

import com.bumptech.glide.Glide;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.iid.FirebaseInstanceId;
import com.evnerel.dieselist.app.DieselistActivityAggregate;
import com.evnerel.dieselist.app.DieselistConnectivityListener;
import com.evnerel.dieselist.app.DieselistFragmentAggregate;
import com.evnerel.dieselist.app.DieselistInterceptor;
import com.evnerel.dieselist.app.IdlenessManagerInterceptor;
import com.evnerel.dieselist.fragment.LockPassFragment;
import com.evnerel.dieselist.fragment.PinCodeFragment;
import com.evnerel.dieselist.utils.ActivityControllerHelper;
import com.evnerel.dieselist.viewmodel.GeocodedAddress;
import com.evnerel.dieselist.ws.DieselistServices;
import com.smartnsoft.droid4me.LifeCycle;
import com.smartnsoft.droid4me.analytics.AnalyticsSender;
import com.smartnsoft.droid4me.app.ActivityController;
import com.smartnsoft.droid4me.app.ConnectivityListener;
import com.smartnsoft.droid4me.app.Droid4mizer;
import com.smartnsoft.droid4me.app.ExceptionHandlers;
import com.smartnsoft.droid4me.app.SmartApplication;
import com.smartnsoft.droid4me.app.SmartCommands;
import com.smartnsoft.droid4me.app.Smartable;
import com.smartnsoft.droid4me.app.Smarted;
import com.smartnsoft.droid4me.bo.Business;
import com.smartnsoft.droid4me.cache.DbPersistence;
import com.smartnsoft.droid4me.cache.Persistence;
import com.smartnsoft.droid4me.cache.Values;
import com.smartnsoft.droid4me.config.ConfigurationLoader;
import com.smartnsoft.droid4me.content.TokenKeeper;
import com.smartnsoft.droid4me.download.BasisDownloadInstructions;
import com.smartnsoft.droid4me.download.BitmapDownloader;
import com.smartnsoft.droid4me.download.DownloadInstructions;
import com.smartnsoft.droid4me.download.DownloadSpecs;
import com.smartnsoft.droid4me.ext.app.LoadingAndErrorInterceptor;
import com.smartnsoft.droid4me.ext.widget.SmartRowListAdapter;
import com.smartnsoft.droid4me.ws.WebServiceCaller;
import com.smartnsoft.droid4me.ws.WebServiceClient;
import com.smartnsoft.layoutinflator.graphics.TypefaceManager;
import com.smartnsoft.layoutinflator.view.SmartLayoutInflater;
import com.smartnsoft.smartapprating.SmartAppRatingManager;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.apache.commons.io.FileUtils;

/**
 * The static fields below are assigned in onCreateCustom, so their getters return null until the
 * application object has been created in the current process.
 */
public final class DieselistApplication extends SmartApplication
{

    /**
     * The authority for the sync adapter's content provider
     */
    public final static String AUTHORITY = "fr.evnerel.dieselist.provider";

    /**
     * An account type, in the form of a domain name
     */
    public final static String ACCOUNT_TYPE = "dieselist.fr";

    public static final String LOGGED_OUT_ACTION = "loogedOutAction\uFE0F\uFE0F";

    /**
     * Instructions which read and store the downloaded images through the images persistence instance.
     */
    public static final DownloadInstructions.Instructions CACHE_IMAGE_INSTRUCTIONS = new CacheInstructions();

    /**
     * Indexes into the three persistence arrays set in onCreateCustom: 0 is the data table and 1
     * the images table, both in the same cache.db under the external cache directory.
     */
    public static final int DATA_PERSISTENCE_INSTANCE = 0;
    public static final int IMAGES_PERSISTENCE_INSTANCE = 1;

    /**
     * Index 2 is the user table, kept in its own file under the internal files directory.
     */
    public static final int USER_PERSISTENCE_INSTANCE = 2;

    /**
     * Kept apart from cache.db and placed under getFilesDir rather than a cache directory, so the
     * deletion of the cache directories in logOut does not remove this file.
     */
    private static final String USER_DATA_FILE_NAME = "user.db";

    /**
     * Tells whether the application is in background.
     */
    private static boolean isAppOnBackground;
    /**
     * Private and static, so other classes reach it only through the accessors below; it starts
     * false in each new process.
     */
    private static boolean hasPersistenceEnabled;
    /**
     * The handle for the {@link ConnectivityListener}.
     */
    private ConnectivityListener connectivityListener;
    /**
     * Built with the application object; onCreateCustom sets its isEnabled, and it is one of the
     * four receivers of every lifecycle event in getInterceptor.
     */
    private final DummyAnalyticsSender<Bundle> analyticsSender = new DummyAnalyticsSender<Bundle>();
    /**
     * Created lazily by getTypefaceManager rather than in onCreateCustom, so fonts can be
     * requested before that point.
     */
    private static TypefaceManager<Typefaces> typefaceManager;
    private static ApplicationConstants applicationConstants;

    /**
     * Created in onCreateCustom and shared with the services singleton; the redirector reads and
     * discards the PickImagePermission token through it.
     */
    private static TokenKeeper<DieselistServices.TokenKind> tokenKeeper;
    /**
     * Holds the Account returned by createSyncAccount during onCreateCustom.
     */
    private static Account account;
    private static SmartAppRatingManager smartAppRatingManager;
    /**
     * A service which provides an easy access to the different defined fonts used by the application.
     */
    public static class Typefaces
            extends TypefaceManager.SimpleTypefaceable
    {

        /**
         * Each constant names a font file loaded from the assets folder. The inflater hook in
         * getSystemServiceProvider maps attribute values 0 to 12 onto thirteen of these constants;
         * Alsscrp, Darleston and BirdOfParadise have no attribute value there.
         */
        public static final Typefaces RobotoBold = new Typefaces(TypefaceManager.TypefaceLocation.Assets,
                "Roboto-Bold.ttf");

        public static final Typefaces RobotoCondensedRegular = new Typefaces(TypefaceManager.TypefaceLocation.Assets,
                "RobotoCondensed-Regular.ttf");

        public static final Typefaces RobotoLight = new Typefaces(TypefaceManager.TypefaceLocation.Assets, "Roboto-Light.ttf");

        public static final Typefaces RobotoMedium = new Typefaces(TypefaceManager.TypefaceLocation.Assets,
                "Roboto-Medium.ttf");

        public static final Typefaces RobotoItalic = new Typefaces(TypefaceManager.TypefaceLocation.Assets,
                "Roboto-Italic.ttf");

        public static final Typefaces Alsscrp = new Typefaces(TypefaceManager.TypefaceLocation.Assets,
                "alsscrp.ttf");

        public static final Typefaces Darleston = new Typefaces(TypefaceManager.TypefaceLocation.Assets,
                "Darleston.otf");

        public static final Typefaces BirdOfParadise = new Typefaces(TypefaceManager.TypefaceLocation.Assets,
                "Birds-of-Paradise.ttf");

        public static final Typefaces chatteaMaman = new Typefaces(TypefaceManager.TypefaceLocation.Assets,
                "chatte_a_maman.ttf");

        public static final Typefaces RobotoBoldItalic = new Typefaces(TypefaceManager.TypefaceLocation.Assets,
                "Roboto-BoldItalic.ttf");

        public static final Typefaces RobotoRegular = new Typefaces(TypefaceManager.TypefaceLocation.Assets,
                "Roboto-Regular.ttf");

        public static final Typefaces RobotoThin = new Typefaces(TypefaceManager.TypefaceLocation.Assets,
                "Roboto-Thin.ttf");

        public static final Typefaces AvenirHeavy = new Typefaces(TypefaceManager.TypefaceLocation.Assets,
                "Avenir-Heavy.ttf");

        public static final Typefaces OpenSansRegular = new Typefaces(TypefaceManager.TypefaceLocation.Assets,
                "OpenSans-Regular.ttf");

        public static final Typefaces NotoColorEmoji = new Typefaces(TypefaceManager.TypefaceLocation.Assets,
                "NotoColorEmoji.ttf");

        public static final Typefaces RobotoBlack = new Typefaces(TypefaceManager.TypefaceLocation.Assets,
                "Roboto-Black.ttf");


        /**
         * Private, so the static constants above are the only instances.
         */
        private Typefaces(TypefaceManager.TypefaceLocation typefaceLocation, String typefaceName)
        {
            super(typefaceLocation, typefaceName);
        }
    }

    /**
     * Adds a crop flag to the width, height and scale type kept by the superclass.
     */
    public static final class ResizeImageSpecs
            extends DownloadSpecs.SizedImageSpecs
    {

        public final boolean isCrop;

        public ResizeImageSpecs(int width, int height, int scaleType, boolean crop)
        {
            super(width, height, scaleType);
            isCrop = crop;
        }
    }

    /**
     * Carries a geocoded address along with the sized image specs held by the superclass.
     */
    public static final class GoogleMapsImageSpecs
            extends DownloadSpecs.SizedImageSpecs
    {

        public final GeocodedAddress geocodedAddress;

        public GoogleMapsImageSpecs(int height, int width, int scaleType, GeocodedAddress geocodedAddress)
        {
            super(height, width, scaleType);
            this.geocodedAddress = geocodedAddress;
        }
    }

    /**
     * Device-class flags read once from boolean resources, so they follow the resource qualifiers
     * of the configuration in effect when onCreateCustom runs; being final, they are not refreshed
     * on later configuration changes.
     */
    public static final class ApplicationConstants
    {

        /**
         * {@code true} if the application is run on a smartphone device.
         */
        public final boolean isSmartphone;

        public final boolean isPhablet;

        /**
         * {@code true} if the application is run on a tablet device.
         */
        public final boolean isTablet;

        /**
         * {@code true} if the screen can be rotated.
         */
        public final boolean canRotate;

        private ApplicationConstants(Resources resources)
        {
            isSmartphone = resources.getBoolean(R.bool.isSmartphone);
            isPhablet = resources.getBoolean(R.bool.isPhablet);
            isTablet = resources.getBoolean(R.bool.isTablet);
            canRotate = resources.getBoolean(R.bool.canRotate);
        }
    }

    public interface AccessControl
    {
    }

    /**
     * All the {@link Activity activities} which implement this interface require a PIN Code to be created when none is saved and the lock pass is enabled.
     */
    public interface RequiresPinCode
    {
    }

    public interface NoRequirePinCode
    {

    }

    /**
     * All the {@link Activity activities} which implement this interface belong to the user registration process, so they are not redirected when the user is not logged in.
     */
    public interface BelongsToUserRegistration
    {
    }

    public static boolean isAppOnBackground()
    {
        return isAppOnBackground;
    }

    public static void setIsAppOnBackground(boolean isAppOnBackground)
    {
        DieselistApplication.isAppOnBackground = isAppOnBackground;
    }

    public static boolean isHasPersistenceEnabled()
    {
        return hasPersistenceEnabled;
    }

    public static void setHasPersistenceEnabled(boolean hasPersistenceEnabled)
    {
        DieselistApplication.hasPersistenceEnabled = hasPersistenceEnabled;
    }

    /**
     * An analytics sender which sends nothing.
     */
    private final static class DummyAnalyticsSender<DictionaryType>
            implements AnalyticsSender<DictionaryType>, ActivityController.Interceptor
    {

        public boolean isEnabled;

        /**
         * Every callback in this sender has an empty body, so events, errors and lifecycle calls
         * routed here are dropped.
         */
        @Override
        public void logEvent(Context applicationContext, String eventId, DictionaryType parameters)
        {
        }

        @Override
        public void logError(Context applicationContext, String eventId, DictionaryType parameters)
        {
        }

        @Override
        public void onStartActivity(Activity activity, String eventId, DictionaryType parameters)
        {
        }

        @Override
        public void onEndActivity(Activity activity)
        {
        }

        @Override
        public void onLifeCycleEvent(Activity activity, Object lifeCycleListener, InterceptorEvent event)
        {
        }
    }


    /**
     * Builds a new text bundle from string resources on each call; getExceptionHandler passes one
     * to the default handler, so the texts follow the locale in effect when the handler is
     * created.
     */
    @Override
    protected SmartApplication.I18N getI18N()
    {
        return new SmartApplication.I18N(getText(R.string.problem), getText(R.string.unavailableItem), getText(R.string.unavailableService), getText(R.string.connectivityProblem),
                getText(R.string.connectivityProblemRetry), getText(R.string.unhandledProblem), getString(R.string.applicationName),
                getText(R.string.dialogButton_unhandledProblem), getString(R.string.progressDialogMessage_unhandledProblem));
    }

    /**
     * Only messages at warning priority and above pass this level.
     */
    @Override
    protected int getLogLevel()
    {
        return android.util.Log.WARN;
    }

    /**
     * Handed to the default exception handler as the recipient of issue reports.
     */
    @Override
    protected String getLogReportRecipient()
    {
        return "team@mail.example";
    }

    /**
     * Creates the manager on the first call and returns that same instance on every later call.
     */
    public static TypefaceManager<Typefaces> getTypefaceManager()
    {
        if (typefaceManager == null)
        {
            typefaceManager = new TypefaceManager<Typefaces>();
        }
        return typefaceManager;
    }

    /**
     * Returns null if called before onCreateCustom has built the constants.
     */
    public static ApplicationConstants getApplicationConstants()
    {
        return applicationConstants;
    }

    public static TokenKeeper<DieselistServices.TokenKind> getTokenKeeper()
    {
        return tokenKeeper;
    }

    /**
     * MultiDex.install needs the base context, so it runs right after super.attachBaseContext and
     * before onCreate, letting classes in secondary dex files load on platforms without native
     * multidex support.
     */
    @Override
    protected void attachBaseContext(Context base)
    {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }
    public static Account getAccount()
    {
        return account;
    }

    /**
     * The redirector is asked about each activity and returns an intent to show instead, or null
     * to let the activity run. Checks run in a fixed priority and the first match wins: tutorial,
     * unvalidated Facebook sign-up, not logged in, pending image permission, PIN creation, then
     * PIN input after a return from the background.
     */
    @Override
    protected ActivityController.Redirector getActivityRedirector()
    {
        return new ActivityController.Redirector()
        {

            @Override
            public Intent getRedirection(Activity activity)
            {
                // The intent that started this activity, when one was stored; its
                // isGoingFromBackgroundExtra flag, false by default, drives the PIN input branch
                // below.
                Intent callingIntent = ActivityController.extractCallingIntent(activity);

                boolean isGoingFromBackground = false;
                if (callingIntent != null)
                {
                    isGoingFromBackground = callingIntent.getBooleanExtra("isGoingFromBackgroundExtra", false);
                }


                // The tutorial is never redirected, not even before login.
                if (activity instanceof TutorielActivity)
                {
                    return null;
                }

                //We check if the user has just signed up with his Facebook account without validating it
                boolean isSignUpProcess = LogInActivity.hasLoggedInWithFacebook(getPreferences()) && !LogInActivity.hasValidateFacebookAccount(getPreferences());

                // A Facebook login that has not been validated sends every screen except About to
                // sign-up.
                if (isSignUpProcess && !(activity instanceof AboutActivity))
                {


                    // Sign-up itself and registration screens pass through, otherwise the sign-up
                    // redirect would loop on itself. Because && binds tighter than ||, a
                    // registration activity passes even when its component name is null.
                    if (activity.getComponentName() != null && activity.getComponentName().getClassName().equals(SignUpActivity.class.getName()) || activity instanceof BelongsToUserRegistration)
                    {
                        return null;
                    }

                    // The current user id and a fromDisclaimer flag travel as extras to the
                    // sign-up screen.
                    Intent signUpIntent = new Intent(activity.getApplicationContext(), SignUpActivity.class).putExtra("dieserIdExtra", LogInActivity.getCurrentDieserId(getPreferences())).putExtra("fromDisclaimer", true);
                    return signUpIntent;
                }
                else if (!LogInActivity.hasLoggedIn(getPreferences()) && !(activity instanceof AboutActivity))
                {
                    // Same pass-through rule as above, with the disclaimer as the target that must
                    // not redirect to itself.
                    if (activity.getComponentName() != null && activity.getComponentName().getClassName().equals(DisclaimerActivity.class.getName()) || activity instanceof BelongsToUserRegistration)
                    {
                        return null;
                    }

                    return new Intent(activity.getApplicationContext(), DisclaimerActivity.class);
                }
                else if (getTokenKeeper().hasToken(DieselistServices.TokenKind.PickImagePermission))
                {
                    // The token is discarded before returning, so this redirect happens once per
                    // token; without the discard every later activity would be sent back to
                    // sign-up.
                    getTokenKeeper().discardToken(DieselistServices.TokenKind.PickImagePermission);
                    Long dieserId = LogInActivity.getCurrentDieserId(getPreferences());
                    return new Intent(activity, SignUpActivity.class).putExtra("dieserIdExtra", dieserId).putExtra("fromPermission", true);
                }
                else if (!PinCodeFragment.hasSavedPin(getPreferences()) && activity instanceof RequiresPinCode && LockPassFragment.isLockPassEnabled(getPreferences()))
                {

                    // Only activities marked RequiresPinCode trigger PIN creation, and only when
                    // the lock pass is on and no PIN is saved. The calling intent is forwarded
                    // under the framework's calling-intent key.
                    return new Intent(activity, PinCodeActivity.class).putExtra("statePinExtra", PinCodeFragment.StatePinCode.CreatePin).putExtra("com.smartnsoft.droid4me.callingIntent", ActivityControllerHelper.extractCallingIntent(activity));
                } else if (PinCodeFragment.hasSuccessfullyConnected() && PinCodeFragment.hasSavedPin(getPreferences()) && isGoingFromBackground)
                {

                    if (log.isDebugEnabled())
                    {
                        log.debug("DieselistApplication : activityWeakReference name equals to '" + activity.getClass().getName() + "'");
                    }

                    // The PIN input branch needs an earlier successful PIN entry, a saved PIN and
                    // the background flag from the calling intent; the activity's own
                    // canPressBackExtra, true by default, is forwarded so the PIN screen gets the
                    // same back-press rule.
                    boolean canPressBackExtra = activity.getIntent().getBooleanExtra("canPressBackExtra", true);

                    Intent pinCodeIntent = new Intent(activity, PinCodeActivity.class);
                    pinCodeIntent.putExtra("statePinExtra", PinCodeFragment.StatePinCode.InputPin);
                    pinCodeIntent.putExtra("com.smartnsoft.droid4me.callingIntent", ActivityControllerHelper.extractCallingIntent(activity));
                    pinCodeIntent.putExtra("canPressBackExtra", canPressBackExtra);
                    return pinCodeIntent;
                }
                // No rule matched, so the requested activity is shown as is.
                return null;
            }
        };
    }

    /**
     * Combines four interceptors into one; each lifecycle event is forwarded to all of them in the
     * order written below.
     */
    @Override
    protected ActivityController.Interceptor getInterceptor()
    {
        final DieselistInterceptor applicationInterceptor = new DieselistInterceptor(getApplicationContext());
        // Supplies the views and texts that the loading-and-error interceptor looks up in each
        // screen layout.
        final LoadingAndErrorInterceptor loadingAndErrorInterceptor = new LoadingAndErrorInterceptor()
        {

            @Override
            protected ErrorAndRetryManagerProvider getErrorAndRetryAttributesProvider()
            {
                return new ErrorAndRetryManagerProvider()
                {

                    @Override
                    public ErrorAndRetryManager getErrorAndRetryManager(View errorAndRetryView)
                    {
                        return new DieselistActivityAggregate.DieselistErrorAndRetryManager(errorAndRetryView);
                    }

                    @Override
                    public View getLoadingAndRetryView(View parentView)
                    {
                        // Loading and error states share one container view, found here and in
                        // getErrorAndRetryView by the same id.
                        return parentView.findViewById(R.id.loadingErrorAndRetry);
                    }

                    @Override
                    public View getLoadingView(View errorAndRetryView)
                    {
                        return errorAndRetryView.findViewById(R.id.loading);
                    }

                    @Override
                    public TextView getTextView(View errorAndRetryView)
                    {
                        return (TextView) errorAndRetryView.findViewById(R.id.text);
                    }

                    @Override
                    public View getErrorAndRetryView(View parentView)
                    {
                        return parentView.findViewById(R.id.loadingErrorAndRetry);
                    }

                    @Override
                    public View getProgressBar(View errorAndRetryView)
                    {
                        return errorAndRetryView.findViewById(fr.evnerel.dieselist.R.id.progressBar);
                    }

                    @Override
                    public CharSequence getErrorText(Context context)
                    {
                        // The default error text is the unavailable-item message.
                        return context.getString(R.string.unavailableItem);
                    }

                    @Override
                    public CharSequence getLoadingText(Context context)
                    {
                        return context.getString(R.string.loading);
                    }
                };
            }
        };

        return new ActivityController.Interceptor()
        {

            public void onLifeCycleEvent(Activity activity, Object lifeCycleListener, ActivityController.Interceptor.InterceptorEvent event)
            {
                // connectivityListener is read when each event arrives, not when this interceptor
                // is built, so it has to be assigned in onCreateCustom before the first activity
                // event or this line throws NullPointerException.
                applicationInterceptor.onLifeCycleEvent(activity, lifeCycleListener, event);
                loadingAndErrorInterceptor.onLifeCycleEvent(activity, lifeCycleListener, event);
                connectivityListener.onLifeCycleEvent(activity, lifeCycleListener, event);
                analyticsSender.onLifeCycleEvent(activity, lifeCycleListener, event);
            }
        };
    }

    /**
     * Wraps the framework's default handler: each fallback reports the throwable, which with
     * report true also goes to Crashlytics, and then defers to the superclass. The issue analyzer
     * passed in returns false for every throwable.
     */
    @Override
    protected ActivityController.ExceptionHandler getExceptionHandler()
    {

        return new ExceptionHandlers.DefaultExceptionHandler(getI18N(),
                new ActivityController.IssueAnalyzer(getApplicationContext())
                {
                    @Override
                    public boolean handleIssue(Throwable throwable)
                    {
                        return false;
                    }
                }, getLogReportRecipient())
        {
            @Override
            public boolean onActivityExceptionFallback(Activity activity, Object lifeCycleListener, Throwable throwable)
            {
                reportIssueIfNecessary(true, throwable);
                if (super.onActivityExceptionFallback(activity, lifeCycleListener, throwable) == true)
                {
                    return true;
                }
                return false;
            }

            // Chooses the first fitting case: a smart lifecycle listener inside one of the app's
            // activities shows the error in the activity or its fragment aggregate; the home
            // screen shows a refresh-impossible toast; a 4xx web service cause is shown in the
            // fragment's loading area; anything else goes to the superclass.
            @Override
            protected boolean onBusinessObjectAvailableExceptionFallback(final Activity activity, Object lifeCycleListener, LifeCycle.BusinessObjectUnavailableException exception)
            {
                reportIssueIfNecessary(true, exception);

                // The activity is asked first when it can report such errors, otherwise the
                // listener's fragment aggregate shows it. Either way the exception counts as
                // handled, even when neither of the two applies.
                if (lifeCycleListener instanceof Smartable && activity instanceof DieselistActivity)
                {
                    final Smartable aggregatedActivity = (Smartable) activity;
                    final Smartable aggregatedLifeCycle = (Smartable) lifeCycleListener;

                    if (aggregatedActivity instanceof LoadingAndErrorInterceptor.BusinessObjectUnavailableReporter)
                    {
                        ((LoadingAndErrorInterceptor.BusinessObjectUnavailableReporter) aggregatedActivity)
                                .reportBusinessObjectUnavailableException(aggregatedLifeCycle, exception);
                    }
                    else if (aggregatedLifeCycle.getAggregate() instanceof DieselistFragmentAggregate)
                    {
                        DieselistFragmentAggregate dieselistFragmentAggregate = (DieselistFragmentAggregate) aggregatedLifeCycle.getAggregate();
                        dieselistFragmentAggregate.showBusinessObjectUnavailableException(activity, aggregatedLifeCycle, exception);
                    }
                    return true;
                } else if (activity instanceof HomeActivity)
                {
                    // Toasts must be shown on the UI thread, and this handler may be called from
                    // another thread, so the toast is posted with runOnUiThread.
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Toast.makeText(activity, R.string.HomeActivity_refresh_impossible, Toast.LENGTH_SHORT).show();
                        }
                    });
                    reportIssueIfNecessary(true, exception);
                    return true;
                } else if (checkNotFoundException(activity, exception))
                {
                    return true;
                } else
                {
                    reportIssueIfNecessary(true, exception);
                }


                if (super.onBusinessObjectAvailableExceptionFallback(activity, lifeCycleListener, exception) == true)
                {
                    return true;
                }
                return false;
            }

            @Override
            protected boolean handleConnectivityProblemInCause(final Activity activity, Object lifeCycleListener, Throwable throwable,
                                                               ExceptionHandlers.AbstractExceptionHandler.ConnectivityUIExperience connectivityUIExperience)
            {
                // A business-object failure anywhere in the cause chain goes to the
                // business-object fallback instead of the connectivity flow, so it gets the
                // per-screen error display chosen there.
                Throwable rootCause = ActivityController.IssueAnalyzer.searchForCause(throwable, LifeCycle.BusinessObjectUnavailableException.class);
                if (rootCause != null)
                {
                    return this.onBusinessObjectAvailableExceptionFallback(activity, lifeCycleListener, (LifeCycle.BusinessObjectUnavailableException) rootCause);
                }
                return super.handleConnectivityProblemInCause(activity, lifeCycleListener, throwable, connectivityUIExperience);
            }

            @Override
            protected boolean onContextExceptionFallback(boolean report, Context context, Throwable throwable)
            {
                reportIssueIfNecessary(report, throwable);
                if (super.onContextExceptionFallback(report, context, throwable) == true)
                {
                    return true;
                }
                return false;
            }

            @Override
            protected boolean onExceptionFallback(boolean report, Throwable throwable)
            {
                reportIssueIfNecessary(report, throwable);
                if (super.onExceptionFallback(report, throwable) == true)
                {
                    return true;
                }
                return false;
            }

            // Checked before the superclass: an IllegalStateException in the chain while a
            // lifecycle listener is present is treated as handled, and guarded command exceptions
            // become toasts.
            @Override
            protected boolean handleOtherCauses(final Activity activity, Object lifeCycleListener, final Throwable throwable)
            {
                if (checkDetachedFragmentProblem(lifeCycleListener, throwable) == true)
                {

                    return true;
                }
                else if (checkGuardedException(activity, throwable) == true)
                {

                    return true;
                }
                return super.handleOtherCauses(activity, lifeCycleListener, throwable);
            }

            /**
             * Also logs the reported issues to Crashlytics.
             */
            @Override
            public void reportIssueIfNecessary(boolean report, Throwable throwable)
            {
                // The superclass call runs in both cases; Crashlytics only receives throwables
                // reported with report true.
                super.reportIssueIfNecessary(report, throwable);
                if (report == false)
                {
                    return;
                }

                Crashlytics.logException(throwable);

            }

            private boolean checkGuardedException(final Activity activity, final Throwable throwable)
            {
                if (throwable instanceof SmartCommands.GuardedException)
                {
                    final SmartCommands.GuardedException guardedException = (SmartCommands.GuardedException) throwable;
                    // Connectivity causes get the generic connectivity text; other guarded
                    // exceptions show their own display message, for a long toast duration.
                    final String toastMessage = ActivityController.IssueAnalyzer.isAConnectivityProblem(throwable)
                            ? DieselistApplication.this.getString(R.string.connectivityProblem) : guardedException.displayMessage;
                    activity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            Toast.makeText(activity, toastMessage, Toast.LENGTH_LONG).show();
                        }
                    });
                    return true;
                }
                return false;
            }

            private boolean checkDetachedFragmentProblem(Object lifeCycleListener, Throwable throwable)
            {
                // Returning true ends handleOtherCauses at this point, before the
                // guarded-exception check and the superclass run.
                if (lifeCycleListener != null && ActivityController.IssueAnalyzer.searchForCause(throwable,
                        IllegalStateException.class) != null)
                {
                    return true;
                }
                return false;
            }


            private boolean checkNotFoundException(Object lifeCycleListener, LifeCycle.BusinessObjectUnavailableException exception)
            {
                // searchForCause walks the cause chain; null means no web service call failure is
                // involved and the method returns false.
                WebServiceClient.CallException webServiceException = (WebServiceClient.CallException) ActivityController.IssueAnalyzer.searchForCause(exception, WebServiceClient.CallException.class);

                if (webServiceException != null)
                {
                    // Only client errors count: a 404 falls within 400 to 499 and is shown in the
                    // fragment's loading area, while a 500 returns false and continues to the
                    // report and superclass fallback.
                    if (webServiceException.getStatusCode() >= 400 && webServiceException.getStatusCode() < 500)
                    {
                        if (lifeCycleListener instanceof Smarted)
                        {
                            // The aggregate must be of the app's fragment aggregate type, or this
                            // cast throws ClassCastException.
                            DieselistFragmentAggregate aggregate = (DieselistFragmentAggregate) ((Smarted) lifeCycleListener).getAggregate();
                            aggregate.getLoadingErrorAndRetryAggregate().reportBusinessObjectUnavailableException(exception);
                            return true;
                        }
                    }
                }
                return false;
            }

        };
    }

    /**
     * Intercepts system service lookups made by activities so the layout inflater is wrapped and
     * every inflated view passes through the font hook below; all other services are returned
     * unchanged.
     */
    @Override
    protected ActivityController.SystemServiceProvider getSystemServiceProvider()
    {
        final SmartLayoutInflater.OnViewInflatedListener onViewInflatedListener = new SmartLayoutInflater.OnViewInflatedListener()
        {
            public void onViewInflated(Context context,
                                       View view, AttributeSet attrs)
            {
                if (view instanceof TextView)
                {
                    // Index 1 of the Widgets styleable holds the font choice; when the attribute
                    // is absent getInt returns the default 0, so a text view without it gets
                    // RobotoBold.
                    final TypedArray typedArray = obtainStyledAttributes(attrs, R.styleable.Widgets);
                    final int typeface = typedArray.getInt(1, 0);
                    TextView textView = (TextView) view;
                    // Recycled right after reading, as TypedArray requires; the value is already
                    // copied into typeface.
                    typedArray.recycle();

                    // Values outside 0 to 12 match no case and leave the typeface as inflated.
                    // Example: value 7 selects RobotoRegular, value 20 changes nothing.
                    switch (typeface)
                    {
                        case 0:
                            textView.setTypeface(getTypefaceManager().getTypeface(getApplicationContext(), Typefaces.RobotoBold));
                            break;
                        case 1:
                            textView.setTypeface(getTypefaceManager().getTypeface(getApplicationContext(), Typefaces.RobotoCondensedRegular));
                            break;
                        case 2:
                            textView.setTypeface(getTypefaceManager().getTypeface(getApplicationContext(), Typefaces.RobotoLight));
                            break;
                        case 3:
                            textView.setTypeface(getTypefaceManager().getTypeface(getApplicationContext(), Typefaces.RobotoMedium));
                            break;
                        case 4:
                            textView.setTypeface(getTypefaceManager().getTypeface(getApplicationContext(), Typefaces.RobotoItalic));
                            break;

                        case 5:
                            textView.setTypeface(getTypefaceManager().getTypeface(getApplicationContext(), Typefaces.chatteaMaman));
                            break;

                        case 6:
                            textView.setTypeface(getTypefaceManager().getTypeface(getApplicationContext(), Typefaces.RobotoBoldItalic));
                            break;

                        case 7:
                            textView.setTypeface(getTypefaceManager().getTypeface(getApplicationContext(), Typefaces.RobotoRegular));
                            break;

                        case 8:
                            textView.setTypeface(getTypefaceManager().getTypeface(getApplicationContext(), Typefaces.RobotoThin));
                            break;
                        case 9:
                            textView.setTypeface(getTypefaceManager().getTypeface(getApplicationContext(), Typefaces.AvenirHeavy));
                            break;
                        case 10:
                            textView.setTypeface(getTypefaceManager().getTypeface(getApplicationContext(), Typefaces.OpenSansRegular));
                            break;
                        case 11:
                            textView.setTypeface(getTypefaceManager().getTypeface(getApplicationContext(), Typefaces.NotoColorEmoji));
                            break;
                        case 12:
                            textView.setTypeface(getTypefaceManager().getTypeface(getApplicationContext(), Typefaces.RobotoBlack));
                            break;
                    }
                }
            }
        };

        return new ActivityController.SystemServiceProvider()
        {

            @Override
            public Object getSystemService(Activity activity, String name, Object systemService)
            {
                if (Context.LAYOUT_INFLATER_SERVICE.equals(name) == true)
                {
                    return SmartLayoutInflater.getLayoutInflater((LayoutInflater) systemService, activity, onViewInflatedListener);
                }
                return systemService;
            }
        };
    }

    /**
     * Asks for confirmation, then logs out in two phases. On the UI thread it clears Glide memory,
     * marks the user offline in the Firebase chat tree and signs out of Firebase and Facebook; a
     * guarded command then unregisters the device, wipes stored state and restarts the app. The
     * context must be an Activity, since it is cast for the command.
     */
    public static void logOut(final Context context, final SharedPreferences preferences)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.Signin_dialog_askloggingOut);
        // Not cancelable, so the dialog closes only through one of its two buttons.
        builder.setCancelable(false);
        builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                final ProgressDialog progressDialog;
                progressDialog = new ProgressDialog(context);
                progressDialog.setIndeterminate(true);
                progressDialog.setMessage(context.getString(R.string.Signin_toast_loggingOut));
                // The progress dialog cannot be dismissed by the user and is handed to the command
                // below.
                progressDialog.setCancelable(false);
                progressDialog.show();


                //On clear le caching.
                Glide.get(context).clearMemory();

                // The user id is read here, before LogInActivity.logout clears it inside the
                // command; the node is chat/users followed by that id.
                DatabaseReference mUserRef = FirebaseDatabase.getInstance().getReference().getRoot().child("chat").child("users").child(String.valueOf(LogInActivity.getCurrentDieserId(PreferenceManager.getDefaultSharedPreferences(context))));
                mUserRef.child("is_online").setValue(false);
                // ServerValue.TIMESTAMP is replaced by the server clock when the write is applied,
                // so the last-seen time does not depend on the device clock.
                mUserRef.child("timestamp").setValue(ServerValue.TIMESTAMP);

                //On deconnecte l'utilisateur
                FirebaseDatabase.getInstance().goOffline();
                // Both sign-outs happen before the background work starts, so the accounts are
                // signed out even if the command fails later.
                FirebaseAuth.getInstance().signOut();
                LoginManager.getInstance().logOut();

                // A local class, so it captures context and preferences from logOut;
                // runGuardedDialog holds the whole teardown, and the log text and failure message
                // given below go to the guarded command.
                class DieselistLogOutCommand extends SmartCommands.DialogGuardedCommand
                {

                    public DieselistLogOutCommand(Activity activity, String log, int message,
                                                  ProgressDialog progressDialog)
                    {
                        super(activity, log, message, progressDialog);
                    }

                    @Override
                    protected void runGuardedDialog() throws Exception
                    {

                        // The secure Android ID is sent to unregisterDeviceId before
                        // LogInActivity.logout below clears the stored id and token.
                        String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                        DieselistServices.getInstance().unregisterDeviceId(android_id);

                        //On efface  les différents extra persistant d'une authentification sur la page du code séssion
                        PinCodeFragment.forgetSuccessfullyConnected();
                        // deleteInstanceId is a blocking call that can throw IOException, which is
                        // why it sits inside the command and not on the UI thread.
                        FirebaseInstanceId.getInstance().deleteInstanceId();

                        //S'occupe d'effacer l'id et le token
                        LogInActivity.logout(preferences);

                        //Vide la base de données Droid4me et cache (Glide et Droid4me)
                        Persistence.clearAll();
                        // Clears the framework's in-memory value caches right after the persisted
                        // ones.
                        Values.Caching.emptyAll();
                        FileUtils.deleteQuietly(context.getCacheDir());
                        FileUtils.deleteQuietly(context.getExternalCacheDir());
                        BitmapDownloader.clearAll();
                        // commit writes synchronously, so the cleared preferences reach disk
                        // before the process is ended below; apply writes asynchronously.
                        preferences.edit().clear().commit();

                        // Closing every activity leaves no old screen behind. The relaunch below
                        // goes through AlarmManager because the process ends with System.exit
                        // right after scheduling it, and the alarm fires from the system
                        // afterwards.
                        IdlenessManagerInterceptor.closeAllActivities(context);
                        // Glide requires clearDiskCache to run off the main thread, which the
                        // command provides, while clearMemory was called earlier on the UI thread
                        // because it must run there.
                        Glide.get(context).clearDiskCache();

                        // Creates a launch intent that relaunches the disclaimer screen in a new,
                        // cleared task
                        Intent launchIntent = new Intent(context, DisclaimerActivity.class).setFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        // Pending intent to trigger in 100ms
                        PendingIntent myPendingIntent = PendingIntent.getActivity(context, 0, launchIntent,
                                PendingIntent.FLAG_ONE_SHOT);
                        // Alarm manager to set our pending intent
                        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                        // Set the alarm to trigger in 100ms
                        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 100, myPendingIntent);

                        //Ferme l'application
                        System.exit(2);

                        //Effacer les données dans l'application
                        if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT)
                        {
                            ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                                    .clearApplicationUserData();
                        }
                        else
                        {
                            try
                            {
                                String packageName = context.getPackageName();
                                Runtime runtime = Runtime.getRuntime();
                                runtime.exec("pm clear " + packageName);
                            } catch (Exception e)
                            {
                                if (DieselistApplication.log.isErrorEnabled())
                                {
                                    DieselistApplication.log.error("An error occurred while try to"
                                            + " clear the preferences application");
                                }
                            }
                        }

                    }

                }
                // The cast requires logOut to be given an Activity context.
                SmartCommands.execute(new DieselistLogOutCommand((Activity) context,
                        "Could not login out properly", R.string.Signin_toast_loggingOutFailure, progressDialog));
            }
        });
        // Cancel only dismisses the dialog; nothing has been changed at that point.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Loads the services configuration for the environment stored in preferences from a properties
     * file in assets, named by the enum constant's name followed by a fixed suffix. Called during
     * onCreateCustom after the token keeper is handed to the services singleton.
     */
    public static void initializeConfiguration(final SharedPreferences preferences)
    {
        final DevelopmentSettingsActivity.DieselistEnvironment environment = DevelopmentSettingsActivity.getEnvironment(preferences);
        DieselistServices
                .getInstance()
                .setConfiguration(
                        ConfigurationLoader.ConfigurationFactory.load(ConfigurationLoader.ConfigurationFactory.ConfigurationLocation.Assets, ConfigurationLoader.ConfigurationFactory.ConfigurationFormat.Properties,
                                environment.name()
                                        + "-DieselistServices.properties", DieselistServices.Configuration.class), preferences);
    }

    /**
     * @param activity The activity we would like to find the width screen.
     * @return The width of the screen in pixels.
     */
    public static int getScreenWith(Activity activity)
    {
        // Display.getSize reports the size available to the app in pixels, which can leave out
        // system decorations such as the navigation bar.
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.x;
    }

    /**
     * @param activity The activity we would like to find the height screen.
     * @return The height of the screen in pixels.
     */
    public static int getScreenHeight(Activity activity)
    {
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size.y;
    }


    /**
     * Returns the identifier of the "ic_position_" drawable for the given id, or 0 when there is none.
     */
    public static int getPositionImageResources(Context context, String id)
    {
        if (log.isDebugEnabled())
        {
            log.debug("Retrieve the position with id :" + id + "'");
        }
        Resources resources = context.getResources();
        // getIdentifier looks the name up at runtime and returns 0 when no drawable matches; for
        // id 3 the name searched is ic_position_3.
        return resources.getIdentifier("ic_position_" + id, "drawable",
                context.getPackageName());
    }


    /**
     * Returns the identifier of the "ic_rank_" drawable for the given name, or 0 when there is none.
     */
    public static int getRankDrawableFromName(Context context, String name)
    {
        Resources resources = context.getResources();
        // Same runtime lookup with the ic_rank_ prefix; a name with no matching drawable gives 0.
        return resources.getIdentifier("ic_rank_" + name, "drawable",
                context.getPackageName());
    }

    /**
     * Returns the identifier of the "ic_" drawable for the given name, or 0 when there is none, which the caller has to handle.
     */
    public static int getDrawableFromName(Context context, String name)
    {
        Resources resources = context.getResources();
        return resources.getIdentifier("ic_" + name, "drawable",
                context.getPackageName());
    }

    public static int getBadgeImageResources(Context context, String id)
    {
        Resources resources = context.getResources();
        // Runtime lookup of ic_badge_ plus the id; 0 means no such drawable and is not a usable
        // resource id.
        return resources.getIdentifier("ic_badge_" + id, "drawable",
                context.getPackageName());
    }

    /**
     * Create an empty user account to be given to the synchronization manager. Creating this user account is necessary to start the user synchronization processes.
     *
     * @param context A context used to create the account.
     */
    public static Account createSyncAccount(Context context)
    {
        // addAccountExplicitly returns false when the account already exists, as on each start
        // after the first; that result is ignored, so the same Account value is returned either
        // way.
        Account newAccount = new Account("dieselist", ACCOUNT_TYPE);
        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        accountManager.addAccountExplicitly(newAccount, null, null);
        return newAccount;
    }

    public static void initializedFirebaseIfNeccessary(Context context)
    {
        // Calls initializeApp unconditionally with the given context.
        FirebaseApp.initializeApp(context);
    }

    @Override
    public synchronized void onCreate()
    {
        // setPersistenceEnabled must come before any other use of the database instance, or it
        // throws; it is the first statement so nothing in super.onCreate or later setup can use
        // the database earlier.
        FirebaseDatabase.getInstance().setPersistenceEnabled(true);

        final EmojiCompat.Config config = new BundledEmojiCompatConfig(this);
        // setReplaceAll makes EmojiCompat render every emoji from the bundled font, not only the
        // ones the system font lacks.
        config.setReplaceAll(true);
        EmojiCompat.init(config);
        // Called last so emoji and database settings are in place before the superclass runs its
        // own setup.
        super.onCreate();
    }

    @Override
    public void onCreateCustom()
    {
        // Built first, so the device flags are ready for anything that reads them during the rest
        // of setup.
        applicationConstants = new ApplicationConstants(getResources());

        if (Constants.DEVELOPMENT_MODE)
        {
            // Debug flags are set before super.onCreateCustom so they already apply while the
            // framework initializes.
            Droid4mizer.ARE_DEBUG_LOG_ENABLED = true;
           WebServiceCaller.ARE_DEBUG_LOG_ENABLED = true;
           SmartLayoutInflater.DEBUG_LOG_ENABLED = true;
            SmartRowListAdapter.DEBUG_LOG_ENABLED = true;
        }

        super.onCreateCustom();

        logDeviceInformation();
        // Some SDK configuration
        ConfigurationLoader.ConfigurationFactory.initialize(this.getApplicationContext());
        // Assigned here and read by the composite interceptor on every lifecycle event.
        connectivityListener = new DieselistConnectivityListener(this.getApplicationContext());
        analyticsSender.isEnabled = Constants.ANALYTICS_ENABLED;


        // The persistence configuration
        final String cacheLocation = this.getExternalCacheDir().getAbsolutePath();
        // The three arrays are indexed by persistence instance: 0 and 1 share cache.db in the
        // external cache directory as tables data and images, and 2 is table user in user.db under
        // the internal files directory. INSTANCES_COUNT must equal the array length of 3, and the
        // indexes match the persistence instance constants above.
        Persistence.CACHE_DIRECTORY_PATHS = new String[]{cacheLocation, cacheLocation, this.getFilesDir().getAbsolutePath()};
        DbPersistence.FILE_NAMES = new String[]{"cache.db", "cache.db", USER_DATA_FILE_NAME};
        DbPersistence.TABLE_NAMES = new String[]{"data", "images", "user"};
        Persistence.INSTANCES_COUNT = 3;
        // The persistence implementation is selected by its fully qualified class name.
        Persistence.IMPLEMENTATION_FQN = DbPersistence.class.getName();

// The bitmap downloader configuration
        BitmapDownloader.IS_DEBUG_TRACE = false;
        BitmapDownloader.IS_DUMP_TRACE = false;
        BitmapDownloader.INSTANCES_COUNT = 1;
        // One downloader instance, so each water-mark array has one entry: 3 * 1024 * 1024 =
        // 3,145,728 bytes high and 1,048,576 bytes low.
        BitmapDownloader.HIGH_LEVEL_MEMORY_WATER_MARK_IN_BYTES = new long[]{3 * 1024 * 1024};
        BitmapDownloader.LOW_LEVEL_MEMORY_WATER_MARK_IN_BYTES = new long[]{1 * 1024 * 1024};
        // The threads size configuration
        BitmapDownloader.setPreThreadPoolSize(4);
        // Four threads each for the pre-download pool and the download pool.
        BitmapDownloader.setDownloadThreadPoolSize(4);


        // The token keeper is created and handed to the services singleton before
        // initializeConfiguration sets that singleton's configuration.
        tokenKeeper = new TokenKeeper<>(this, getPackageName());
        DieselistServices.getInstance().setTokenKeeper(tokenKeeper);
        initializeConfiguration(getPreferences());

        // Runs on each start; createSyncAccount tolerates an account that already exists.
        account = createSyncAccount(this);

        // Fabric starts Crashlytics and Answers; the exception handler's Crashlytics logging and
        // the crash handler below run after this point.
        Fabric.with(this, new Crashlytics(), new Answers());
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);

        // The previous default handler is captured before it is replaced, so the new handler can
        // pass the crash on to it after its own work.
        Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

        // setup handler for uncaught exception
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
        {

            @Override
            public void uncaughtException(Thread thread, Throwable throwable)
            {

                // On a crash the user is marked offline in the chat tree with a server timestamp,
                // the same writes logOut makes.
                DatabaseReference mUserRef = FirebaseDatabase.getInstance().getReference().getRoot().child("chat").child("users").child(String.valueOf(LogInActivity.getCurrentDieserId(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()))));
                mUserRef.child("is_online").setValue(false);
                mUserRef.child("timestamp").setValue(ServerValue.TIMESTAMP);

                SharedPreferences preferences = android.preference.PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                // Records the crash time in the default preferences before passing the crash on to
                // the previous handler.
                preferences.edit().putLong("SmartAppRating_lastCrashTimestamp", System.currentTimeMillis()).apply();
                defaultHandler.uncaughtException(thread, throwable);
            }
        });


        // Configured with a rate popup activity and a remote configuration file addressed by a
        // base URL resource plus a relative path.
        smartAppRatingManager =
                new SmartAppRatingManager.Builder(this)
                        .setIsInDevelopmentMode(true)
                        .setApplicationId("fr.evnerel.dieselist")
                        .setApplicationVersionName("4.1.16")
                        .setRatePopupActivity(DieselistAppRatingActivity.class)
                        .setConfigurationFileURL(getString(R.string.AppRating_configuration_base_url), "static/rating_config.json")
                        .build();
        // Counted once per onCreateCustom, that is once per process start.
        SmartAppRatingManager.increaseNumberOfSession(PreferenceManager.getDefaultSharedPreferences(this));
    }

    /**
     * The superclass version is not called, so its exception-handler setup does not run here.
     */
    @Override
    protected void onSetupExceptionHandlers()
    {
        //Intentionally left empty
    }

    /**
     * The action strings here, in getLabelFromAction and in getColorFromAction are the same eight
     * keys, so a new action needs a case in all three. Unknown strings fall to the question icon;
     * a null action throws NullPointerException, as any switch on a null String does.
     */
    public static int getIconResourceFromAction(String action)
    {
        int resource;
        switch (action)
        {
            case "action_diese":
                resource = R.drawable.ic_action_diese;
                break;
            case "action_confirm":
                resource = R.drawable.ic_action_confirm;
                break;
            case "action_crush":
                resource = R.drawable.ic_action_crush;
                break;
            case "action_open_folder":
                resource = R.drawable.ic_action_open_folder;
                break;
            case "action_date":
                resource = R.drawable.ic_action_date;
                break;
            case "action_kiss":
                resource = R.drawable.ic_action_kiss;
                break;
            case "action_blue_balls":
                resource = R.drawable.ic_action_blue_ball;
                break;
            case "action_folder_archived":
                resource = R.drawable.ic_action_archived_folder;
                break;
            default:
                resource = R.drawable.ic_action_question;
                break;
        }
        return resource;
    }

    /**
     * Unknown actions get the Chat_action_unknown label; for example action_kiss gives
     * R.string.Action_kiss.
     */
    public static int getLabelFromAction(String action)
    {
        int resource;
        switch (action)
        {
            case "action_diese":
                resource = R.string.Action_diese;
                break;
            case "action_confirm":
                resource = R.string.Action_confirm;
                break;
            case "action_crush":
                resource = R.string.Action_crush;
                break;
            case "action_open_folder":
                resource = R.string.Action_open_folder;
                break;
            case "action_date":
                resource = R.string.Action_date;
                break;
            case "action_kiss":
                resource = R.string.Action_kiss;
                break;
            case "action_blue_balls":
                resource = R.string.Action_blue_balls;
                break;
            case "action_folder_archived":
                resource = R.string.Action_folder_archived;
                break;
            default:
                resource = R.string.Chat_action_unknown;
                break;
        }
        return resource;
    }

    /**
     * Returns a colour resource id, not a colour value, so callers resolve it through resources
     * before use; unknown actions get black.
     */
    public static int getColorFromAction(String action)
    {
        int resource;
        switch (action)
        {
            case "action_diese":
                resource = R.color.button_pink_first_layer;
                break;
            case "action_confirm":
                resource = R.color.action_confirm;
                break;
            case "action_crush":
                resource = R.color.action_crush;
                break;
            case "action_open_folder":
                resource = R.color.action_open_folder;
                break;
            case "action_date":
                resource = R.color.action_date;
                break;
            case "action_kiss":
                resource = R.color.action_kiss;
                break;
            case "action_blue_balls":
                resource = R.color.action_blue_balls;
                break;
            case "action_folder_archived":
                resource = R.color.action_archived;
                break;
            default:
                resource = R.color.black;
                break;
        }
        return resource;
    }

    public static SmartAppRatingManager getSmartAppRatingManager()
    {
        return smartAppRatingManager;
    }

    public ConnectivityListener getConnectivityListener()
    {
        return connectivityListener;
    }

    public AnalyticsSender<Bundle> getAnalyticsSender()
    {
        return analyticsSender;
    }

    @NonNull
    public static String getFacebookAvatarUrl(String mFacebookUserId)
    {
        // Builds the Facebook Graph picture address for a user id, requesting the large size.
        return "https://graph.facebook.com/" + mFacebookUserId + "/picture?type=large";
    }

    /**
     * An image cache backed by persistence instance 1: getInputStream serves stored copies by
     * image uid, and onInputStreamDownloaded stores downloads under the same uid.
     */
    public static class CacheInstructions
            extends DownloadInstructions.AbstractInstructions
    {

        /**
         * A placeholder is decoded only when the specs are TemporaryImageSpecs with a resource id
         * other than -1; any other specs give null, meaning no placeholder.
         */
        @Override
        public Bitmap hasTemporaryBitmap(View boundViewToBeFilled, String imageUrl, Object imageSpecs)
        {
            // We display a bitmap if a resource is specified in the temporary image specs.
            return imageSpecs instanceof DownloadSpecs.TemporaryImageSpecs && ((DownloadSpecs.TemporaryImageSpecs) imageSpecs).imageResourceId != -1
                    ? BitmapFactory.decodeResource(boundViewToBeFilled.getContext().getResources(), ((DownloadSpecs.TemporaryImageSpecs) imageSpecs).imageResourceId) : null;
        }

        /**
         * Both bind methods cast the view to ImageView, so these instructions fit only ImageView
         * targets.
         */
        @Override
        public void onBindTemporaryBitmap(View boundViewToBeFilled, Bitmap temporaryResourceBitmap, String imageUrl, Object imageSpecs)
        {
            ((ImageView) boundViewToBeFilled).setImageBitmap(temporaryResourceBitmap);
        }

        @Override
        public boolean onBindBitmap(boolean isFinalResourceFromCache, View boundViewToBeFilled, Bitmap finalResourceBitmap, String imageUrl, Object imageSpecs)
        {
            ((ImageView) boundViewToBeFilled).setImageBitmap(finalResourceBitmap);
            // Returning true reports the bitmap as bound.
            return true;
        }

        @Override
        public InputStream getInputStream(String imageUrl, Object imageSpecs, String imageUid, BasisDownloadInstructions.InputStreamDownloadInstructor urlDownloadInstructor) throws IOException
        {
            // Looks up the stored stream for the image uid; null when nothing is stored under it.
            final Business.InputAtom persisted = Persistence.getInstance(IMAGES_PERSISTENCE_INSTANCE).extractInputStream(imageUid);
            return persisted == null ? null : persisted.inputStream;
        }

        @Override
        public InputStream onInputStreamDownloaded(String sourceUrl, Object imageSpecs, String imageUid, InputStream inputStream)
        {
            // Stores the downloaded stream stamped with the current date, then returns the stream
            // of the atom that flushInputStream hands back, or null if it hands back none.
            final Business.InputAtom previous =
                    Persistence.getInstance(IMAGES_PERSISTENCE_INSTANCE).flushInputStream(imageUid, new Business.InputAtom(new Date(), inputStream));
            return previous == null ? null : previous.inputStream;
        }
    }

    /**
     * A BitmapDrawable gives its own bitmap directly. Other drawables are drawn into a square
     * ARGB_8888 bitmap whose side is the smaller intrinsic dimension: a 120 by 80 drawable yields
     * an 80 by 80 bitmap with the drawable stretched to fill it.
     */
    public static Bitmap drawableToBitmap(Drawable drawable)
    {
        if (drawable instanceof BitmapDrawable)
        {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        int targetWidth = drawable.getIntrinsicWidth();
        int targetHeight = drawable.getIntrinsicHeight();
        int targetSize = Math.min(targetWidth, targetHeight);
        Bitmap bitmap = Bitmap.createBitmap(targetSize, targetSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    public static CharSequence getEmojiCompat(String s)
    {
        // EmojiCompat processing applies only below Lollipop (API 21); on newer versions the
        // string is returned unchanged. EmojiCompat.get relies on the init done in onCreate.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? EmojiCompat.get().process(s) : s;
    }
}
