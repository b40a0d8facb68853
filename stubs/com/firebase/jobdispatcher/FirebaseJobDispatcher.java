// Stand-in for Firebase JobDispatcher's FirebaseJobDispatcher (the library is not served): only what the app
// calls. Jobs run in-process: on the main thread, a new instance of the job's JobService is attached to the
// application context and gets onStartJob; jobFinished(job, true) runs it again after the retry back-off.
package com.firebase.jobdispatcher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

/**
 * FirebaseJobDispatcher hands a job to Google Play services, which start its service once the
 * trigger and constraints allow, and mustSchedule throws when scheduling fails. Here no trigger or
 * constraint is waited for, and scheduling never fails.
 */
public final class FirebaseJobDispatcher
{

  /** One job's runs, from scheduling until it finishes without asking for a retry. */
  static final class Run
  {

    private final Context context;

    private final Job job;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable execute = this::execute;

    private int failedRuns;

    private JobService service;

    private boolean cancelled;

    Run(Context context, Job job)
    {
      this.context = context;
      this.job = job;
    }

    void finished(JobService from, boolean needsReschedule)
    {
      handler.post(() -> {
        if (from == service && !cancelled)
        {
          end(needsReschedule);
        }
      });
    }

    private void execute()
    {
      try
      {
        service = job.service.getDeclaredConstructor().newInstance();
      }
      catch (ReflectiveOperationException exception)
      {
        throw new IllegalStateException("Can't create the job service " + job.service.getName(), exception);
      }
      service.attach(context, this);
      service.onCreate();
      if (!service.onStartJob(job))
      {
        end(false);
      }
    }

    private void end(boolean needsReschedule)
    {
      service.onDestroy();
      service = null;
      if (needsReschedule)
      {
        failedRuns++;
        handler.postDelayed(execute, job.retryStrategy.backoffMillis(failedRuns));
      }
      else
      {
        RUNS.remove(job.tag);
      }
    }

    private void cancel()
    {
      cancelled = true;
      handler.removeCallbacks(execute);
      if (service != null)
      {
        service.onStopJob(job);
        service.onDestroy();
        service = null;
      }
    }

  }

  /** The unfinished jobs by tag; only touched on the main thread. */
  private static final Map<String, Run> RUNS = new HashMap<>();

  private final Context context;

  public FirebaseJobDispatcher(@NonNull GooglePlayDriver driver)
  {
    context = driver.context;
  }

  @NonNull
  public Job.Builder newJobBuilder()
  {
    return new Job.Builder();
  }

  /**
   * Runs the job on the main thread. When a job with the same tag is unfinished, the new one replaces it if
   * setReplaceCurrent(true) was given, and is dropped otherwise.
   */
  public void mustSchedule(@NonNull Job job)
  {
    new Handler(Looper.getMainLooper()).post(() -> {
      final Run current = RUNS.get(job.tag);
      if (current != null)
      {
        if (!job.replaceCurrent)
        {
          return;
        }
        current.cancel();
      }
      final Run run = new Run(context, job);
      RUNS.put(job.tag, run);
      run.execute();
    });
  }

}
