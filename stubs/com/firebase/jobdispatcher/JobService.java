// Stand-in for Firebase JobDispatcher's JobService (the library is not served): only what the app calls.
// FirebaseJobDispatcher creates one instance per run, on the application context.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.NonNull;

public abstract class JobService
    extends Service
{

  private FirebaseJobDispatcher.Run run;

  /** Called on the main thread; returns true while the work goes on, until jobFinished is called. */
  public abstract boolean onStartJob(@NonNull JobParameters job);

  /** Called on the main thread when a running job is replaced by one with the same tag. */
  public abstract boolean onStopJob(@NonNull JobParameters job);

  /** May be called from any thread; needsReschedule runs the job again after its retry strategy's back-off. */
  public final void jobFinished(@NonNull JobParameters job, boolean needsReschedule)
  {
    if (run != null)
    {
      run.finished(this, needsReschedule);
    }
  }

  @Override
  public IBinder onBind(Intent intent)
  {
    // No binder is returned here, unlike Firebase JobDispatcher's JobService, whose binder is how
    // the driver starts and stops jobs.
    return null;
  }

  final void attach(Context context, FirebaseJobDispatcher.Run run)
  {
    attachBaseContext(context);
    this.run = run;
  }

}
