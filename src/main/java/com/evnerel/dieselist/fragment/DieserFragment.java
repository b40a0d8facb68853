/*
 * Shows the stored current user's Dieser as a scrolling list of Diese rows and keeps that list in
 * step with broadcasts, pull-to-refresh and search. onRetrieveDisplayObjects builds the
 * RecyclerView and its SmartSortRecyclerAdapter, onRetrieveBusinessObjects loads the Dieser and
 * rebuilds the shared wrappers list, and notifyView hands that list to the adapter. A pull only
 * broadcasts token changes; the broadcast listener then clears fromMemory and reloads through
 * refresh(), whose completion runnable re-enables pulling and sets fromMemory back to true. A
 * sorting-mode broadcast cross-fades between abcdListView and the RecyclerView, and search
 * callbacks show filtered copies of wrappers without changing it.
 */
package com.evnerel.dieselist.fragment;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evnerel.dieselist.ActionDetailActivity;
import com.evnerel.dieselist.AddActionActivity;
import com.evnerel.dieselist.AddRoomActivity;
import com.evnerel.dieselist.DiesePickerActivity;
import com.evnerel.dieselist.DieselistApplication;
import com.evnerel.dieselist.HomeActivity;
import com.evnerel.dieselist.LogInActivity;
import com.evnerel.dieselist.R;
import com.evnerel.dieselist.adapter.SmartSortRecyclerAdapter;
import com.evnerel.dieselist.adapter.SmartSortRecyclerViewWrapper;
import com.evnerel.dieselist.viewmodel.ActionViewModel;
import com.evnerel.dieselist.viewmodel.Confirmation;
import com.evnerel.dieselist.viewmodel.Diese;
import com.evnerel.dieselist.viewmodel.Dieser;
import com.evnerel.dieselist.widget.DieseAbcdBookListAdapter;
import com.evnerel.dieselist.wrappers.DieselistWrapper;
import com.evnerel.dieselist.ws.DieselistServices;
import com.smartnsoft.droid4me.LifeCycle;
import com.smartnsoft.droid4me.app.AppPublics;
import com.smartnsoft.droid4me.app.Smarted;
import com.smartnsoft.droid4me.cache.Values;
import com.smartnsoft.droid4me.ext.app.ActivityAnnotations;
import com.smartnsoft.droid4me.support.v4.content.LocalBroadcastManager;
import com.smartnsoft.recyclerview.SmartRecyclerAttributes;
import com.vdurmont.emoji.EmojiParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

@ActivityAnnotations.FragmentAnnotation(
    fragmentTitleIdentifier = R.string.applicationName,
    layoutIdentifier = R.layout.dieser_fragment

)
public class DieserFragment extends DieselistFragment implements AppPublics.BroadcastListenerProvider, SwipeRefreshLayout.OnRefreshListener, HomeActivity.onSearchListener {


    /**
     * Action and boolean extra of the sorting-mode broadcast; a missing extra reads as false,
     * which fades the index view out and the list back in.
     */
    public static final String SORTING_MODE_ACTION = "sortingModeAction";
    public static final String SORTING_MODE_EXTRA = "sortingModeExtra";
    private View root;
    private View abcdListView;

    /**
     * Read from the preferences on every load and turned into a string for getDieser.
     */
    private long currentDieserId;
    private Dieser dieser;

    /**
     * Passed as the first argument of getDieser. The broadcast listener clears it before a reload,
     * and refresh's completion runnable sets it to true, so later loads pass true until the next
     * matching broadcast.
     */
    private boolean fromMemory = false;
    private SmartSortRecyclerAdapter smartRecyclerAdapter;
    private RecyclerView recyclerView;
    private DieseAbcdBookListAdapter mAppDrawerAdapter;


    /**
     * Each call returns a new listener whose filter covers the sorting action, the
     * "updateDieseDataAction" action and whatever token actions the token keeper adds for the
     * Diese and Dieser kinds.
     */
    @Override
    public AppPublics.BroadcastListener getBroadcastListener() {
        return new AppPublics.BroadcastListener() {
            public IntentFilter getIntentFilter() {
                final IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(SORTING_MODE_ACTION);
                intentFilter.addAction("updateDieseDataAction");
                DieselistApplication.getTokenKeeper().appendTo(intentFilter, DieselistServices.TokenKind.Diese, DieselistServices.TokenKind.Dieser);
                return intentFilter;
            }

            public void onReceive(Intent intent) {
                // Token and update broadcasts are tested first, so such an intent reloads the data
                // even if it also carried the sorting action.
                if (DieselistApplication.getTokenKeeper().belongsTo(intent, DieselistServices.TokenKind.Diese, DieselistServices.TokenKind.Dieser) || "updateDieseDataAction".equals(intent.getAction())) {
                    fromMemory = false;
                    refresh();
                } else if (SORTING_MODE_ACTION.equals(intent.getAction())) {
                    // true fades the index view in over the list; false fades it out and gives the
                    // list back.
                    if (intent.getBooleanExtra(SORTING_MODE_EXTRA, false)) {
                        abcdListView.setVisibility(View.VISIBLE);
                        ObjectAnimator anim = ObjectAnimator.ofFloat(abcdListView, View.ALPHA, 0f, 1f);
                        anim.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                // At the start of the fade-in the index view is raised and the
                                // list is hidden at once through alpha 0, so the list never shows
                                // through the half-transparent index.
                                abcdListView.bringToFront();
                                recyclerView.setAlpha(0f);
                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {

                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });
                        anim.start();

                    } else {
                        // On fade-out the list stays hidden until the animation ends, so the two
                        // views never show together.
                        final ObjectAnimator anim = ObjectAnimator.ofFloat(abcdListView, View.ALPHA, 1f, 0f);
                        anim.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                // Raising the list and setting its alpha back to 1 undoes the
                                // fade-in step; GONE then takes the index view out of layout.
                                recyclerView.bringToFront();
                                recyclerView.setAlpha(1f);
                                abcdListView.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }
                        });
                        anim.start();
                    }
                }
            }
        };
    }

    /**
     * Reloads through the inherited refreshBusinessObjectsAndDisplay; the runnable stops the
     * spinner, re-enables the swipe that onRefresh disabled, pushes the rebuilt wrappers to the
     * adapter and sets fromMemory to true.
     */
    private void refresh() {
        // Downloads business objects
        refreshBusinessObjectsAndDisplay(true, new Runnable() {
            @Override
            public void run() {
                // swipeRefreshLayout is assigned only in onRetrieveDisplayObjects, so this check
                // covers a broadcast that arrives before the views exist.
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                    swipeRefreshLayout.setEnabled(true);
                }
                notifyView();
                fromMemory = true;
            }
        }, true);
    }

    /**
     * Does not reload by itself: it disables further pulls and asks the token keeper to remember
     * and broadcast the Dieser and Diese tokens; the reload runs when the listener receives the
     * matching broadcast.
     */
    @Override
    public void onRefresh() {
        swipeRefreshLayout.setEnabled(false);
        DieselistApplication.getTokenKeeper().rememberTokensAndBroadcast(DieselistServices.TokenKind.Dieser, DieselistServices.TokenKind.Diese);
    }

    /**
     * Ignored before the adapter exists or once search has closed. The query is applied to the
     * full wrappers list, the adapter animates to the result, and the list jumps to the top so the
     * first match shows.
     */
    @Override
    public void onSearchTextChanged(String query, boolean closed) {
        if (smartRecyclerAdapter != null && !closed) {
            List<SmartSortRecyclerViewWrapper<?>> filteredWrappers = filter(getActivity(), wrappers, query);
            smartRecyclerAdapter.animateTo(filteredWrappers);
            recyclerView.scrollToPosition(0);
        }
    }


    /**
     * Pull-to-refresh is disabled while search is open. Opening shows the filter result for an
     * empty query; closing with an adapter and a list animates back to the full unfiltered
     * wrappers.
     */
    @Override
    public void onSearchTextVisible(boolean open) {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setEnabled(!open);
        }
        if (open || smartRecyclerAdapter == null || wrappers == null) {
            if (smartRecyclerAdapter != null) {
                List<SmartSortRecyclerViewWrapper<?>> filteredWrappers = filter(getActivity(), wrappers, "");
                smartRecyclerAdapter.animateTo(filteredWrappers);
                recyclerView.scrollToPosition(0);
            }
        } else {
            smartRecyclerAdapter.animateTo(wrappers);
        }
    }


    /**
     * Row holder for one Diese: a colored count badge, a name, a nickname or date, a total score
     * and a confirmation badge.
     */
    public static final class DieseAttributes extends SmartRecyclerAttributes<DieseBusinessWrapper> {
        private final TextView dieseCount;
        private final TextView dieseName;
        private final TextView dieseNickName;
        private final TextView score;
        private final View confirmView;
        private final TextView confirmNumber;

        public DieseAttributes(View view) {
            super(view);
            this.dieseCount = view.findViewById(R.id.dieseCount);
            this.dieseName = view.findViewById(fr.evnerel.dieselist.R.id.dieserName);
            this.dieseNickName = view.findViewById(fr.evnerel.dieselist.R.id.dieserNickName);
            this.confirmView = view.findViewById(R.id.confirm_layout);
            this.confirmNumber = view.findViewById(R.id.confirm_number);
            this.score = view.findViewById(R.id.score);
        }

        @Override
        public void update(final Activity activity, final DieserFragment.DieseBusinessWrapper businessObject, boolean wrapperAlreadySelected) {
            final Context context = this.dieseCount.getContext();
            // The badge background follows number modulo 4; numbers set by
            // onRetrieveBusinessObjects are at least 1, so the remainder is 0 to 3. Example:
            // number 6 gives 6 % 4 = 2 and the classic background.
            int count = new Integer(businessObject.diese.number);
            int mod = count % 4;
            if (mod == 0) {
                this.dieseCount.setBackgroundResource(R.drawable.position_hard_background_checked);
            } else if (mod == 1) {
                this.dieseCount.setBackgroundResource(R.drawable.position_foreplay_background_checked);
            } else if (mod == 2) {
                this.dieseCount.setBackgroundResource(R.drawable.position_classic_background_checked);
            } else if (mod == 3) {
                this.dieseCount.setBackgroundResource(R.drawable.position_special_background_checked);
            }
            this.dieseCount.setText(context.getString(R.string.Dieser_dieseCount, count));

            this.dieseName.setSelected(true);
            // The first name is shown only when it is non-empty and the row's Dieser id equals the
            // current id stored in the default preferences; otherwise the name view gets a label
            // joined from two string resources.
            if (businessObject.diese.firstName != null && !businessObject.diese.firstName.isEmpty() && businessObject.dieser.getId().longValue() == Long.valueOf(LogInActivity.getCurrentDieserId(PreferenceManager.getDefaultSharedPreferences(activity)))) {
                this.dieseName.setText(businessObject.diese.firstName);
                this.dieseName.setVisibility(View.VISIBLE);
            } else {
                this.dieseName.setText(context.getString(R.string.Dialog_button_quickAction) + " " + context.getString(R.string.Diese_titlebar_name));
            }

            // With no nickname the view shows dateInMillisecond as a date with the year.
            if (businessObject.diese.nickName != null && !businessObject.diese.nickName.isEmpty()) {
                this.dieseNickName.setText(businessObject.diese.nickName);
                this.dieseNickName.setVisibility(View.VISIBLE);
            } else {
                this.dieseNickName.setText(DateUtils.formatDateTime(activity, businessObject.diese.dateInMillisecond, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR));
            }

            // Total score is diese.score plus every confirmation's score. Example: score 10 with
            // confirmations scored 3 and 5 gives 18; a null confirmations list leaves just 10.
            long confirmScore = 0;
            if (businessObject.diese.confirmations != null) {
                for (Confirmation confirmation : businessObject.diese.confirmations
                ) {
                    confirmScore += confirmation.score;
                }
                confirmScore += businessObject.diese.score;
            } else {
                confirmScore = businessObject.diese.score;
            }
            this.score.setText(context.getString(R.string.Dieser_score, confirmScore));

            // A null confirmations list counts as zero, and the confirmation badge is hidden when
            // the count is zero.
            int confirmByNumber = 0;
            if (businessObject.diese.confirmations != null) {
                confirmByNumber = businessObject.diese.confirmations.size();
            }
            this.confirmView.setVisibility(confirmByNumber == 0 ? View.GONE : View.VISIBLE);
            this.confirmNumber.setText(String.valueOf(confirmByNumber));

            // The target screen comes from the row flags: confirmMode false opens
            // ActionDetailActivity; confirmMode true opens AddRoomActivity when isQuickAtion is
            // set and AddActionActivity otherwise. Rows built by this fragment pass false for both
            // flags. The Diese travels under DIESE_EXTRA.
            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final Intent intent = new Intent(activity, businessObject.confirmMode ? (businessObject.isQuickAtion ? AddRoomActivity.class : AddActionActivity.class) : ActionDetailActivity.class)
                        .putExtra(ActionDetailFragment.Companion.getDIESE_EXTRA(), businessObject.diese);
                    final boolean confirmMode = businessObject.confirmMode;

                    activity.startActivity(intent);

                    ((Smarted) activity).getHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(HomeActivity.Companion.getCLOSE_SEARCH_VIEW()));
                        }
                    }, activity.getResources().getInteger(R.integer.anim_duration_long));

                    // In confirm mode the hosting activity finishes after launching the next
                    // screen.
                    if (businessObject.confirmMode) {
                        activity.finish();
                    }
                }
            });
        }
    }


    /**
     * Row wrapper for Diese items, with view type 0 and the dieser_diese_item layout.
     */
    public static final class DieseWrappers extends SmartSortRecyclerViewWrapper<DieseBusinessWrapper> {

        public DieseWrappers(DieseBusinessWrapper businessObject) {
            super(businessObject, 0, R.layout.dieser_diese_item);
        }

        @Override
        protected Object extractNewViewAttributes(Activity activity, View view, DieseBusinessWrapper businessObject) {
            return new DieseAttributes(view);
        }

        /**
         * Texts offered to the adapter for matching: first name and nickname lowercased with
         * emojis removed, the country unchanged, and "#" plus the number when it is not zero, so
         * number 3 adds "#3". Null fields are skipped.
         */
        @Override
        public List<String> getSortedText(Context context) {
            final List<String> result = new ArrayList<String>();
            if (getBusinessObject().diese.firstName != null) {
                result.add(EmojiParser.removeAllEmojis(getBusinessObject().diese.firstName).toLowerCase());
            }
            if (getBusinessObject().diese.nickName != null) {
                result.add(EmojiParser.removeAllEmojis(getBusinessObject().diese.nickName).toLowerCase());
            }
            if (getBusinessObject().diese.country != null) {
                result.add(getBusinessObject().diese.country);
            }
            if (getBusinessObject().diese.number != 0) {
                result.add("#" + getBusinessObject().diese.number);
            }

            return result;
        }
    }

    /**
     * Pairs a Diese with its owning Dieser and the flags that choose the click target; shareAction
     * and isQuickAtion are fixed at construction, the other fields can be reassigned.
     */
    public static class DieseBusinessWrapper {
        public final ShareAction shareAction;
        public Diese diese;
        public Dieser dieser;
        public boolean confirmMode;
        private final boolean isQuickAtion;

        public DieseBusinessWrapper(Diese diese, Dieser dieser, boolean confirmMode, ShareAction shareAction, boolean isQuickAtion) {
            this.diese = diese;
            this.dieser = dieser;
            this.confirmMode = confirmMode;
            this.shareAction = shareAction;
            this.isQuickAtion = isQuickAtion;
        }
    }

    /**
     * Counter row wrapper; its view type is the ordinal of WrapperType.Counter, and it returns no
     * texts for matching.
     */
    public static final class CounterWrappers extends SmartSortRecyclerViewWrapper<ActionViewModel> {

        public CounterWrappers(ActionViewModel businessObject) {
            super(businessObject, DieselistWrapper.WrapperType.Counter.ordinal(), R.layout.dieser_counter_item);
        }

        @Override
        protected Object extractNewViewAttributes(Activity activity, View view, ActionViewModel businessObject) {
            return new CounterAttributes(view);
        }

        @Override
        public List<String> getSortedText(Context context) {
            return null;
        }
    }

    /**
     * Counter row holder showing the days, hours, minutes and seconds elapsed since the view
     * model's timestamp, refreshed each second by a Timer.
     */
    public static final class CounterAttributes extends SmartRecyclerAttributes<ActionViewModel> {
        private final TextView days;
        private final TextView hours;
        private final TextView minutes;
        private final TextView seconds;
        private final View hadDiese;
        private final View hadConfirm;
        /**
         * Holds the Timer of the current binding so that rebinding the holder cancels the previous
         * one before starting another.
         */
        private Timer timerTask;
        private ImageView infoCounter;

        public CounterAttributes(View view) {
            super(view);
            this.days = view.findViewById(R.id.days);
            this.hours = view.findViewById(R.id.hours);
            this.minutes = view.findViewById(R.id.minutes);
            this.seconds = view.findViewById(R.id.seconds);
            this.hadDiese = view.findViewById(R.id.hadDiese);
            this.hadConfirm = view.findViewById(R.id.hadConfirm);
            this.infoCounter = view.findViewById(R.id.infoCounter);
        }

        @Override

        public void update(final Activity activity, ActionViewModel businessObject, boolean wrapperAlreadySelected) {
            // The info icon opens a dialog with a title and a message and no buttons.
            infoCounter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(activity.getString(R.string.AddDiese_informations));
                    builder.setMessage(activity.getString(R.string.Action_last_diese_confirm));
                    builder.show();
                }
            });
            // A positive timestamp starts a ticker with no delay and a 1000 ms period; zero or
            // less cancels any running ticker and shows "00" in each field.
            if (businessObject.getTimestamp() > 0) {
                final Date past = new Date(businessObject.getTimestamp());
                if (timerTask != null) {
                    timerTask.cancel();
                    timerTask.purge();
                }

                // The local final copy lets the task cancel its own Timer even after a later
                // binding has replaced the field.
                final Timer timer = new Timer();
                timerTask = timer;
                timerTask.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // The timer stops itself once the activity goes away.
                        if (activity.isFinishing() || activity.isDestroyed()) {
                            timer.cancel();
                            return;
                        }
                        // Timer tasks run on the Timer's own thread, so the text views are updated
                        // only from a runnable posted to the UI thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Whole units are taken off largest first. Example: 93784000 ms
                                // gives 1 day, leaving 7384000; 2 hours, leaving 184000; 3
                                // minutes, leaving 4000; 4 seconds. A timestamp ahead of the
                                // device clock gives negative parts.
                                Date now = new Date();
                                long diffInMs = now.getTime() - past.getTime();
                                long diffInDays = TimeUnit.MILLISECONDS.toDays(diffInMs);
                                diffInMs -= TimeUnit.DAYS.toMillis(diffInDays);
                                long diffInHours = TimeUnit.MILLISECONDS.toHours(diffInMs);
                                diffInMs -= TimeUnit.HOURS.toMillis(diffInHours);
                                long diffInMin = TimeUnit.MILLISECONDS.toMinutes(diffInMs);
                                diffInMs -= TimeUnit.MINUTES.toMillis(diffInMin);
                                long diffInSec = TimeUnit.MILLISECONDS.toSeconds(diffInMs);

                                // "%02d" pads to two digits but does not cap, so 150 days prints
                                // as "150".
                                days.setText(String.format("%02d", diffInDays));
                                hours.setText(String.format("%02d", diffInHours));
                                minutes.setText(String.format("%02d", diffInMin));
                                seconds.setText(String.format("%02d", diffInSec));
                            }
                        });
                    }
                }, 0, 1000);
            } else {
                // Stops a ticker left from an earlier binding of this holder, so a row without a
                // timestamp does not keep counting.
                if (timerTask != null) {
                    timerTask.cancel();
                    timerTask.purge();
                }

                days.setText("00");
                hours.setText("00");
                minutes.setText("00");
                seconds.setText("00");
            }

            // The confirm view opens DiesePickerActivity without extras.
            this.hadConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.startActivity(new Intent(activity, DiesePickerActivity.class));
                }
            });
        }
    }

    /**
     * Placeholder row with view type 3, no business object and the empty_view_no_diese layout; it
     * is the only row when the Dieser has no Diese.
     */
    private class EmptyWrappers extends SmartSortRecyclerViewWrapper<Void> {


        public EmptyWrappers() {
            super(null, 3, R.layout.empty_view_no_diese);
        }

        @Override
        protected Object extractNewViewAttributes(Activity activity, View view, Void businessObject) {
            return new EmptyAttributes(view);
        }

        @Override
        public List<String> getSortedText(Context context) {
            return null;
        }
    }

    /**
     * Shared row list: cleared and refilled in place by onRetrieveBusinessObjects, handed to the
     * adapter by notifyView, and used as the source of search filtering.
     */
    private List<SmartSortRecyclerViewWrapper<?>> wrappers = new ArrayList<SmartSortRecyclerViewWrapper<?>>();
    private RecyclerView sortedRecyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private boolean closeSearchView;

    /**
     * Builds a vertical LinearLayoutManager list with a default item animator and creates the
     * adapter; notifyView and the search callbacks depend on the adapter this creates.
     */
    @Override
    public void onRetrieveDisplayObjects(View fragmentContentView) {
        this.root = fragmentContentView;
        setToolbar((Toolbar) fragmentContentView.findViewById(fr.evnerel.dieselist.R.id.toolbar));

        recyclerView = (RecyclerView) fragmentContentView.findViewById(fr.evnerel.dieselist.R.id.recyclerView);
        swipeRefreshLayout = (SwipeRefreshLayout) fragmentContentView.findViewById(fr.evnerel.dieselist.R.id.swipeRefreshLayout);

        recyclerView.setHasFixedSize(false);
        LinearLayoutManager recyclerViewLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerViewLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(recyclerViewLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        smartRecyclerAdapter = new SmartSortRecyclerAdapter(getActivity(), getInflater());
        recyclerView.setAdapter(smartRecyclerAdapter);
    }

    /**
     * A cache failure while loading the Dieser becomes BusinessObjectUnavailableException. Diese
     * are numbered from the list size down in list order, so a list of three gets 3, 2, 1; a null
     * or empty list yields the single empty row instead.
     */
    @Override
    public void onRetrieveBusinessObjects() throws LifeCycle.BusinessObjectUnavailableException {
        super.onRetrieveBusinessObjects();
        try {
            currentDieserId = LogInActivity.getCurrentDieserId(getPreferences());
            dieser = DieselistServices.getInstance().getDieser(fromMemory, String.valueOf(currentDieserId));
        } catch (Values.CacheException e) {
            throw new LifeCycle.BusinessObjectUnavailableException(e);
        }

        wrappers.clear();
        if (dieser.dieselist != null && dieser.dieselist.size() > 0) {
            int number = dieser.dieselist.size();
            for (Diese diese : dieser.dieselist) {
                diese.number = number--;
                wrappers.add(new DieseWrappers(new DieseBusinessWrapper(diese, dieser, false, null, false)));
            }
        } else {
            wrappers.add(new EmptyWrappers());
        }
    }

    /**
     * Registers this fragment for pull-to-refresh, then pushes the loaded rows.
     */
    @Override
    public void onFulfillDisplayObjects() {
        swipeRefreshLayout.setOnRefreshListener(this);
        notifyView();

    }

    /**
     * Hands the whole wrappers list to the adapter and rebinds every row, without item-level
     * change animations.
     */
    private void notifyView() {
        smartRecyclerAdapter.setWrappers(wrappers);
        smartRecyclerAdapter.notifyDataSetChanged();
    }


    /**
     * The empty row binds nothing; its layout is static.
     */
    private static class EmptyAttributes extends SmartRecyclerAttributes<Void> {

        public EmptyAttributes(View view) {
            super(view);
        }

        @Override

        public void update(final Activity activity, Void businessObject, boolean wrapperAlreadySelected) {
        }
    }


}
