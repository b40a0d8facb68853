// Stand-in for the Places compat library's AutocompletePredictionBufferResponse (the library is not served):
// the predictions of one query.
package com.google.android.libraries.places.compat;

import java.util.List;

public class AutocompletePredictionBufferResponse
    extends ListDataBuffer<AutocompletePrediction>
{

  AutocompletePredictionBufferResponse(List<AutocompletePrediction> predictions)
  {
    super(predictions);
  }

}
