/*
 * Ties the droid4me activity aggregate to the Dieselist application. It casts the hosting
 * activity's application and action bar to the app's types, and gives the loading and error
 * interceptor one retry aggregate and one exception keeper for this aggregate's whole life. It
 * opens fragments by replacing a container's content. The nested error manager binds views found
 * under a parent view and, on the UI thread, sets an error message, wires the retry, icon and
 * close actions, then reveals the error panels; hide collapses them again.
 */
package com.evnerel.dieselist.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.evnerel.dieselist.DieselistApplication;
import com.evnerel.dieselist.R;
import com.evnerel.dieselist.widget.CheckableImageView;
import com.smartnsoft.droid4me.analytics.AnalyticsSender;
import com.smartnsoft.droid4me.app.ActivityController;
import com.smartnsoft.droid4me.app.Smartable;
import com.smartnsoft.droid4me.ext.app.ActivityAggregate;
import com.smartnsoft.droid4me.ext.app.ActivityAnnotations;
import com.smartnsoft.droid4me.ext.app.LoadingAndErrorInterceptor;
import com.smartnsoft.droid4me.support.v4.app.SmartFragment;

public final class DieselistActivityAggregate
        extends ActivityAggregate<DieselistApplication>
        implements LoadingAndErrorInterceptor.LoadingErrorAndRetryAggregateProvider {

    /**
     * Created once with the aggregate and returned as is by getLoadingErrorAndRetryAggregate, so
     * every call hands the interceptor the same object.
     */
    private final LoadingAndErrorInterceptor.LoadingErrorAndRetryAggregate loadingErrorAndRetryAggregate = new
            LoadingAndErrorInterceptor.LoadingErrorAndRetryAggregate();

    /**
     * Likewise created once and returned unchanged by getBusinessUnavailableExceptionKeeper, so
     * the interceptor always gets the same keeper for this aggregate.
     */
    private final LoadingAndErrorInterceptor.BusinessObjectsUnavailableExceptionKeeper businessObjectsUnavailableExceptionKeeper = new
            LoadingAndErrorInterceptor.BusinessObjectsUnavailableExceptionKeeper();

    public DieselistActivityAggregate(Activity activity, Smartable<?> smartable,
            ActivityAnnotations.ActivityAnnotation activityAnnotation) {
        super(activity, smartable, activityAnnotation);
    }

    @Override
    public DieselistApplication getApplication() {
        // Throws ClassCastException if the activity's application object is not a
        // DieselistApplication.
        return (DieselistApplication) activity.getApplication();
    }

    @Override
    protected Object getActionBar(Activity activity) {
        // Requires the activity to be an AppCompatActivity, or the cast fails; the result is null
        // when that activity has no support action bar.
        return (((AppCompatActivity) activity).getSupportActionBar());
    }

    public AnalyticsSender<Bundle> getAnalyticsSender() {
        // Delegates to the application's sender rather than keeping one in the aggregate.
        return getApplication().getAnalyticsSender();
    }

    @Override
    public LoadingAndErrorInterceptor.LoadingErrorAndRetryAggregate getLoadingErrorAndRetryAggregate() {
        return loadingErrorAndRetryAggregate;
    }

    @Override
    public LoadingAndErrorInterceptor.BusinessObjectsUnavailableExceptionKeeper getBusinessUnavailableExceptionKeeper() {
        return businessObjectsUnavailableExceptionKeeper;
    }

    /**
     * Works against a layout holding the ids looked up in the constructor. showError may be called
     * from any thread because it posts its work to the UI thread, while hide changes views
     * directly and so must run on the UI thread.
     */
    public final static class DieselistErrorAndRetryManager implements LoadingAndErrorInterceptor.ErrorAndRetryManager {

        private final View loadingErrorAndRetry;

        private final View errorAndRetry;

        private final TextView errorText;

        private final Button retry;

        private final CheckableImageView icon;
        private final ImageView close;

        /**
         * Views are looked up once; findViewById returns null for a missing id, which only
         * surfaces as a NullPointerException when showError or hide runs.
         */
        public DieselistErrorAndRetryManager(View parentView) {
            loadingErrorAndRetry = parentView.findViewById(R.id.loadingErrorAndRetry);
            errorAndRetry = parentView.findViewById(R.id.errorAndRetry);
            errorText = (TextView) parentView.findViewById(R.id.error_text_one);
            retry = (Button) parentView.findViewById(R.id.retry);

            icon = parentView.findViewById(com.facebook.R.id.icon);
            close = parentView.findViewById(R.id.close);
        }

        @Override
        public void showError(final Activity activity, final Throwable throwable, boolean isRetryAvailable,
                final Runnable onCompletion) {
            // Posting through runOnUiThread lets errors be reported from a background loading
            // thread while the views are only touched on the main thread.
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    // Connectivity failures get a retry button that runs onCompletion; any other
                    // error turns the button into OK, which just closes the activity.
                    if (ActivityController.IssueAnalyzer.isAConnectivityProblem(throwable)) {
                        errorText.setText(R.string.connectivityProblem);
                        retry.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                // onCompletion may be null, in which case the retry button does
                                // nothing.
                                if (onCompletion != null) {
                                    onCompletion.run();
                                }
                            }
                        });
                    } else {
                        retry.setText(android.R.string.ok);
                        errorText.setText(R.string.unavailableItem);
                        retry.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                activity.finish();
                            }
                        });
                    }


                    // Setting checked to false and then true forces a full change of state each
                    // time; the first toggle is delayed 300 ms, so it runs after this runnable has
                    // made the panels visible.
                    icon.setImageResource(R.drawable.smiley_error);
                    icon.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            icon.setChecked(false);
                            icon.setChecked(true);
                        }
                    }, 300);
                    // Tapping the icon repeats the same off-then-on toggle.
                    icon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            icon.setChecked(false);
                            icon.setChecked(true);
                        }
                    });
                    // Closing finishes the activity for either kind of error.
                    close.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            activity.finish();
                        }
                    });

                    // The containers are shown last, after every text and listener is set.
                    loadingErrorAndRetry.setVisibility(View.VISIBLE);
                    errorAndRetry.setVisibility(View.VISIBLE);
                }
            });
        }

        @Override
        public void hide() {
            // GONE rather than INVISIBLE, so the hidden panels take no layout space.
            loadingErrorAndRetry.setVisibility(View.GONE);
            errorAndRetry.setVisibility(View.GONE);
            close.setVisibility(View.GONE);
        }

    }

    /**
     * Opens the given fragment in the container declared by the activity annotation, with the
     * activity intent extras as arguments and no initial saved state.
     *
     * @param fragmentClass
     * the class of the fragment to open
     */
    final public void openDieseFragment(Class<? extends SmartFragment<?>> fragmentClass, Fragment.SavedState savedState,
            Bundle bundle) {
        // Delegates to the six-argument overload below, which builds and commits the transaction.
        openDieseFragment(fragmentClass, getActivityAnnotation().fragmentContainerIdentifier(),
                getActivityAnnotation().addFragmentToBackStack(), getActivityAnnotation().fragmentBackStackName(), null,
                activity.getIntent().getExtras());
    }

    /**
     * Creates the fragment by reflection, so fragmentClass needs an accessible no-argument
     * constructor; otherwise the exception is logged and no transaction runs.
     */
    public void openDieseFragment(Class<? extends SmartFragment<?>> fragmentClass, @IdRes int containerIdentifier,
            boolean addToBackStack, @Nullable String backStackName, Fragment.SavedState savedState, Bundle arguments) {
        try {
            // Kept in the aggregate's fragment field, so each opened fragment replaces the earlier
            // reference.
            fragment = fragmentClass.newInstance();

            fragment.setArguments(arguments);
            // The initial saved state has to be set before the fragment is added to a manager,
            // which is why it comes before the transaction.
            if (savedState != null) {
                fragment.setInitialSavedState(savedState);
            }

            final FragmentTransaction fragmentTransaction =
                    ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction();
            // With a back stack, the fragment is tagged with backStackName and pressing back
            // restores the previous one; without it, the replaced fragment is removed.
            if (addToBackStack == true) {
                fragmentTransaction.replace(containerIdentifier, fragment, backStackName);
                fragmentTransaction.addToBackStack(backStackName);
            } else {
                fragmentTransaction.replace(containerIdentifier, fragment);
            }
            // commitAllowingStateLoss still commits after onSaveInstanceState, at the cost of the
            // change being lost if the activity is later restored.
            fragmentTransaction.commitAllowingStateLoss();
        } catch (Exception exception) {
            // Any failure, instantiation or transaction, is only logged; the caller gets no
            // signal.
            if (log.isErrorEnabled()) {
                log.error("Unable to instanciate the fragment '" + fragmentClass.getSimpleName() + "'", exception);
            }
        }
    }
}
