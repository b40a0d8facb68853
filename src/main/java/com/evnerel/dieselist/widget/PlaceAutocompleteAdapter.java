package com.evnerel.dieselist.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.android.gms.common.data.DataBufferUtils;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.compat.AutocompleteFilter;
import com.google.android.libraries.places.compat.AutocompletePrediction;
import com.google.android.libraries.places.compat.AutocompletePredictionBufferResponse;
import com.google.android.libraries.places.compat.Places;
import com.smartnsoft.droid4me.log.Logger;
import com.smartnsoft.droid4me.log.LoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Lists Places autocomplete predictions. Each query runs on the filter's worker thread, and the
 * result list is replaced on the UI thread.
 */
public final class PlaceAutocompleteAdapter extends ArrayAdapter<AutocompletePrediction> implements Filterable {
    private static final CharacterStyle STYLE_BOLD = new StyleSpan(Typeface.BOLD);

    public static final int NETWORK_ERROR = 7;

    private final Handler handler;
    private AutocompleteFilter mPlaceFilter;

    private ArrayList<AutocompletePrediction> mResultList = new ArrayList<>();
    private LatLngBounds mBounds;

    /**
     * Placeholder that getItem returns for positions with no prediction. Its texts are empty and
     * freeze returns null.
     */
    private AutocompletePrediction emptyItem = new AutocompletePrediction() {
        @Override
        public boolean isDataValid() {
            return false;
        }

        @Nullable
        @Override
        public String getPlaceId() {
            return "";
        }

        @Nullable
        @Override
        public List<Integer> getPlaceTypes() {
            return null;
        }

        @Override
        public CharSequence getFullText(@Nullable CharacterStyle characterStyle) {
            return "";
        }

        @Override
        public CharSequence getPrimaryText(@Nullable CharacterStyle characterStyle) {
            return "";
        }

        @Override
        public CharSequence getSecondaryText(@Nullable CharacterStyle characterStyle) {
            return "";
        }

        @Override
        public AutocompletePrediction freeze() {
            return null;
        }
    };

    private Logger log = LoggerFactory.getInstance(PlaceAutocompleteAdapter.class);

    public PlaceAutocompleteAdapter(Context context, LatLngBounds bounds, AutocompleteFilter filter)
    {
        // This built-in row layout provides text1 and text2, which getView fills with the primary
        // and secondary text.
        super(context, android.R.layout.simple_expandable_list_item_2, android.R.id.text1);
        mBounds = bounds;
        mPlaceFilter = filter;

        // Bound to the looper of the thread that builds the adapter, so that thread needs a
        // looper.
        handler = new Handler();
    }

    /**
     * Sets the bounds for all subsequent queries.
     */
    public void setBounds(LatLngBounds bounds)
    {
        // The bounds are read when each query is submitted.
        mBounds = bounds;
    }

    @Override
    public int getCount()
    {
        return mResultList != null ? mResultList.size() : 0;
    }

    @Override
    public AutocompletePrediction getItem(int position)
    {
        // Any position at or past the end of the list, or holding null, gives emptyItem. No other
        // case returns the placeholder.
        return mResultList != null && mResultList.size() > 0 && position < mResultList.size() && mResultList.get(position) != null ?
            mResultList.get(position) : emptyItem;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // super inflates or reuses the two-line row. The text it sets is then overwritten below.
        View row = super.getView(position, convertView, parent);

        // getItem falls back to an empty item when the position is out of the dataset
        final AutocompletePrediction item = getItem(position);
        TextView textView1 = row.findViewById(android.R.id.text1);
        TextView textView2 = row.findViewById(android.R.id.text2);

        if (item != null)
        {
            textView1.setText(item.getPrimaryText(STYLE_BOLD));
            textView2.setText(item.getSecondaryText(STYLE_BOLD));
        }

        return row;
    }


    /**
     * Returns the filter for the current set of autocomplete results.
     */
    @Override
    public Filter getFilter()
    {
        return new Filter()
        {

            @Override
            public CharSequence convertResultToString(Object resultValue)
            {
                // When a prediction is picked, its full text goes into the input field.
                if (resultValue instanceof AutocompletePrediction)
                {
                    return ((AutocompletePrediction)resultValue).getFullText(null);
                }
                else
                {
                    return super.convertResultToString(resultValue);
                }
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint)
            {
                FilterResults results = new FilterResults();
                // A null constraint gives empty results, so publishResults invalidates the list.
                if (constraint != null)
                {
                    // Blocks this worker thread for up to 60 s.
                    ArrayList<AutocompletePrediction> filterData = getAutocomplete(constraint);

                    final ArrayList<AutocompletePrediction> filteredList = new ArrayList<>();

                    // If the query fails or finds nothing, empty results are returned and
                    // mResultList keeps its previous entries.
                    if (filterData == null || filterData.isEmpty())
                        return results;

                    ((Activity)getContext()).runOnUiThread(() -> {
                       // This runs on the UI thread, the same thread where getCount and getView
                       // read mResultList. The cast requires the adapter's context to be an
                       // Activity.
                       for(AutocompletePrediction prediction : filterData)
                       {
                           // Predictions without a primary or secondary text are dropped.
                           if(prediction.getPrimaryText(STYLE_BOLD) != null && prediction.getSecondaryText(STYLE_BOLD) != null)
                               filteredList.add(prediction);
                       }

                        // The results are filled in by this runnable, which runs after it is
                        // posted to the UI thread.
                        results.values = filteredList;
                        results.count = filteredList.size();

                        // Update the data
                        mResultList.clear();
                        // The list is cleared and refilled within the same UI-thread runnable.
                        mResultList.addAll(filteredList);
                    });
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results)
            {
                ((Activity)getContext()).runOnUiThread(() -> {
                    // Any results notify a change. None mark the data as invalid.
                    if (results != null && results.count > 0)
                        notifyDataSetChanged();
                    else
                        notifyDataSetInvalidated();
                });
            }
        };
    }


    /**
     * Submits an autocomplete query to the Places Geo Data Autocomplete API.
     * Results are returned as frozen AutocompletePrediction objects, ready to be cached.
     * Returns an empty list if no results were found.
     * Returns null if the API client is not available or the query did not complete
     * successfully.
     * This method MUST be called off the main UI thread, as it will block until data is returned
     * from the API, which may include a network request.
     *
     * @see Filter#performFiltering(CharSequence)
     */
    private ArrayList<AutocompletePrediction> getAutocomplete(CharSequence constraint)
    {
        // The constraint must not be null; performFiltering checks this before calling.
        if (log.isInfoEnabled())
        {
            log.info("Starting autocomplete query for: " + constraint);
        }

        // Submit the query to the autocomplete API and retrieve a Task that will
        // contain the results when the query completes.
        Task<AutocompletePredictionBufferResponse> results =
                Places.getGeoDataClient(getContext())
                .getAutocompletePredictions(constraint.toString(), mBounds, mPlaceFilter);

        // This method should have been called off the main UI thread. Block and wait for at most
        // 60s for a result from the API.
        try
        {
            Tasks.await(results, 60, TimeUnit.SECONDS);
        }
        catch (ExecutionException | InterruptedException | TimeoutException e)
        {
            // Errors are only logged. Whether the task succeeded decides what happens below.
            if (log.isErrorEnabled())
            {
                log.error("Error getting autocomplete prediction API call: " + e.getMessage());
            }
        }

        // A failed or unfinished task has no result to read
        AutocompletePredictionBufferResponse autocompletePredictions = results.isSuccessful() ? results.getResult() : null;

        // Confirm that the query completed successfully, otherwise return null
        if (results.isSuccessful())
        {
            if (log.isInfoEnabled())
            {
                log.info("Query completed. Received " + autocompletePredictions.getCount()
                         + " predictions.");
            }

            // Freezing the autocomplete predictions creates a new ArrayList of
            // AutocompletePrediction objects and closes the data buffer.
            return DataBufferUtils.freezeAndClose(autocompletePredictions);
        }

        // Release the buffer.
        if (autocompletePredictions != null)
        {
            autocompletePredictions.release();
        }

        if (log.isErrorEnabled())
        {
            // The same message is logged after a failure, a timeout or an interruption.
            log.error("Google API client is not connected for autocomplete query.");
        }
        return null;
    }


}
