/*
 * Job run by Firebase JobDispatcher that forwards a chat message to FCM devices. onStartJob copies
 * every field of the job's extras Bundle into the FCM data payload under the same key, attaches
 * the token list and a time to live, and sends it asynchronously through Sender. Because the send
 * completes in a callback, onStartJob returns true and each callback path calls jobFinished
 * itself, choosing whether the job is rescheduled.
 */
package com.evnerel.dieselist.services;

import android.os.Bundle;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.evnerel.dieselist.fcm.Message;
import com.evnerel.dieselist.fcm.Sender;
import com.smartnsoft.droid4me.app.ActivityController;
import com.smartnsoft.droid4me.log.Logger;
import com.smartnsoft.droid4me.log.LoggerFactory;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PushService extends JobService {

   /**
    * These constants serve both as keys of the job extras and as the names of the payload data
    * fields, so whoever schedules the job and whoever receives the push must use the same names.
    */
   public static final String USER = "user";

   public static final String TIMESTAMP = "timestamp";

   public static final String MESSAGE = "message";

   public static final String STATUS = "status";

   public static final String MIME_TYPE = "mime_type";

   final Logger log = LoggerFactory.getInstance(PushService.class);

   public static final String AUTHOR = "author";

   public static final String ROOM_KEY = "room_key";

   public static final String PHOTO_URL = "photo_url";

   public static final String GROUP_NAME = "group_name";

   public static final String IS_ADMIN = "is_admin";

   public static final String MESSAGE_ID = "message_id";

   public static final String FCM_TOKENS = "tokens";

   @Override
   public boolean onStartJob(final JobParameters job) {

      final Sender sender = new Sender("YOUR_FCM_SERVER_KEY");

      // The extras must hold FCM_TOKENS as an ArrayList<String>; the cast below throws
      // ClassCastException for any other type.
      final Bundle message = job.getExtras();
      // Time to live is 28 days in seconds: 28 × 24 × 60 × 60 = 2,419,200.
      sender.send(
            new Message.MessageBuilder()
                  .addRegistrationToken((ArrayList<String>) message.get(FCM_TOKENS))
                  .addData(TIMESTAMP, message.get(TIMESTAMP))
                  .addData(USER, message.get(USER))
                  .addData(MESSAGE, message.get(MESSAGE))
                  .addData(MIME_TYPE, message.get(MIME_TYPE))
                  .addData(ROOM_KEY, message.get(ROOM_KEY))
                  .addData(AUTHOR, message.get(AUTHOR))
                  .addData(PHOTO_URL, message.get(PHOTO_URL))
                  .addData(GROUP_NAME, message.get(GROUP_NAME))
                  .addData(MESSAGE_ID, message.get(MESSAGE_ID))
                  .addData(STATUS, message.get(STATUS))
                  .addData(IS_ADMIN, message.get(IS_ADMIN))
                  .timeToLive(28L * 24 * 60 * 60)
                  .build(),
            new Callback() {
               @Override
               public void onFailure(Call call, Throwable t) {
                  if (log.isErrorEnabled()) {
                     log.error("An error occurred while try to send a push message", t);
                  }
                  // Connectivity failures are logged but not reported as issues; in every failure
                  // case the job is rescheduled with jobFinished(job, true).
                  if (!ActivityController.IssueAnalyzer.isAConnectivityProblem(t)) {
                     ActivityController.getInstance().getExceptionHandler().reportIssueIfNecessary(true, t);
                  }
                  jobFinished(job, true);
               }

               @Override
               public void onResponse(Call call, Response response) {
                  if (response.isSuccessful() == true) {
                     if (log.isDebugEnabled()) {
                        log.info("The push message has been sent properly");
                     }
                     jobFinished(job, false);
                  } else {
                     if (log.isErrorEnabled()) {
                        log.error("The push message was rejected with the HTTP status " + response.code());
                     }
                     // Server errors may be transient, so the job is rescheduled; other statuses are not.
                     jobFinished(job, response.code() >= 500);
                  }
               }
            });
      // True tells the scheduler that the work goes on elsewhere and that the job stays pending
      // until a callback calls jobFinished.
      return true;
   }

   @Override
   public boolean onStopJob(final JobParameters params) {
      // Returning false means a job stopped by the scheduler before it finished is not retried.
      return false;
   }
}
