// Stand-in for the Places compat library's PlaceBuffer (the library is not served): only what the app calls.
// The app declares a ResultCallback<PlaceBuffer>, so it is a Result; GeoDataClient answers with PlaceBufferResponse.
package com.google.android.libraries.places.compat;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.util.List;

public class PlaceBuffer
    extends ListDataBuffer<Place>
    implements Result
{

  private final Status status;

  PlaceBuffer(List<Place> places, Status status)
  {
    super(places);
    this.status = status;
  }

  @Override
  public Status getStatus()
  {
    return status;
  }

}
