package com.evnerel.dieselist.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;

import com.evnerel.dieselist.Constants;
import com.evnerel.dieselist.DieselistApplication;
import com.smartnsoft.droid4me.app.ActivityController;
import com.smartnsoft.droid4me.app.AppPublics;
import com.smartnsoft.droid4me.app.Smartable;
import com.smartnsoft.droid4me.app.SmartableActivity;
import com.smartnsoft.droid4me.support.v4.content.LocalBroadcastManager;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Allows to manage the "idleness" of the application: the fact that the application is "un-used" during a certain period of time.
 *
 */
public final class IdlenessManagerInterceptor implements ActivityController.Interceptor {
    private static final String FINISH_ACTIVITY_PREFIX = "finishActivity";
    /**
     * Untagged activities listen for "finishActivityAction"; tagged ones listen for
     * "finishActivity" + tag + "Action", e.g. tag "Login" gives "finishActivityLoginAction".
     */
    private static final String FINISH_ACTIVITY_ACTION = FINISH_ACTIVITY_PREFIX + "Action";

    private int activitiesCount;
    private Intent demoModeServiceIntent;
    private int filteredActivitiesCount;
    private boolean isFinishingActivities;
    private Activity onPausedActivity;
    private Activity onResumedActivity;
    private Bundle outState;
    /**
     * -1 means no idle period is being timed.
     */
    private long elapsedRealtime = -1L;
    private boolean isAlreadyDemoModeStarted = false;
    private List<Intent> intents = new ArrayList<>();


    /**
     * This annotation can be used to specifically associate a tag that will trigger an instruction to finish an Activity.
     */
    @Inherited
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface CloseableActivityAnnotation {

        String tag();

    }

    public void onSaveInstanceState(Bundle outState) {
        this.outState = outState;
    }

    /**
     * @param context the live {@link Context} which will be used to retrieve the instance of the associated {@link LocalBroadcastManager}
     */
    public static void closeAllActivities(Context context) {
        // Only SmartableActivity instances without a CloseableActivityAnnotation finish; annotated
        // ones listen for their tagged action only.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(FINISH_ACTIVITY_ACTION));
    }

    /**
     * @param context the live {@link Context} which will be used to retrieve the instance of the associated {@link LocalBroadcastManager}
     * @param tag     the tag associated with the {@link Activity}(s) to finish
     */
    public static void closeAllActivities(Context context, String tag) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(computeCloseTag(tag)));
    }

    public static String computeCloseTag(String tag) {
        return FINISH_ACTIVITY_PREFIX + tag + "Action";
    }

    @Override
    public void onLifeCycleEvent(final Activity activity, Object component, final ActivityController.Interceptor.InterceptorEvent event) {
        // Fragment events are ignored; only activities are counted.
        if (component != null) {
            return;
        }
        if (event == InterceptorEvent.onCreate) {
            activitiesCount++;
            // Kept in creation order, so the first element belongs to the oldest activity still
            // alive; startActivityAfterIdlesness relies on this.
            intents.add(activity.getIntent());

        } else if (event == InterceptorEvent.onDestroy) {
            activitiesCount--;
            intents.remove(activity.getIntent());
        }
        // The listener is registered before the activity's super onCreate runs, once per activity
        // instance.
        if (event == InterceptorEvent.onSuperCreateBefore && activity instanceof SmartableActivity) {
            final Class<?> activityClass = activity.getClass();
            final CloseableActivityAnnotation annotation = activityClass.getAnnotation(CloseableActivityAnnotation.class);
            final String action;
            if (annotation != null) {
                action = computeCloseTag(annotation.tag());
            } else {
                action = FINISH_ACTIVITY_ACTION;
            }
            final AppPublics.BroadcastListener closeActivityBroadcastListener = new AppPublics.BroadcastListener() {
                @Override
                public IntentFilter getIntentFilter() {
                    final IntentFilter intentFilter = new IntentFilter();
                    intentFilter.addAction(action);
                    return intentFilter;
                }

                @Override
                public void onReceive(Intent intent) {
                    if (action.equals(intent.getAction()) == true) {
                        if (log.isDebugEnabled()) {
                            log.debug("The " + "Activity from class " + activity.getClass().getSimpleName() + " has received an instruction which forces it to be finished");
                        }
                        activity.finish();
                    }
                }
            };
            ((Smartable) activity).registerBroadcastListeners(new AppPublics.BroadcastListener[]{closeActivityBroadcastListener});
        }
        // Only activities implementing BelongsToUserRegistration take part in idleness timing.
        if (isTakenIntoAccountForIdleness(activity) == false) {
            return;
        }
        if (event != InterceptorEvent.onResume && event != InterceptorEvent.onPause) {
            return;
        }
        final long idlenessDurationInMilliseconds = getIdlenessDurationInMilliseconds();
        // We check that we are in an "idleness mode", and if we should start to close each "filtered" Activity
        if (isFinishingActivities == false && event != InterceptorEvent.onSuperCreateBefore && filteredActivitiesCount <= 0 && elapsedRealtime > 0
                && SystemClock.elapsedRealtime() - elapsedRealtime > idlenessDurationInMilliseconds) {
            if (log.isDebugEnabled()) {
                log.debug("The " + "application has been idle for more than " + idlenessDurationInMilliseconds + " ms: we finish all screens and simulate a restart");
            }
            isFinishingActivities = true;
            elapsedRealtime = -1;
        }
        // The count is still zero or below here, so this runs in the same call right after the
        // flag is set above.
        if (isFinishingActivities == true && filteredActivitiesCount <= 0) {
            // We have reached the very first screen displayed to the user
            isFinishingActivities = false;
            elapsedRealtime = -1;
            if (log.isDebugEnabled()) {
                log.debug("Once all screens have been dismissed, starting back the main screen");
            }
            startActivityAfterIdlesness(activity);
        }
        // Idleness starts only when the count drops from positive to zero or below, not on every
        // pause.
        final boolean idlenessBefore = filteredActivitiesCount <= 0;
        if (event == InterceptorEvent.onResume) {
            filteredActivitiesCount++;
            onResumedActivity = activity;
        } else if (event == InterceptorEvent.onPause) {
            onPausedActivity = activity;
            filteredActivitiesCount--;
        }
        final boolean idlenessAfter = filteredActivitiesCount <= 0;
        if (idlenessBefore == false && idlenessAfter == true) {
            // We have reached an idleness state
            if (log.isDebugEnabled()) {
                log.debug("The " + "application is idle at " + new Date());
            }
            elapsedRealtime = SystemClock.elapsedRealtime();
        }
        if (idlenessBefore == true && idlenessAfter == false && log.isDebugEnabled()) {
            log.debug("The " + "application is no more idle at " + new Date());
        }
        if (log.isDebugEnabled()) {
            log.debug("The " + "filter activityWeakReference count is '" + filteredActivitiesCount + "' activityWeakReference '" + activity + "'");
        }
    }

    /**
     * @return the number of milliseconds after which the application is considered idle
     */
    protected long getIdlenessDurationInMilliseconds() {
        return Constants.IDLENESS_TIME_IN_MILLISECOND;
    }

    /**
     * @param activity the current Activity which lifecycle events are being triggered
     * @return whether this activityWeakReference needs to be taken into account by the idleness timer machinery
     */
    protected boolean isTakenIntoAccountForIdleness(Activity activity) {
        return activity instanceof DieselistApplication.BelongsToUserRegistration;
    }



    public final int getActivitiesCount() {
        return activitiesCount;
    }

    protected void startActivityAfterIdlesness(Activity activity) {
        // Restarts with the intent of the oldest tracked activity, the main screen; an empty list
        // makes get throw IndexOutOfBoundsException.
        activity.startActivity(intents.get(0));
    }
}
