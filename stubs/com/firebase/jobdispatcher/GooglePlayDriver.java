// Stand-in for Firebase JobDispatcher's GooglePlayDriver (the library is not served): only what the app calls.
// It only hands the application context to FirebaseJobDispatcher, which runs the jobs in-process.
package com.firebase.jobdispatcher;

import android.content.Context;

import androidx.annotation.NonNull;

public final class GooglePlayDriver
{

  final Context context;

  public GooglePlayDriver(@NonNull Context context)
  {
    this.context = context.getApplicationContext();
  }

}
