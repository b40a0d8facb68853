// Stand-in for Firebase JobDispatcher's JobParameters (the library is not served): only what the app calls.
package com.firebase.jobdispatcher;

import android.os.Bundle;

import androidx.annotation.Nullable;

public interface JobParameters
{

  @Nullable
  Bundle getExtras();

}
