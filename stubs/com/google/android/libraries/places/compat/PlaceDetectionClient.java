// Stand-in for the Places compat library's PlaceDetectionClient (the library is not served): the app only
// keeps one, without calling it.
package com.google.android.libraries.places.compat;

/**
 * This client has no methods here, unlike the library's, which can report the device's current
 * place.
 */
public class PlaceDetectionClient
{

  PlaceDetectionClient()
  {
  }

}
