/*
 * Reverse-geocodes a LatLng passed in an Intent into a short place description and reports it back
 * through a ResultReceiver that the same Intent carries. onHandleIntent reads both extras and asks
 * the platform Geocoder for at most one Address. It then calls deliverResultToReceiver with code 0
 * and the formatted place, or with code 1 and a localized error text. The receiver is kept in
 * mReceiver for deliverResultToReceiver to use, so it has to be read before any result is sent.
 */
package com.evnerel.dieselist.services;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.evnerel.dieselist.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class FetchAddressIntentService extends IntentService {
   private static final String TAG = "FetchAddressIS";

   /**
    * Set anew for each handled Intent; deliverResultToReceiver dereferences it, so it must be
    * non-null before that call.
    */
   protected ResultReceiver mReceiver;

   public FetchAddressIntentService() {
      super(TAG);
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      String errorMessage = "";

      // Get the receiver the results are sent to.
      mReceiver = intent.getParcelableExtra("com.evnerel.dieselist.fragment.RECEIVER");

      // Without a receiver no result, not even an error, can be delivered, so the request is
      // dropped after logging.
      if (mReceiver == null) {
         Log.wtf(TAG, "No receiver received. There is nowhere to send the results.");
         return ;
      }

      LatLng location = intent.getParcelableExtra("com.evnerel.dieselist.fragment.LOCATION_DATA_EXTRA");
      if (location == null) {
         errorMessage = getString(R.string.no_location_data_provided);
         Log.wtf(TAG, errorMessage);
         deliverResultToReceiver(1, errorMessage);
         return ;
      }

      Geocoder geocoder = new Geocoder(this, Locale.getDefault());
      List<Address> addresses = null;

      // Both exceptions are swallowed: the message chosen in the catch is kept and addresses stays
      // null, so the empty-result branch below reports it with code 1.
      try {
         // Get just a single address.
         addresses = geocoder.getFromLocation(location.latitude, location.longitude, 1);
      } catch (IOException ioException) {
         errorMessage = getString(R.string.service_not_available);
         Log.e(TAG, errorMessage, ioException);
      } catch (IllegalArgumentException illegalArgumentException) {
         errorMessage = getString(R.string.invalid_lat_long_used);
         Log.e(TAG, errorMessage + ". " +
                       "Latitude = " + location.latitude +
                       ", Longitude = " +
                       location.longitude, illegalArgumentException);
      }

      if (addresses == null || addresses.size()  == 0) {
         // An empty message here means no exception occurred and the geocoder simply returned
         // nothing.
         if (errorMessage.isEmpty()) {
            errorMessage = getString(R.string.no_address_found);
            Log.e(TAG, errorMessage);
         }
         deliverResultToReceiver(1, errorMessage);
      } else {
         Address address = addresses.get(0);
         ArrayList<String> addressFragments = new ArrayList<String>();

         // Collect the address lines.
         for(int i = 0; i < address.getMaxAddressLineIndex(); i++) {
            addressFragments.add(address.getAddressLine(i));
         }
         Log.i(TAG, getString(R.string.address_found));
         StringBuilder result = new StringBuilder();
         String region;
         // Region is "admin area, country" when an admin area is known, else the country alone;
         // e.g. admin area Bavaria and country Germany give "Bavaria, Germany".
         if (address.getAdminArea() != null && !address.getAdminArea().isEmpty()) {
            result.append(address.getAdminArea()).append(", ");
            result.append(address.getCountryName());
            region = result.toString();
         } else {
            region = address.getCountryName();
         }
         // Code 0 signals success; the locality and the region fill the two placeholders of the
         // formatted string resource.
         deliverResultToReceiver(0, getString(R.string.AddDiese_placeResult, address.getLocality(), region));
      }
   }

   /**
    * Sends a resultCode and message to the receiver.
    */
   private void deliverResultToReceiver(int resultCode, String message) {
      // The text travels under RESULT_DATA_KEY, and the receiver tells success from failure only
      // by resultCode (0 success, 1 failure).
      Bundle bundle = new Bundle();
      bundle.putString("com.evnerel.dieselist.fragment.RESULT_DATA_KEY", message);
      mReceiver.send(resultCode, bundle);
   }
}
