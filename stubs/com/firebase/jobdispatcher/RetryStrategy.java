// Stand-in for Firebase JobDispatcher's RetryStrategy (the library is not served): only what the app calls.
package com.firebase.jobdispatcher;

public final class RetryStrategy
{

  /** Waits 30 s times the number of failed runs, at most an hour. */
  public static final RetryStrategy DEFAULT_LINEAR = new RetryStrategy(30, 3600);

  private final int initialBackoffSeconds;

  private final int maximumBackoffSeconds;

  private RetryStrategy(int initialBackoffSeconds, int maximumBackoffSeconds)
  {
    this.initialBackoffSeconds = initialBackoffSeconds;
    this.maximumBackoffSeconds = maximumBackoffSeconds;
  }

  long backoffMillis(int failedRuns)
  {
    return Math.min((long) initialBackoffSeconds * failedRuns, maximumBackoffSeconds) * 1000L;
  }

}
