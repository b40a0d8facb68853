/*
 * Lets the user search for other diesers from a text field in the host activity's toolbar, and
 * lists the matches in a single-column recycler. Each text change trims the input. A non-empty
 * result becomes the query and triggers a business-object refresh; an empty result clears the list
 * at once. The refresh runs onRetrieveBusinessObjects, which calls the search service and rebuilds
 * the shared wrappers list without the signed-in dieser. notifyView then hands that list to the
 * adapter. Each row binds an avatar and a nickname and opens that dieser's profile when tapped.
 */
package com.evnerel.dieselist.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.DrawableTypeRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.evnerel.dieselist.DieselistActivity;
import com.evnerel.dieselist.HomeActivity;
import com.evnerel.dieselist.LogInActivity;
import com.evnerel.dieselist.ProfileActivity;
import com.evnerel.dieselist.R;
import com.evnerel.dieselist.viewmodel.Dieser;
import com.evnerel.dieselist.ws.DieselistServices;
import com.smartnsoft.droid4me.LifeCycle;
import com.smartnsoft.droid4me.cache.Values;
import com.smartnsoft.droid4me.ext.app.ActivityAnnotations;
import com.smartnsoft.recyclerview.SmartRecyclerAdapter;
import com.smartnsoft.recyclerview.SmartRecyclerAttributes;
import com.smartnsoft.recyclerview.SmartRecyclerViewWrapper;

import java.util.ArrayList;
import java.util.List;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

@ActivityAnnotations.FragmentAnnotation(fragmentTitleIdentifier = R.string.applicationName, layoutIdentifier = R.layout.search_fragment)
public final class SearchFragment
    extends DieselistFragment
    implements HomeActivity.onSearchListener, SwipeRefreshLayout.OnRefreshListener {

    private EditText searchView;
    private ImageView searchClear;
    private Toolbar searchToolbar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    private SmartRecyclerAdapter smartRecyclerAdapter;
    /**
     * Current trimmed query. When it is empty, onRetrieveBusinessObjects makes no service call and
     * leaves the wrappers untouched.
     */
    private String searchQuery = "";
    /**
     * Row wrappers shared by the retrieval step, which fills them, and notifyView, which passes
     * this same list to the adapter. The list is cleared before each rebuild.
     */
    private final List<SmartRecyclerViewWrapper<?>> wrappers = new ArrayList<>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onRetrieveDisplayObjects(View fragmentLayout) {
        swipeRefreshLayout = (SwipeRefreshLayout) fragmentLayout.findViewById(fr.evnerel.dieselist.R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setEnabled(false);

        // The search field lives in the activity's toolbar, not in this fragment's layout, so the
        // host must be a DieselistActivity. When it has no toolbar, no listeners are attached and
        // no search can start.
        searchToolbar = ((DieselistActivity)getActivity()).getToolbar();
        if (searchToolbar != null)
        {
            searchView = (EditText) searchToolbar .findViewById(R.id.search_view);
            searchClear = (ImageView) searchToolbar .findViewById(fr.evnerel.dieselist.R.id.searchClear);
            searchClear.setVisibility(View.INVISIBLE);
            searchView.setVisibility(View.VISIBLE);
            // Starts each display with an empty field so that the query and the list both begin
            // blank.
            searchView.setText("");
            searchView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) { }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // The clear button uses the untrimmed length, so typing only spaces shows it,
                    // while the trimmed text ("   " becoming "") empties the list.
                    searchClear.setVisibility(charSequence.length() == 0 ? View.INVISIBLE : View.VISIBLE);
                    onSearchTextChanged(charSequence.toString().trim(), searchView.getVisibility() == View.VISIBLE);
                }

                @Override
                public void afterTextChanged(Editable editable) { }
            });
            searchClear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Setting empty text fires onTextChanged above, which hides this button and
                    // clears the results.
                    searchView.setText("");
                }
            });
        }

        recyclerView = (RecyclerView) fragmentLayout.findViewById(fr.evnerel.dieselist.R.id.recyclerView);
        recyclerView.setHasFixedSize(false);
        // A single span makes the staggered grid behave as a plain vertical list.
        StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        staggeredGridLayoutManager.setOrientation(StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(staggeredGridLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        smartRecyclerAdapter = new SmartRecyclerAdapter(getActivity(), getInflater());
        recyclerView.setAdapter(smartRecyclerAdapter);
    }

    @Override
    public void onRetrieveBusinessObjects()
        throws LifeCycle.BusinessObjectUnavailableException {
        super.onRetrieveBusinessObjects();
        // An empty query needs no service call here, because onSearchTextChanged clears the list
        // directly in that case.
        if (!searchQuery.equals("")) {
            List<Dieser> dieserList = null;
            try {
                dieserList = DieselistServices.getInstance().search(searchQuery, true);
            } catch (Values.CacheException e) {
                // A cache failure during the search is reported as unavailable business objects,
                // and the previous wrappers stay in place because the clear below is never
                // reached.
                throw new LifeCycle.BusinessObjectUnavailableException();
            }

            wrappers.clear();
            for (Dieser dieser : dieserList)
            {
                // Drops the signed-in dieser from the results by comparing each id with the one
                // stored in preferences.
                if (!dieser.getId().equals(LogInActivity.getCurrentDieserId(getPreferences())))
                {
                    wrappers.add(new SearchWrappers(dieser));
                }
            }
        }
    }

    @Override
    public void onFulfillDisplayObjects()
    {
        notifyView();
    }

    private void notifyView() {
        // Hands the adapter the same list object every time, then asks it to redraw every row.
        smartRecyclerAdapter.setWrappers(wrappers);
        smartRecyclerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onSearchTextVisible(boolean visible) {

    }

    @Override
    public void onSearchTextChanged(String newText,
                                    boolean searchViewVisible) {
        // Example: "  ann " arrives trimmed as "ann", becomes the query, and the refresh reruns
        // the search with a callback that calls notifyView. An empty string instead clears the
        // list immediately without calling the service.
        if (newText.length() > 0) {
            searchQuery = newText;
            refreshBusinessObjectsAndDisplay(true, new Runnable() {
                @Override
                public void run() {
                    notifyView();
                }
            }, true);
        } else {
            searchQuery = "";
            wrappers.clear();
            notifyView();
        }
    }

    @Override
    public void onRefresh() {

    }

    /**
     * Row wrapper for one dieser, using the search item layout. It is public and static so that
     * TeamDiesersFragment can build its member rows with it too.
     */
    public static final class SearchWrappers
        extends SmartRecyclerViewWrapper<Dieser> {


        public SearchWrappers(Dieser businessObject) {
            super(businessObject, 0, R.layout.search_dieser_item);
        }

        @Override
        protected Object extractNewViewAttributes(Activity activity, View view, Dieser businessObject) {
            return new SearchAttributes(view);
        }
    }

    /**
     * Holds the avatar and name views of one row and rebinds them to a dieser on each update,
     * including the tap handler.
     */
    private static final class SearchAttributes
        extends SmartRecyclerAttributes<Dieser> {

        private final ImageView avatar;
        private final TextView name;

        public SearchAttributes(View view) {
            super(view);
            avatar = (ImageView) view.findViewById(fr.evnerel.dieselist.R.id.avatar);
            name = (TextView) view.findViewById(R.id.name);
        }

        @Override
        public void update(final Activity activity, final Dieser businessObject, boolean youCanClickOnMe) {

            // The avatar is loaded as a square of this dimension, in pixels, before being cropped
            // to a circle.
            final int size = avatar.getResources().getDimensionPixelSize(R.dimen.avatarBigSize);
            // When the dieser has no photo the load is given null, so only the placeholder face is
            // shown.
            DrawableTypeRequest<String> request = Glide.with(activity).load(businessObject.getPhoto() != null ? businessObject.getPhoto().link : null);
            if (businessObject.getPhoto() != null) {
                // Keys the cached image on the photo's last-update value, so a new picture at the
                // same link is fetched again instead of being served from the cache.
                request.signature( new StringSignature(String.valueOf(businessObject.getPhoto().imageLastUpdate)));
            }
            request.override(size, size)
                    .placeholder(R.drawable.ic_placeholder_face)
                    .bitmapTransform(new CropCircleTransformation(activity))
                    .into(avatar);

            name.setText(businessObject.getNickName());
            // The listener is replaced on every bind, so a recycled row always opens the dieser it
            // currently shows.
            itemView.setOnClickListener(
                  new View.OnClickListener() {
                      @Override
                      public void onClick(View view) {
                          // The whole dieser is passed to the profile screen as an extra under the
                          // "dieserExtra" key.
                          Intent intent = new Intent(activity, ProfileActivity.class).putExtra("dieserExtra", businessObject);
                          // Shared-element transitions exist from Lollipop on, so the avatar is
                          // paired there under the name "avatar", the same name
                          // TeamDiesersFragment gives its header photo. Older versions start the
                          // activity without the animation.
                          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                              ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, Pair.create((View) avatar, "avatar"));
                              activity.startActivity(intent, options.toBundle());
                          } else {
                              activity.startActivity(intent);
                          }
                      }
                  }
            );
        }
    }
}
