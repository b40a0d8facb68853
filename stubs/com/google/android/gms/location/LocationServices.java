// Stand-in for Play services location's LocationServices (the library is not served): only what the app calls.
package com.google.android.gms.location;

import android.content.Context;

import androidx.annotation.NonNull;

public final class LocationServices
{

  private LocationServices()
  {
  }

  @NonNull
  public static FusedLocationProviderClient getFusedLocationProviderClient(@NonNull Context context)
  {
    return new FusedLocationProviderClient(context);
  }

}
