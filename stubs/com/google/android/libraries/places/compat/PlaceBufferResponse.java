// Stand-in for the Places compat library's PlaceBufferResponse (the library is not served): the places of one
// getPlaceById call.
package com.google.android.libraries.places.compat;

import java.util.List;

public class PlaceBufferResponse
    extends ListDataBuffer<Place>
{

  PlaceBufferResponse(List<Place> places)
  {
    super(places);
  }

}
