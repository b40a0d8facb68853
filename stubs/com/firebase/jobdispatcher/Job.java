// Stand-in for Firebase JobDispatcher's Job (the library is not served): only what the app calls.
package com.firebase.jobdispatcher;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class Job
    implements JobParameters
{

  public static final class Builder
  {

    private Class<? extends JobService> service;

    private String tag;

    private boolean replaceCurrent;

    private Bundle extras;

    /**
     * Linear back-off is the default here, where Firebase JobDispatcher's builder defaults to
     * exponential back-off.
     */
    private RetryStrategy retryStrategy = RetryStrategy.DEFAULT_LINEAR;

    Builder()
    {
    }

    public Builder setService(@NonNull Class<? extends JobService> service)
    {
      this.service = service;
      return this;
    }

    /** Identifies the job: a job scheduled with the tag of an unfinished one replaces it or is dropped. */
    public Builder setTag(@NonNull String tag)
    {
      this.tag = tag;
      return this;
    }

    public Builder setReplaceCurrent(boolean replaceCurrent)
    {
      this.replaceCurrent = replaceCurrent;
      return this;
    }

    public Builder setExtras(@Nullable Bundle extras)
    {
      this.extras = extras;
      return this;
    }

    /** Trigger.NOW is the only trigger: every job runs as soon as it is scheduled. */
    public Builder setTrigger(@NonNull Trigger trigger)
    {
      // The trigger argument is dropped here, unlike Firebase JobDispatcher, which holds the job
      // until its trigger fires.
      return this;
    }

    public Builder setRetryStrategy(@NonNull RetryStrategy retryStrategy)
    {
      this.retryStrategy = retryStrategy;
      return this;
    }

    public Job build()
    {
      if (service == null || tag == null)
      {
        throw new IllegalStateException("A job needs a service and a tag");
      }
      return new Job(this);
    }

  }

  final Class<? extends JobService> service;

  final String tag;

  final boolean replaceCurrent;

  private final Bundle extras;

  final RetryStrategy retryStrategy;

  private Job(Builder builder)
  {
    service = builder.service;
    tag = builder.tag;
    replaceCurrent = builder.replaceCurrent;
    extras = builder.extras == null ? null : new Bundle(builder.extras);
    retryStrategy = builder.retryStrategy;
  }

  @Nullable
  @Override
  public Bundle getExtras()
  {
    return extras;
  }

}
