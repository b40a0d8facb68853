/*
 * Shows the members of a group in a two-column grid under a collapsing header that holds the
 * group's photo. The group and its member list are read from the host activity's intent while the
 * views are retrieved. The signed-in dieser is fetched from the service in the business step. The
 * fulfil step then attaches the adapter and puts that dieser's nickname in the toolbar titles, so
 * it relies on fields set by both earlier steps. Member rows reuse SearchFragment.SearchWrappers
 * and open a profile when tapped.
 */
package com.evnerel.dieselist.fragment;

import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.bumptech.glide.Glide;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.evnerel.dieselist.DieselistApplication;
import com.evnerel.dieselist.LogInActivity;
import com.evnerel.dieselist.R;
import com.evnerel.dieselist.viewmodel.DieseGroup;
import com.evnerel.dieselist.viewmodel.Dieser;
import com.evnerel.dieselist.ws.DieselistServices;
import com.smartnsoft.droid4me.LifeCycle;
import com.smartnsoft.droid4me.cache.Values;
import com.smartnsoft.droid4me.ext.app.ActivityAnnotations;
import com.smartnsoft.recyclerview.SmartRecyclerAdapter;
import com.smartnsoft.recyclerview.SmartRecyclerViewWrapper;

import java.util.ArrayList;
import java.util.List;

@ActivityAnnotations.FragmentAnnotation(fragmentTitleIdentifier = R.string.applicationName, layoutIdentifier = R.layout.team_diesers_fragment)
public class TeamDiesersFragment
    extends DieselistFragment {

    /**
     * Intent extra keys that the launching code must set. The member list is iterated without a
     * null check, and the group's photo link is read directly.
     */
    public static final String TEAM_GROUP_EXTRA = "teamGroupExtra";
    public static final String TEAM_DIEZER_LIST_EXTRA = "teamDiezerListExtra";
    private boolean isOrderByRank = false;
    private RecyclerView recyclerView;
    private SmartRecyclerAdapter smartRecyclerAdapter;
    private final List<SmartRecyclerViewWrapper<?>> wrappers = new ArrayList<>();
    private Toolbar toolbar;
    private DieseGroup dieseGroup;
    private ArrayList<Dieser> dieserOfGroupList;
    /**
     * The signed-in dieser as returned by the service. Only its nickname is used, for the titles.
     */
    private Dieser dieserWithoutDieseList;
    private TextView subtitle;
    private CoordinatorLayout coordinator;
    private AppBarLayout appbar;
    private CollapsingToolbarLayout collapsingToolbar;
    private ImageView dieserPhoto;

    @Override
    public void onRetrieveDisplayObjects(View fragmentLayout){

        toolbar = (Toolbar)fragmentLayout.findViewById(fr.evnerel.dieselist.R.id.toolbar);
        coordinator = (CoordinatorLayout) fragmentLayout.findViewById(R.id.coordinator);
        appbar = (AppBarLayout) fragmentLayout.findViewById(R.id.appbar);
        collapsingToolbar = (CollapsingToolbarLayout) fragmentLayout.findViewById(R.id.collapsing_toolbar);
        dieserPhoto = (ImageView) fragmentLayout.findViewById(fr.evnerel.dieselist.R.id.avatar);

        recyclerView = (RecyclerView) fragmentLayout.findViewById(fr.evnerel.dieselist.R.id.recyclerView);
        recyclerView.setHasFixedSize(false);
        // Two spans lay the member rows out in two vertical columns.
        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(staggeredGridLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // The list is read as the concrete ArrayList, which is the serializable type the extra is
        // expected to carry.
        dieserOfGroupList = (ArrayList<Dieser>) getActivity().getIntent().getSerializableExtra(TEAM_DIEZER_LIST_EXTRA);
        dieseGroup = (DieseGroup) getActivity().getIntent().getSerializableExtra(TEAM_GROUP_EXTRA);
        // One row per member of the group, as the search lists diesers.
        wrappers.clear();
        for (Dieser member : dieserOfGroupList) {
            wrappers.add(new SearchFragment.SearchWrappers(member));
        }

        // Names the header photo "avatar", matching the name SearchAttributes uses when opening a
        // profile, so the avatar can animate into it on Lollipop and later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dieserPhoto.setTransitionName("avatar");
        }

        // Requests a square image as wide as the screen, cropped from the center to fill the
        // header.
        int w = DieselistApplication.getScreenWith(getActivity());
        Glide.with(getActivity()).load( dieseGroup.photo.link)
                .override(w, w)
                .centerCrop()
                .into(dieserPhoto);
    }

    @Override
    public void onRetrieveBusinessObjects()
        throws LifeCycle.BusinessObjectUnavailableException {

        super.onRetrieveBusinessObjects();
        try {
            // The id from preferences is turned into a String for the service. A cache failure is
            // rethrown as unavailable business objects, with the cause attached.
            dieserWithoutDieseList = DieselistServices.getInstance().getDieser(true, String.valueOf(LogInActivity.getCurrentDieserId(getPreferences())));
        } catch (Values.CacheException e) {
            throw new LifeCycle.BusinessObjectUnavailableException(e);
        }
    }

    @Override
    public void onFulfillDisplayObjects() {

        // The adapter is created and attached only here, so the grid has no adapter before this
        // step runs.
        smartRecyclerAdapter = new SmartRecyclerAdapter(getActivity(), getInflater());
        smartRecyclerAdapter.setWrappers(wrappers);
        recyclerView.setAdapter(smartRecyclerAdapter);
        smartRecyclerAdapter.notifyDataSetChanged();
        // Both the toolbar title and its subtitle get the signed-in dieser's nickname, and the
        // collapsing title formats the nickname through a string resource.
        toolbar.setSubtitle(dieserWithoutDieseList.getNickName());
        toolbar.setTitle(dieserWithoutDieseList.getNickName());
        collapsingToolbar.setTitle(getString(R.string.Dieser_dieseName, dieserWithoutDieseList.getNickName()));

    }

}
