// Stand-in for the Places compat library's Places (the library is not served): only what the app calls.
package com.google.android.libraries.places.compat;

import android.content.Context;

import androidx.annotation.NonNull;

public final class Places
{

  private Places()
  {
  }

  @NonNull
  public static GeoDataClient getGeoDataClient(@NonNull Context context)
  {
    return new GeoDataClient(context);
  }

  @NonNull
  public static PlaceDetectionClient getPlaceDetectionClient(@NonNull Context context)
  {
    // The context is ignored here, while the library builds the client for that context.
    return new PlaceDetectionClient();
  }

}
