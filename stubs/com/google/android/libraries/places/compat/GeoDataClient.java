// Stand-in for the Places compat library's GeoDataClient (the library is not served): only what the app calls.
// Predictions come from Android's Geocoder. A place id holds the place itself ("latitude,longitude,name"), so
// getPlaceById needs no second lookup.
package com.google.android.libraries.places.compat;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.CharacterStyle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class GeoDataClient
{

  private static final class GeocodedPrediction
      implements AutocompletePrediction
  {

    private final String placeId;

    private final String primaryText;

    private final String secondaryText;

    private final String query;

    GeocodedPrediction(String placeId, String primaryText, String secondaryText, String query)
    {
      this.placeId = placeId;
      this.primaryText = primaryText;
      this.secondaryText = secondaryText;
      this.query = query.trim();
    }

    @Override
    public boolean isDataValid()
    {
      return true;
    }

    /** Already immutable. */
    @Override
    public AutocompletePrediction freeze()
    {
      return this;
    }

    @Override
    public String getPlaceId()
    {
      return placeId;
    }

    /** The Geocoder gives no place types. */
    @Override
    public List<Integer> getPlaceTypes()
    {
      return Collections.emptyList();
    }

    @Override
    public CharSequence getFullText(@Nullable CharacterStyle matchStyle)
    {
      return styled(secondaryText.isEmpty() ? primaryText : primaryText + ", " + secondaryText, matchStyle);
    }

    @Override
    public CharSequence getPrimaryText(@Nullable CharacterStyle matchStyle)
    {
      return styled(primaryText, matchStyle);
    }

    @Override
    public CharSequence getSecondaryText(@Nullable CharacterStyle matchStyle)
    {
      return styled(secondaryText, matchStyle);
    }

    private CharSequence styled(String text, CharacterStyle matchStyle)
    {
      final int start = text.toLowerCase(Locale.ROOT).indexOf(query.toLowerCase(Locale.ROOT));
      if (matchStyle == null || query.isEmpty() || start < 0)
      {
        return text;
      }
      final SpannableString styled = new SpannableString(text);
      styled.setSpan(CharacterStyle.wrap(matchStyle), start, start + query.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
      return styled;
    }

  }

  private static final int MAXIMUM_RESULTS = 5;

  private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
    final Thread thread = new Thread(runnable, "Places");
    thread.setDaemon(true);
    return thread;
  });

  private final Context context;

  GeoDataClient(Context context)
  {
    this.context = context.getApplicationContext();
  }

  /**
   * With the cities filter, one prediction per city: its name, then its region and country. From Android 13 the
   * Geocoder answers through a listener; before, it blocks, so it runs on the Places thread.
   */
  @NonNull
  public Task<AutocompletePredictionBufferResponse> getAutocompletePredictions(@Nullable String query, @Nullable LatLngBounds bounds, @Nullable AutocompleteFilter filter)
  {
    if (query == null || !Geocoder.isPresent())
    {
      return Tasks.forException(new IOException(query == null ? "No query" : "No geocoder on this device"));
    }
    final Geocoder geocoder = new Geocoder(context, Locale.getDefault());
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
    {
      final TaskCompletionSource<AutocompletePredictionBufferResponse> source = new TaskCompletionSource<>();
      final Geocoder.GeocodeListener listener = new Geocoder.GeocodeListener()
      {
        @Override
        public void onGeocode(@NonNull List<Address> addresses)
        {
          source.trySetResult(predictions(addresses, query, filter));
        }

        @Override
        public void onError(@Nullable String message)
        {
          source.trySetException(new IOException(message));
        }
      };
      // Bounds confine the Geocoder's search to the box here, while the Places API only biases
      // predictions towards them.
      if (bounds == null)
      {
        geocoder.getFromLocationName(query, MAXIMUM_RESULTS, listener);
      }
      else
      {
        geocoder.getFromLocationName(query, MAXIMUM_RESULTS, bounds.southwest.latitude, bounds.southwest.longitude, bounds.northeast.latitude, bounds.northeast.longitude, listener);
      }
      return source.getTask();
    }
    return run(() -> predictions(bounds == null ? geocoder.getFromLocationName(query, MAXIMUM_RESULTS)
        : geocoder.getFromLocationName(query, MAXIMUM_RESULTS, bounds.southwest.latitude, bounds.southwest.longitude, bounds.northeast.latitude, bounds.northeast.longitude), query, filter));
  }

  @NonNull
  public Task<PlaceBufferResponse> getPlaceById(@NonNull String... placeIds)
  {
    final List<Place> places = new ArrayList<>();
    for (String placeId : placeIds)
    {
      final String[] parts = placeId == null ? new String[0] : placeId.split(",", 3);
      try
      {
        places.add(new Place(parts[2], new LatLng(Double.parseDouble(parts[0]), Double.parseDouble(parts[1]))));
      }
      catch (ArrayIndexOutOfBoundsException | NumberFormatException exception)
      {
        // An id not of this form fails with IllegalArgumentException here, where the Places API
        // fails the task with an ApiException.
        return Tasks.forException(new IllegalArgumentException("Unknown place id: " + placeId, exception));
      }
    }
    return Tasks.forResult(new PlaceBufferResponse(places));
  }

  private static AutocompletePredictionBufferResponse predictions(List<Address> addresses, String query, AutocompleteFilter filter)
  {
    final boolean cities = filter != null && filter.typeFilter == AutocompleteFilter.TYPE_FILTER_CITIES;
    final List<AutocompletePrediction> predictions = new ArrayList<>();
    final Set<String> seen = new HashSet<>();
    for (Address address : addresses == null ? Collections.<Address>emptyList() : addresses)
    {
      final String primaryText = cities ? address.getLocality()
          : address.getFeatureName() != null ? address.getFeatureName() : address.getAddressLine(0);
      if (primaryText == null || !address.hasLatitude() || !address.hasLongitude())
      {
        continue;
      }
      final String secondaryText = join(cities ? address.getAdminArea() : address.getLocality(), address.getCountryName());
      if (seen.add(primaryText + "\n" + secondaryText))
      {
        final String placeId = address.getLatitude() + "," + address.getLongitude() + "," + primaryText;
        predictions.add(new GeocodedPrediction(placeId, primaryText, secondaryText, query));
      }
    }
    return new AutocompletePredictionBufferResponse(predictions);
  }

  private static String join(String first, String second)
  {
    final List<String> parts = new ArrayList<>();
    for (String part : new String[] { first, second })
    {
      if (!TextUtils.isEmpty(part))
      {
        parts.add(part);
      }
    }
    return TextUtils.join(", ", parts);
  }

  /** Runs the work on the Places thread and completes the returned task with its outcome. */
  private static <T> Task<T> run(Callable<T> work)
  {
    final TaskCompletionSource<T> source = new TaskCompletionSource<>();
    EXECUTOR.execute(() -> {
      try
      {
        source.setResult(work.call());
      }
      catch (Exception exception)
      {
        source.setException(exception);
      }
    });
    return source.getTask();
  }

}
