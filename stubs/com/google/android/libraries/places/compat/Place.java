// Stand-in for the Places compat library's Place (the library is not served): only what the app calls.
package com.google.android.libraries.places.compat;

import com.google.android.gms.maps.model.LatLng;

public final class Place
{

  private final CharSequence name;

  private final LatLng latLng;

  Place(CharSequence name, LatLng latLng)
  {
    this.name = name;
    this.latLng = latLng;
  }

  public CharSequence getName()
  {
    return name;
  }

  public LatLng getLatLng()
  {
    return latLng;
  }

}
