/*
 * Gives each fragment its own loading and error view state and its own keeper for
 * BusinessObjectUnavailableException, by implementing the provider interface that
 * LoadingAndErrorInterceptor asks for. The remember, forget and check methods only forward to that
 * keeper. The error display adds a retry that reloads the fragment, and the swipe-refresh flag is
 * plain state its owner reads and writes.
 */
package com.evnerel.dieselist.app;

import android.app.Activity;

import com.evnerel.dieselist.DieselistApplication;
import com.smartnsoft.droid4me.LifeCycle;
import com.smartnsoft.droid4me.app.Smartable;
import com.smartnsoft.droid4me.ext.app.ActivityAnnotations;
import com.smartnsoft.droid4me.ext.app.FragmentAggregate;
import com.smartnsoft.droid4me.ext.app.LoadingAndErrorInterceptor;

/**
 * Per-fragment aggregate: the fragment counterpart of {@link DieselistActivityAggregate}, holding the loading and error
 * state of the fragment.
 */
public final class DieselistFragmentAggregate
        extends FragmentAggregate<DieselistApplication, Activity>
        implements LoadingAndErrorInterceptor.LoadingErrorAndRetryAggregateProvider {

    /**
     * Created with the aggregate, so each fragment owns one instance and the getter always returns
     * the same one.
     */
    private final LoadingAndErrorInterceptor.LoadingErrorAndRetryAggregate loadingErrorAndRetryAggregate = new
            LoadingAndErrorInterceptor.LoadingErrorAndRetryAggregate();

    /**
     * Also one per aggregate; the three methods below forward to it so callers need not reach
     * through the provider getter.
     */
    private final LoadingAndErrorInterceptor.BusinessObjectsUnavailableExceptionKeeper businessObjectsUnavailableExceptionKeeper = new
            LoadingAndErrorInterceptor.BusinessObjectsUnavailableExceptionKeeper();

    /**
     * Set once a load has ended, so that the swipe-refresh indicator is no longer driven by the loading broadcasts.
     */
    private boolean doNotDisplaySwipeRefresh;

    public DieselistFragmentAggregate(Smartable<?> smartable, ActivityAnnotations.FragmentAnnotation fragmentAnnotation) {
        super(smartable, fragmentAnnotation);
    }

    @Override
    public LoadingAndErrorInterceptor.LoadingErrorAndRetryAggregate getLoadingErrorAndRetryAggregate() {
        return loadingErrorAndRetryAggregate;
    }

    @Override
    public LoadingAndErrorInterceptor.BusinessObjectsUnavailableExceptionKeeper getBusinessUnavailableExceptionKeeper() {
        return businessObjectsUnavailableExceptionKeeper;
    }

    public void rememberBusinessObjectUnavailableException(LifeCycle.BusinessObjectUnavailableException exception) {
        businessObjectsUnavailableExceptionKeeper.rememberBusinessObjectUnavailableException(exception);
    }

    public void forgetException() {
        businessObjectsUnavailableExceptionKeeper.forgetException();
    }

    public void checkException()
            throws LifeCycle.BusinessObjectUnavailableException {
        businessObjectsUnavailableExceptionKeeper.checkException();
    }

    /**
     * Shows the error in the fragment's loading and error views, with a retry that refreshes the fragment.
     */
    public void showBusinessObjectUnavailableException(Activity activity, final Smartable<?> smartable, Throwable throwable) {
        // smartable is final so the anonymous Runnable can capture it; the retry is called from
        // the error view.
        loadingErrorAndRetryAggregate.showException(activity, smartable, throwable, new Runnable() {
            @Override
            public void run() {
                // Asks the framework to retrieve the business objects again and redisplay, with no
                // completion callback and without the immediate mode.
                smartable.refreshBusinessObjectsAndDisplay(true, null, false);
            }
        });
    }

    public boolean isDoNotDisplaySwipeRefresh() {
        return doNotDisplaySwipeRefresh;
    }

    /**
     * Plain setter; nothing here resets the flag, so whoever sets it must clear it when the
     * broadcasts should drive the indicator again.
     */
    public void setDoNotDisplaySwipeRefresh(boolean doNotDisplaySwipeRefresh) {
        this.doNotDisplaySwipeRefresh = doNotDisplaySwipeRefresh;
    }

}
