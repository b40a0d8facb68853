// Stand-in for Play services location's FusedLocationProviderClient (the library is not served): only what the
// app calls. The last location comes from Android's LocationManager.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FusedLocationProviderClient
{

  private final Context context;

  FusedLocationProviderClient(Context context)
  {
    this.context = context.getApplicationContext();
  }

  /**
   * The most recent of the last known locations of the enabled providers; null when none has one. Fails with a
   * SecurityException without the location permission.
   */
  @NonNull
  public Task<Location> getLastLocation()
  {
    final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    try
    {
      Location latest = null;
      for (String provider : manager.getProviders(true))
      {
        final Location location = manager.getLastKnownLocation(provider);
        if (location != null && (latest == null || location.getTime() > latest.getTime()))
        {
          latest = location;
        }
      }
      // The task is already complete when returned here, unlike Play services, which completes it
      // later once the fused provider answers.
      return Tasks.forResult(latest);
    }
    catch (SecurityException exception)
    {
      return Tasks.forException(exception);
    }
  }

}
