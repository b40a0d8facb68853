/*
 * Plots diese entries on a Google map with marker clustering and lists the tapped entries in a
 * bottom sheet. The data comes from the host activity's intent: either a whole dieser, whose
 * dieselist entries and their confirmations are all plotted, or a single diese, which is plotted
 * and zoomed to. onRetrieveDisplayObjects sets up the list and requests the map asynchronously,
 * and onMapReady then builds the cluster manager, routes the map events through it and adds the
 * items. A tap on a cluster or an item refills the shared wrappers list, pans the camera and
 * expands the sheet when the pan ends. A map tap, or a camera move while the sheet is open, clears
 * the list and hides the sheet.
 */
package com.evnerel.dieselist.fragment;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.maps.android.MarkerManager;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;
import com.evnerel.dieselist.DieselistActivity;
import com.evnerel.dieselist.R;
import com.evnerel.dieselist.adapter.SmartSortRecyclerAdapter;
import com.evnerel.dieselist.adapter.SmartSortRecyclerViewWrapper;
import com.evnerel.dieselist.viewmodel.Confirmation;
import com.evnerel.dieselist.viewmodel.Diese;
import com.evnerel.dieselist.viewmodel.Dieser;
import com.smartnsoft.droid4me.LifeCycle;
import com.smartnsoft.droid4me.ext.app.ActivityAnnotations;

import java.util.ArrayList;
import java.util.List;

@ActivityAnnotations.FragmentAnnotation(fragmentTitleIdentifier = R.string.applicationName, homeAsBack = true, layoutIdentifier = R.layout.diese_map_fragment)
public class DieseMapFragment extends DieselistFragment
        implements OnMapReadyCallback,
        ClusterManager.OnClusterClickListener<Diese>,
        ClusterManager.OnClusterInfoWindowClickListener<Diese>,
        ClusterManager.OnClusterItemClickListener<Diese>,
        ClusterManager.OnClusterItemInfoWindowClickListener<Diese>,
        GoogleMap.OnCameraChangeListener
{

    /**
     * This list is also the bottom sheet, since the behavior is obtained from it.
     */
    private RecyclerView recyclerView;

    private BottomSheetBehavior bottomSheetBehavior;

    private GoogleMap googleMap;

    private SmartSortRecyclerAdapter smartRecyclerAdapter;

    private DieseClusterManager clusterManager;

    /**
     * Rows for the bottom sheet. Every tap handler clears and refills them, and they are pushed to
     * the adapter directly or when the sheet reaches HIDDEN.
     */
    private final List<SmartSortRecyclerViewWrapper<?>> wrappers = new ArrayList<>();

    private Dieser dieser;

    /**
     * Set only in single-entry mode; while it is non-null, item taps fall back to the map's
     * default handling.
     */
    private Diese diese;

    private View mapTouchLayer;

    /**
     * True on EXPANDED and false on HIDDEN or at slide offset 0. It decides whether a tap hides
     * the sheet first or fills the adapter directly.
     */
    private boolean isBottomSheetOpen;

    /**
     * Draws single items as default pins, blue for a Confirmation and rose for any other Diese.
     */
    private static class DieseRenderer extends DefaultClusterRenderer<Diese> {

        private final IconGenerator mIconGenerator;

        private final DieseClusterManager clusterManager;

        private final Activity activity;

        private final TextView dieseNumber;

        public DieseRenderer(Activity activity, GoogleMap googleMap, DieseClusterManager clusterManager)
        {
            super(activity, googleMap, clusterManager);
            this.clusterManager = clusterManager;
            this.activity = activity;
            mIconGenerator = new IconGenerator(activity);
            final View view = LayoutInflater.from(activity).inflate(R.layout.diese_map_pin_item, null);
            dieseNumber = view.findViewById(R.id.number);
            mIconGenerator.setContentView(view);
        }

        @Override
        protected void onBeforeClusterItemRendered(Diese item, MarkerOptions markerOptions)
        {
            markerOptions.icon(BitmapDescriptorFactory.defaultMarker(item instanceof Confirmation ? BitmapDescriptorFactory.HUE_BLUE : BitmapDescriptorFactory.HUE_ROSE));
        }

        /**
         * With this threshold a pair of overlapping entries already draws a cluster marker, and
         * onClusterClick sizes the sheet specially for exactly two.
         */
        @Override
        protected boolean shouldRenderAsCluster(Cluster cluster)
        {
            // Render as a cluster only when it holds more than one item.
            return cluster.getSize() > 1;
        }

    }

    /**
     * Forwards each camera change to one extra listener. The map holds a single camera listener,
     * and that slot is given to this manager.
     */
    private static class DieseClusterManager extends ClusterManager
    {

        private GoogleMap.OnCameraChangeListener onCameraChangeListener;

        public DieseClusterManager(Context context, GoogleMap map)
        {
            super(context, map);
        }

        public DieseClusterManager(Context context, GoogleMap map, MarkerManager markerManager)
        {
            super(context, map, markerManager);
        }

        @Override
        public void onCameraChange(CameraPosition cameraPosition)
        {
            // The superclass handles the camera change before the extra listener is called.
            super.onCameraChange(cameraPosition);
            if (onCameraChangeListener != null)
            {
                onCameraChangeListener.onCameraChange(cameraPosition);
            }
        }

        public void setOnCameraChangeListener(GoogleMap.OnCameraChangeListener onCameraChangeListener)
        {
            this.onCameraChangeListener = onCameraChangeListener;
        }

    }

    @Override
    public void onRetrieveDisplayObjects(View view)
    {
        // Either extra may be absent; onMapReady tries the dieser and its list first, then the
        // single diese.
        dieser = (Dieser) getActivity().getIntent().getSerializableExtra("dieserExtra");
        diese = (Diese) getActivity().getIntent().getSerializableExtra(ActionDetailFragment.Companion.getDIESE_EXTRA());
        setToolbar(((DieselistActivity) getActivity()).getToolbar());
        getToolbar().setTitle(getString(R.string.DieseMap_title));
        getToolbar().setTitleTextColor(getResources().getColor(android.R.color.white));
        recyclerView = view.findViewById(fr.evnerel.dieselist.R.id.recyclerView);
        // BottomSheetBehavior.from requires the list to sit in a CoordinatorLayout with a bottom
        // sheet behavior set in the layout.
        bottomSheetBehavior = BottomSheetBehavior.from(recyclerView);
        mapTouchLayer = view.findViewById(R.id.map_touch_layer);
        // initialize the map
        final SupportMapFragment supportMapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        // The map arrives later in onMapReady, so googleMap and clusterManager stay null until
        // then.
        supportMapFragment.getMapAsync(this);
        recyclerView.setHasFixedSize(false);
        final LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        smartRecyclerAdapter = new SmartSortRecyclerAdapter(getActivity(), getInflater());
        recyclerView.setAdapter(smartRecyclerAdapter);
    }

    @Override
    public void onRetrieveBusinessObjects() throws LifeCycle.BusinessObjectUnavailableException
    {
        super.onRetrieveBusinessObjects();
    }

    @Override
    public void onFulfillDisplayObjects()
    {
        bottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback()
        {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState)
            {
                switch (newState)
                {
                    case BottomSheetBehavior.STATE_EXPANDED:
                        isBottomSheetOpen = true;
                        break;
                    case BottomSheetBehavior.STATE_HIDDEN:
                        isBottomSheetOpen = false;
                        break;
                }
                // Pushing the rows once the sheet is hidden lets a tap made while it was open show
                // its new rows. The tap hides the sheet, this fills the adapter, and the camera
                // callback expands it again.
                if (newState == BottomSheetBehavior.STATE_HIDDEN)
                {
                    smartRecyclerAdapter.setWrappers(wrappers);
                    smartRecyclerAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset)
            {
                // An offset of 0 is the collapsed position, so the sheet counts as closed even
                // though it never reached HIDDEN.
                if (slideOffset == 0)
                {
                    isBottomSheetOpen = false;
                }
            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onMapReady(GoogleMap googleMap)
    {
        if (googleMap == null)
        {
            return;
        }
        this.googleMap = googleMap;
        clusterManager = new DieseClusterManager(getActivity(), googleMap);
        clusterManager.setRenderer(new DieseRenderer(getActivity(), googleMap, clusterManager));
        // The map's camera, marker and info-window events all go to the manager, which then calls
        // this fragment through the listeners set below.
        googleMap.setOnCameraChangeListener(clusterManager);
        googleMap.setOnMarkerClickListener(clusterManager);
        googleMap.setOnInfoWindowClickListener(clusterManager);
        clusterManager.setOnClusterClickListener(this);
        clusterManager.setOnClusterItemClickListener(this);
        clusterManager.setOnClusterInfoWindowClickListener(this);
        clusterManager.setOnClusterItemInfoWindowClickListener(this);
        clusterManager.setOnCameraChangeListener(this);
        if (dieser != null && dieser.dieselist != null)
        {
            for (Diese diese : dieser.dieselist)
            {
                // An entry with a zero longitude or latitude is skipped along with its
                // confirmations; for example latitude 0 with longitude 2.3 is left off the map.
                if (diese.longitude != 0 && diese.latitude != 0)
                {
                    clusterManager.addItem(diese);
                    if (diese.confirmations != null)
                    {
                        for (Confirmation confirmation : diese.confirmations)
                        {
                            clusterManager.addItem(confirmation);
                        }
                    }
                }
            }
        } else if (diese != null)
        {
            clusterManager.addItem(diese);
            // In single-entry mode the camera zooms straight onto that entry at the zoom level
            // from ActionDetailFragment.
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(diese.getPosition(), ActionDetailFragment.Companion.getZOOM()));
        }
        // Computes the clusters and draws the markers once all items are added.
        clusterManager.cluster();
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener()
        {
            @Override
            public void onMapClick(LatLng latLng)
            {
                // The empty list reaches the adapter through the HIDDEN callback, which empties
                // the sheet.
                wrappers.clear();
                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            }
        });
    }

    /**
     * Returns true to consume the click, so the map's default marker handling does not run.
     */
    @Override
    public boolean onClusterClick(Cluster<Diese> cluster)
    {
        wrappers.clear();
        final ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
        // The sheet height follows the count: exactly 2 uses the two-item dimension and anything
        // larger uses the bigger one. Clusters always hold at least two items because of
        // shouldRenderAsCluster.
        if (cluster.getSize() == 2)
        {
            layoutParams.height = getResources().getDimensionPixelSize(R.dimen.diese_2_item_map_size);
        } else
        {
            layoutParams.height = getResources().getDimensionPixelSize(R.dimen.diese_more_item_map_size);
        }
        recyclerView.setLayoutParams(layoutParams);
        for (Diese diese : cluster.getItems())
        {
            if (diese instanceof Confirmation)
            {
                for (Diese d : dieser.dieselist)
                {
                    if (String.valueOf(d.id.longValue()).equals(((Confirmation) diese).dieseId))
                    {
                        break;
                    }
                }
            } else
            {
                // Each plain entry becomes a row that wraps it together with the dieser.
                wrappers.add(new DieserFragment.DieseWrappers(new DieserFragment.DieseBusinessWrapper(diese, dieser, false, null, false)));
            }
        }
        // If the sheet is open it is hidden, and the HIDDEN callback loads the new rows; otherwise
        // the rows are loaded right away.
        if (isBottomSheetOpen)
        {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        } else
        {
            smartRecyclerAdapter.setWrappers(wrappers);
            smartRecyclerAdapter.notifyDataSetChanged();
        }
        // The pan takes the medium animation duration. Both onFinish and onCancel expand the
        // sheet, so it opens even if the pan is interrupted.
        googleMap.animateCamera(CameraUpdateFactory.newLatLng(cluster.getPosition()), getResources().getInteger(R.integer.anim_duration_medium),
                new GoogleMap.CancelableCallback()
                {
                    @Override
                    public void onFinish()
                    {
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }

                    @Override
                    public void onCancel()
                    {
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                });
        return true;
    }

    @Override
    public void onClusterInfoWindowClick(Cluster<Diese> cluster)
    {

    }

    @Override
    public boolean onClusterItemClick(Diese diese)
    {
        // Returning false in single-entry mode leaves the marker click to the map's default
        // behavior.
        if (this.diese != null)
        {
            return false;
        }
        final ViewGroup.LayoutParams layoutParams = recyclerView.getLayoutParams();
        // A single item uses the one-row sheet height.
        layoutParams.height = getResources().getDimensionPixelSize(R.dimen.diese_1_item_map_size);
        recyclerView.setLayoutParams(layoutParams);
        wrappers.clear();
        // The adapter is emptied first, so the sheet shows nothing until the new row is set below.
        smartRecyclerAdapter.setWrappers(wrappers);
        smartRecyclerAdapter.notifyDataSetChanged();
        // A Confirmation tap shows the dieselist entry whose id, as a decimal string, equals the
        // confirmation's dieseId; for example id 42 matches dieseId "42". Only the first match is
        // added, and no row is added when nothing matches.
        if (diese instanceof Confirmation)
        {
            for (Diese d : dieser.dieselist)
            {
                if (String.valueOf(d.id.longValue()).equals(((Confirmation) diese).dieseId))
                {
                    wrappers.add(new DieserFragment.DieseWrappers(new DieserFragment.DieseBusinessWrapper(d, dieser, false, null, false)));
                    break;
                }
            }
        } else
        {
            wrappers.add(new DieserFragment.DieseWrappers(new DieserFragment.DieseBusinessWrapper(diese, dieser, false, null, false)));
        }
        if (isBottomSheetOpen)
        {
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        } else
        {
            smartRecyclerAdapter.setWrappers(wrappers);
            smartRecyclerAdapter.notifyDataSetChanged();
        }

        googleMap.animateCamera(CameraUpdateFactory.newLatLng(diese.getPosition()), getResources().getInteger(R.integer.anim_duration_medium),
                new GoogleMap.CancelableCallback()
                {
                    @Override
                    public void onFinish()
                    {
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }

                    @Override
                    public void onCancel()
                    {
                        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    }
                });
        return true;
    }

    @Override
    public void onClusterItemInfoWindowClick(Diese diese)
    {
        // Expands the sheet with whatever rows the adapter holds at that moment.
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition)
    {
        // Reached through DieseClusterManager after its own camera handling; an open sheet is
        // cleared and hidden whenever the camera moves.
        if (isBottomSheetOpen)
        {
            wrappers.clear();
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        }
    }

    private double getDoubleFormat(double value)
    {
        String val = String.valueOf(value);
        if (val.length() >= 7)
        {
            return Double.valueOf(val.substring(0, 7));
        }
        return value;
    }

}
