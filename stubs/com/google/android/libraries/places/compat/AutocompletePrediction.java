// Stand-in for the Places compat library's AutocompletePrediction (the library is not served): only what the app
// calls or implements.
package com.google.android.libraries.places.compat;

import android.text.style.CharacterStyle;

import androidx.annotation.Nullable;

import com.google.android.gms.common.data.Freezable;

import java.util.List;

public interface AutocompletePrediction
    extends Freezable<AutocompletePrediction>
{

  /** The id to give GeoDataClient.getPlaceById. */
  @Nullable
  String getPlaceId();

  @Nullable
  List<Integer> getPlaceTypes();

  /** The texts below apply the style, when given, to the part that matches the query. */
  CharSequence getFullText(@Nullable CharacterStyle matchStyle);

  CharSequence getPrimaryText(@Nullable CharacterStyle matchStyle);

  CharSequence getSecondaryText(@Nullable CharacterStyle matchStyle);

}
