/*
 * Lists the logged-in dieser's dieses in a RecyclerView, with a toolbar search box that filters
 * them as text is typed. onRetrieveDisplayObjects binds the views, wires the search field and its
 * clear icon, and reads the share and quick-action extras from the launching intent.
 * onRetrieveBusinessObjects then loads the dieser through DieselistServices and builds one wrapper
 * per diese, passing those extras into each wrapper. onFulfillDisplayObjects shows either the list
 * or the empty view, and the shared wrappers list is the full set that both display and search
 * read from.
 */
package com.evnerel.dieselist.fragment;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evnerel.dieselist.DieselistActivity;
import com.evnerel.dieselist.DieselistApplication;
import com.evnerel.dieselist.HomeActivity;
import com.evnerel.dieselist.LogInActivity;
import com.evnerel.dieselist.R;
import com.evnerel.dieselist.adapter.SmartSortRecyclerAdapter;
import com.evnerel.dieselist.adapter.SmartSortRecyclerViewWrapper;
import com.evnerel.dieselist.viewmodel.Diese;
import com.evnerel.dieselist.viewmodel.Dieser;
import com.evnerel.dieselist.ws.DieselistServices;
import com.smartnsoft.droid4me.LifeCycle;
import com.smartnsoft.droid4me.cache.Values;
import com.smartnsoft.droid4me.ext.app.ActivityAnnotations;

import java.util.ArrayList;
import java.util.List;

/**
 * This fragment lists the current dieser's dieses so that one can be picked,
 * with a search filter in the toolbar.
 */
@ActivityAnnotations.FragmentAnnotation(fragmentTitleIdentifier = R.string.applicationName, layoutIdentifier = R.layout.dieser_fragment)
public class DiesePickerFragment extends DieselistFragment implements SwipeRefreshLayout.OnRefreshListener, HomeActivity.onSearchListener {

    /**
     * Passed to getDieser as its cache flag, then reset to false after each successful fetch so
     * later loads pass false.
     */
    private boolean fromCache = false;

    private Toolbar searchToolbar;

    private boolean isQuickAtion;

    private RecyclerView recyclerView;

    private ShareAction shareActionExtra;

    private long currentDieserId;

    private View emptyView;
    private TextView errorText1;
    private View errorText2;

    private SmartSortRecyclerAdapter smartRecyclerAdapter;

    /**
     * Full, unfiltered set of rows; search filtering always starts from this list rather than from
     * what the adapter currently shows.
     */
    private final List<SmartSortRecyclerViewWrapper<?>> wrappers = new ArrayList<SmartSortRecyclerViewWrapper<?>>();

    private Dieser dieser;

    private SwipeRefreshLayout swipeRefreshLayout;

    private ImageView searchClear;

    private EditText searchView;

    @Override
    public void onRefresh() {
        // Swiping is turned off as soon as a refresh starts, so a second swipe cannot fire another
        // broadcast meanwhile.
        swipeRefreshLayout.setEnabled(false);
        DieselistApplication.getTokenKeeper().rememberTokensAndBroadcast(new DieselistServices.TokenKind[]{DieselistServices.TokenKind.Diese});
    }

    @Override
    public void onSearchTextChanged(String query, boolean search) {
        // Clearing the query to an empty string re-runs the same filter over the full wrappers
        // list.
        final List<SmartSortRecyclerViewWrapper<?>> filteredModelList = filter(getActivity(), wrappers, query);
        smartRecyclerAdapter.animateTo(filteredModelList);
        // Jumps back to the top after each filter change, since the earlier scroll position may no
        // longer match the shorter list.
        recyclerView.scrollToPosition(0);
    }

    @Override
    public void onSearchTextVisible(boolean search) {
        // Pull-to-refresh is disabled while the search bar is visible and enabled again when it is
        // hidden.
        swipeRefreshLayout.setEnabled(!search);
    }

    @Override
    public void onRetrieveDisplayObjects(View view) {
        searchToolbar = ((DieselistActivity) getActivity()).getToolbar();
        if (searchToolbar != null) {
            searchView = (EditText) searchToolbar.findViewById(R.id.search_view);
            searchClear = (ImageView) searchToolbar.findViewById(fr.evnerel.dieselist.R.id.searchClear);
            searchClear.setVisibility(View.INVISIBLE);
            // Cleared before the TextWatcher is attached, so this reset does not trigger
            // filtering.
            searchView.setText("");
            searchView.setHint(R.string.DieserPicker_hint_search_bar);

            searchView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The clear icon only shows while there is text to clear.
                    searchClear.setVisibility(s.length() == 0 ? View.INVISIBLE : View.VISIBLE);
                    onSearchTextChanged(s.toString(), searchView.getVisibility() == View.VISIBLE);

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            searchClear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Setting empty text fires onTextChanged, which hides the clear icon and
                    // re-filters with an empty query.
                    searchView.setText("");
                }
            });
        }

        // The empty view reuses a generic error layout: only the first text is shown, with the
        // no-diese message, and the second is hidden.
        emptyView = view.findViewById(fr.evnerel.dieselist.R.id.empty_view);
        errorText1 = (TextView) emptyView.findViewById(R.id.error_text_one);
        errorText2 = emptyView.findViewById(R.id.error_text_two);
        errorText1.setText(R.string.AddDiese_pickDiese_nodiese_part_one);
        errorText2.setVisibility(View.GONE);

        recyclerView = (RecyclerView) view.findViewById(fr.evnerel.dieselist.R.id.recyclerView);
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(fr.evnerel.dieselist.R.id.swipeRefreshLayout);


        recyclerView.setHasFixedSize(false);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        llm.setOrientation(RecyclerView.VERTICAL);

        recyclerView.setLayoutManager(llm);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        smartRecyclerAdapter = new SmartSortRecyclerAdapter(getActivity(), getInflater());
        recyclerView.setAdapter(smartRecyclerAdapter);

        // These extras must be read here because onRetrieveBusinessObjects passes them into every
        // wrapper it builds.
        shareActionExtra = (ShareAction) getActivity().getIntent().getSerializableExtra(AddRoomFragment.Companion.getSHARE_ACTION_EXTRA());
        isQuickAtion = getActivity().getIntent().getBooleanExtra(AddRoomFragment.Companion.getQUICK_ACTION_EXTRA(), false);
    }

    @Override
    public void onRetrieveBusinessObjects() throws LifeCycle.BusinessObjectUnavailableException {
        super.onRetrieveBusinessObjects();

        try {
            currentDieserId = LogInActivity.getCurrentDieserId(getPreferences());
            dieser = DieselistServices.getInstance().getDieser(fromCache, String.valueOf(currentDieserId));
            fromCache = false;
        } catch (Values.CacheException exception) {
            // A cache failure is rethrown as the lifecycle's unavailable-data exception, so
            // wrappers and the dieser are left unchanged.
            throw new LifeCycle.BusinessObjectUnavailableException(exception);
        }
        // Cleared on every load so a reload replaces the rows instead of appending duplicates.
        wrappers.clear();
        if (dieser.dieselist != null && dieser.dieselist.size() > 0) {
            // Number the dieses in descending order
            int i = dieser.dieselist.size();
            for (final Diese diese : dieser.dieselist) {
                // The first diese gets the highest number; with three dieses they are numbered 3,
                // 2, 1 in list order.
                diese.number = i;
                i--;
                wrappers.add(new DieserFragment.DieseWrappers(new DieserFragment.DieseBusinessWrapper(diese, dieser, true, shareActionExtra, isQuickAtion)));
            }
        }
    }

    @Override
    public void onFulfillDisplayObjects() {
        swipeRefreshLayout.setEnabled(false);
        // The empty view appears only for a non-null empty list; a null list takes the else branch
        // and shows the RecyclerView with no rows.
        if (dieser.dieselist != null && dieser.dieselist.isEmpty()) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);

        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            notifyView();
        }
    }

    private void notifyView() {
        // Hands the adapter the full wrappers list, replacing any filtered subset it showed
        // before.
        smartRecyclerAdapter.setWrappers(wrappers);
        smartRecyclerAdapter.notifyDataSetChanged();
    }
}
