/*
 * Sync adapter that replays against the server actions the user made locally: adding or removing a
 * like, posting a comment, and adding a diese or a confirmation. onPerformSync picks one action
 * from the keys present in the extras Bundle, loads the pending item through DieselistServices,
 * and sends it with the matching add or delete call. It then logs an analytics event and
 * broadcasts a local Intent so open screens refresh. Adding a diese or a confirmation may return a
 * reward PushMessage, shown at once through RewardActivity or, via computeRewardNotification, as a
 * notification, and every web-service or cache failure is counted in syncResult rather than
 * thrown.
 */
package com.evnerel.dieselist.services;

import android.accounts.Account;
import android.app.PendingIntent;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.text.SpannableString;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.evnerel.dieselist.DieselistApplication;
import com.evnerel.dieselist.R;
import com.evnerel.dieselist.RewardActivity;
import com.evnerel.dieselist.fragment.ActionDetailFragment;
import com.evnerel.dieselist.viewmodel.Confirmation;
import com.evnerel.dieselist.viewmodel.Diese;
import com.evnerel.dieselist.viewmodel.DieseComment;
import com.evnerel.dieselist.viewmodel.Like;
import com.evnerel.dieselist.viewmodel.PushMessage;
import com.evnerel.dieselist.ws.DieselistServices;
import com.smartnsoft.droid4me.cache.Values;
import com.smartnsoft.droid4me.log.Logger;
import com.smartnsoft.droid4me.log.LoggerFactory;
import com.smartnsoft.droid4me.support.v4.content.LocalBroadcastManager;
import com.smartnsoft.droid4me.ws.WebServiceClient;

import java.util.Date;
import java.util.List;

public class SyncAdapter extends AbstractThreadedSyncAdapter {
    /**
     * Keys of the sync extras Bundle; the branch run is the first whose key is present, tested in
     * this order: ADD_TYPE_EXTRA, CONTENT_LIKE_ID_EXTRA, CONFIRM_COMMENT_ID_EXTRA,
     * DIESE_COMMENT_ID_EXTRA, DIESE_ID_EXTRA, CONFIRMATION_ID_EXTRA; the remaining keys carry the
     * data that branch reads.
     */
    public static final String DIESE_ID_EXTRA = "dieseIdExtra";
    public static final String DIESE_COMMENT_ID_EXTRA = "dieseCommentIdExtra";
    public static final String CONFIRMATION_ID_EXTRA = "confirmationIdExtra";
    public static final String CONFIRM_COMMENT_ID_EXTRA = "confirmCommentIdExtra";
    public static final String DIESER_ID_EXTRA = "dieserIdExtra";
    public static final String CONTENT_LIKE_ID_EXTRA = "contentLikeIdExtra";
    public static final String LIKE_ID_EXTRA = "likeIdExtra";
    public static final String ADD_TYPE_EXTRA = "addTypeExtra";
    /**
     * Read only by the like branches, where it chooses which broadcast action is sent.
     */
    public static final String TYPE_DIESE_EXTRA = "typeExtra";
    protected static final Logger log = LoggerFactory.getInstance(SyncAdapter.class);
    // Define a variable to contain a content resolver instance
    ContentResolver mContentResolver;

    public SyncAdapter(final Context context, final boolean autoInitialize) {
        super(context, autoInitialize);
        mContentResolver = context.getContentResolver();
    }

    /**
     * allowParallelSyncs is passed to the platform adapter, which then may run onPerformSync for
     * several accounts at the same time.
     */
    public SyncAdapter(final Context context, final boolean autoInitialize, final boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
        mContentResolver = context.getContentResolver();
    }

    /**
     * Builds a reward notification whose text is the string resource message and whose tap opens
     * RewardActivity with pushMessage, then posts it through
     * DieselistGcmListenerService.sendNotification.
     */
    private void computeRewardNotification(final PushMessage pushMessage, final int message) {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(getContext());
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setColor(getContext().getResources().getColor(R.color.pink_action_bar));

        final String title = getContext().getString(R.string.applicationName);
        final SpannableString text = new SpannableString(getContext().getString(message));

        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a context that
        // is not an activity.
        final Intent declaredIntent = new Intent(getContext(), RewardActivity.class).putExtra("pushMessageExtra", pushMessage)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(getContext());
        // Adds the back stack for the Intent (but not the Intent itself)
        stackBuilder.addParentStack(RewardActivity.class);
        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(declaredIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every reward notification share one
        // PendingIntent, whose extras are replaced by the latest pushMessage.
        final PendingIntent resultPendingIntent = PendingIntent.getActivity(getContext(), 0, declaredIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // The current time in milliseconds is passed as the notification time, along with
        // pushMessage.id.
        DieselistGcmListenerService.sendNotification(getContext(), new Date().getTime(), pushMessage, builder, title, text, resultPendingIntent, pushMessage.id, null);
    }

    /**
     * The platform calls this on the adapter's own worker thread, so the blocking
     * DieselistServices calls below run synchronously here.
     */
    @Override
    public void onPerformSync(final Account account, final Bundle extras, final String authority, final ContentProviderClient provider, final SyncResult syncResult) {
        if (SyncAdapter.log.isInfoEnabled() == true) {
            SyncAdapter.log.debug("Start on performSync");
        }
        // An add-like Bundle also holds CONTENT_LIKE_ID_EXTRA (read below), so this test must come
        // before the remove test.
        if (extras.containsKey(ADD_TYPE_EXTRA) == true) {
            if (SyncAdapter.log.isInfoEnabled() == true) {
                SyncAdapter.log.debug("Adding a like");
            }

            // ADD_TYPE_EXTRA must be non-null because it is lowercased below; missing long extras
            // read as 0.
            final String typeLike = extras.getString(ADD_TYPE_EXTRA);
            final long dieserId = extras.getLong(DIESER_ID_EXTRA);
            final long contentLikeId = extras.getLong(CONTENT_LIKE_ID_EXTRA);
            // typeLike chooses which id addLike receives, while typeDiese only chooses the
            // broadcast action, so the two are read separately.
            final boolean typeDiese = extras.getBoolean(TYPE_DIESE_EXTRA);
            try {
                final List<Like> likes = DieselistServices.getInstance().getLikes(true, String.valueOf(contentLikeId), typeLike.toLowerCase());
                Like like = null;
                // Takes the first like on the content whose dieser matches; when there is none, a
                // CallException is thrown so the case is counted like a server failure.
                for (Like temp : likes) {
                    if (temp.dieser.getId() == dieserId) {
                        like = temp;
                        break;
                    }
                }
                if (like == null) {
                    throw new WebServiceClient.CallException("The like is null");
                }
                // The content id sent is dieseId when the type lowercases to "diese" and
                // confirmationId for any other type; e.g. "Diese" selects like.dieseId.
                DieselistServices.getInstance().addLike(like.id, typeLike.toLowerCase().equals("diese") ? like.dieseId : like.confirmationId, dieserId);
                Answers.getInstance().logCustom(new CustomEvent("Like"));
                // The analytics event and this in-process broadcast happen only after addLike
                // returns without throwing, so detail screens refresh only for a like the server
                // accepted.
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(typeDiese == true ? ActionDetailFragment.Companion.getUPDATE_ADD_LIKE_DATA_ACTION() : ActionDetailFragment.Companion.getUPDATE_LIKE_CONFIRM_DATA_ACTION()));
                if (SyncAdapter.log.isInfoEnabled() == true) {
                    SyncAdapter.log.debug("Successfully add the like");
                }
            } catch (WebServiceClient.CallException exception) {
                if (SyncAdapter.log.isErrorEnabled() == true) {
                    SyncAdapter.log.error("An error occurred while try to add a confirmation on server side", exception);
                }
                // numIoExceptions marks a soft error, which the sync framework may retry later
                // with backoff.
                syncResult.stats.numIoExceptions++;
            } catch (Values.CacheException exception) {
                if (SyncAdapter.log.isErrorEnabled() == true) {
                    SyncAdapter.log.error("An error occurred while try to save a confirmation on the cache", exception);
                }
                syncResult.stats.numIoExceptions++;
            }
        } else if (extras.containsKey(CONTENT_LIKE_ID_EXTRA) == true) {
            if (SyncAdapter.log.isInfoEnabled() == true) {
                SyncAdapter.log.debug("Removing a like");
            }
            final long contentLikeId = extras.getLong(CONTENT_LIKE_ID_EXTRA);
            final long dieserId = extras.getLong(DIESER_ID_EXTRA);
            final boolean typeDiese = extras.getBoolean(TYPE_DIESE_EXTRA);
            try {
                // Both ids are sent as strings; a missing extra reaches the server as "0".
                DieselistServices.getInstance().deleteLike(String.valueOf(dieserId), String.valueOf(contentLikeId));
                Answers.getInstance().logCustom(new CustomEvent("Remove Like"));
                // For content that is not a diese, the same confirmation-like action is broadcast
                // for both adding and removing.
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(typeDiese == true ? ActionDetailFragment.Companion.getUPDATE_REMOVE_LIKE_DATA_ACTION() : ActionDetailFragment.Companion.getUPDATE_LIKE_CONFIRM_DATA_ACTION()));
                if (SyncAdapter.log.isInfoEnabled() == true) {
                    SyncAdapter.log.debug("Successfully remove the like");
                }
            } catch (WebServiceClient.CallException exception) {
                if (SyncAdapter.log.isErrorEnabled() == true) {
                    SyncAdapter.log.error("An error occurred while try to add a confirmation on server side", exception);
                }
                syncResult.stats.numIoExceptions++;
            }
        } else if (extras.containsKey(CONFIRM_COMMENT_ID_EXTRA) == true) {
            if (SyncAdapter.log.isInfoEnabled() == true) {
                SyncAdapter.log.debug("Adding a confirm comment");
            }

            // The value is the pending comment's id as a decimal string, parsed with Long.valueOf
            // for each comparison below.
            final String comment = extras.getString(CONFIRM_COMMENT_ID_EXTRA);
            final String confirmationId = extras.getString(CONFIRMATION_ID_EXTRA);
            try {
                // We find the pending comment by its id.
                final Confirmation confirmation = DieselistServices.getInstance().getConfirmation(true, confirmationId);
                // A comment that is not found becomes a CallException, so it is counted in
                // syncResult like a failed call.
                DieseComment current = null;
                for (DieseComment temp : confirmation.dieseComments) {
                    // Comparing longValue() on both sides avoids comparing two Long objects by
                    // reference.
                    if (temp.id.longValue() == Long.valueOf(comment).longValue()) {
                        current = temp;
                        break;
                    }
                }
                if (current == null) {
                    throw new WebServiceClient.CallException("The diese comment is null");
                }
                // The pending comment's own id and fields are resent, and the broadcast carries
                // the id the server returns in result.
                final DieseComment result = DieselistServices.getInstance()
                        .addDieseComment(current.id, current.dieseId, current.dieser.getId(), current.comment, current.name);
                Answers.getInstance().logCustom(new CustomEvent("Comment"));
                // The returned id goes under the confirm-comment key here and under the
                // diese-comment key in the next branch; that key is the only difference between
                // the two broadcasts.
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(ActionDetailFragment.Companion.getUPDATE_DIESE_COMMENT_DATA_ACTION()).putExtra(ActionDetailFragment.Companion.getCONFIRM_COMMENT_ID_EXTRA(), result.id));
                if (SyncAdapter.log.isInfoEnabled() == true) {
                    SyncAdapter.log.debug("Successfully add the comment");
                }
            } catch (WebServiceClient.CallException exception) {
                if (SyncAdapter.log.isErrorEnabled() == true) {
                    SyncAdapter.log.error("An error occurred while try to add a confirmation on server side", exception);
                }
                syncResult.stats.numIoExceptions++;
            } catch (Values.CacheException exception) {
                if (SyncAdapter.log.isErrorEnabled() == true) {
                    SyncAdapter.log.error("An error occurred while try to save a confirmation on the cache", exception);
                }
                syncResult.stats.numIoExceptions++;
            }
        } else if (extras.containsKey(DIESE_COMMENT_ID_EXTRA) == true) {
            if (SyncAdapter.log.isInfoEnabled() == true) {
                SyncAdapter.log.debug("Adding a comment");
            }

            final String comment = extras.getString(DIESE_COMMENT_ID_EXTRA);
            final String dieseId = extras.getString(DIESE_ID_EXTRA);
            try {
                // We find the pending comment by its id.
                final Diese diese = DieselistServices.getInstance().getDiese(true, dieseId);
                DieseComment current = null;
                for (DieseComment temp : diese.dieseComments) {
                    if (temp.id.longValue() == Long.valueOf(comment).longValue()) {
                        current = temp;
                        break;
                    }
                }
                if (current == null) {
                    throw new WebServiceClient.CallException("The diese comment is null");
                }
                final DieseComment result = DieselistServices.getInstance()
                        .addDieseComment(current.id, current.dieseId, current.dieser.getId(), current.comment, current.name);
                Answers.getInstance().logCustom(new CustomEvent("Comment"));
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent(ActionDetailFragment.Companion.getUPDATE_DIESE_COMMENT_DATA_ACTION()).putExtra(ActionDetailFragment.Companion.getDIESE_COMMENT_ID_EXTRA(), result.id));
                if (SyncAdapter.log.isInfoEnabled() == true) {
                    SyncAdapter.log.debug("Successfully add the comment");
                }
            } catch (WebServiceClient.CallException exception) {
                if (SyncAdapter.log.isErrorEnabled() == true) {
                    SyncAdapter.log.error("An error occurred while try to add a confirmation on server side", exception);
                }
                syncResult.stats.numIoExceptions++;
            } catch (Values.CacheException exception) {
                if (SyncAdapter.log.isErrorEnabled() == true) {
                    SyncAdapter.log.error("An error occurred while try to save a confirmation on the cache", exception);
                }
                syncResult.stats.numIoExceptions++;
            }
        } else if (extras.containsKey(DIESE_ID_EXTRA) == true) {
            if (SyncAdapter.log.isInfoEnabled() == true) {
                SyncAdapter.log.debug("Adding a diese");
            }

            final String dieseId = extras.getString(DIESE_ID_EXTRA);
            try {
                final Diese diese = DieselistServices.getInstance().getDiese(true, dieseId);
                // addDiese returns a PushMessage whose id is 0 when there is no reward to show.
                final PushMessage pushMessage = DieselistServices.getInstance().addDiese(diese);
                Answers.getInstance().logCustom(new CustomEvent("Diese"));

                // In the foreground RewardActivity is opened immediately; in the background a
                // notification is posted instead.
                if (pushMessage.id != 0L) {
                    // Show the reward directly when the app is in foreground, otherwise notify
                    if (DieselistApplication.isAppOnBackground() == false && pushMessage.id != 0L) {
                        getContext().startActivity(new Intent(getContext(), RewardActivity.class).putExtra("pushMessageExtra", pushMessage).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } else {
                        computeRewardNotification(pushMessage, R.string.SyncAdapter_diese_successfully_registered);
                    }
                }

                if (SyncAdapter.log.isInfoEnabled() == true) {
                    SyncAdapter.log.debug("Successfully add a diese");
                }
            } catch (WebServiceClient.CallException exception) {
                if (SyncAdapter.log.isErrorEnabled() == true) {
                    SyncAdapter.log.error("An error occurred while try to add a diese on server side", exception);
                }
                syncResult.stats.numIoExceptions++;
            } catch (Values.CacheException exception) {
                if (SyncAdapter.log.isErrorEnabled() == true) {
                    SyncAdapter.log.error("An error occurred while try to save a diese on the cache", exception);
                }
                syncResult.stats.numIoExceptions++;
            }
        } else if (extras.containsKey(CONFIRMATION_ID_EXTRA) == true) {
            if (SyncAdapter.log.isInfoEnabled() == true) {
                SyncAdapter.log.debug("Adding a confirmation");
            }

            final String confirmationId = extras.getString(CONFIRMATION_ID_EXTRA);
            try {
                // Same flow as adding a diese, with the confirmation's own success text used for
                // the notification.
                final Confirmation confirmation = DieselistServices.getInstance().getConfirmation(true, confirmationId);
                final PushMessage pushMessage = DieselistServices.getInstance().addConfirmation(confirmation);
                Answers.getInstance().logCustom(new CustomEvent("Confirm"));

                if (pushMessage.id != 0L) {
                    // Show the reward directly when the app is in foreground, otherwise notify
                    if (DieselistApplication.isAppOnBackground() == false) {
                        getContext().startActivity(new Intent(getContext(), RewardActivity.class).putExtra("pushMessageExtra", pushMessage).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } else {
                        computeRewardNotification(pushMessage, R.string.SyncAdapter_confirm_successfully_registered);
                    }
                }

                if (SyncAdapter.log.isInfoEnabled() == true) {
                    SyncAdapter.log.debug("Successfully add a confirmation");
                }
            } catch (WebServiceClient.CallException exception) {
                if (SyncAdapter.log.isErrorEnabled() == true) {
                    SyncAdapter.log.error("An error occurred while try to add a confirmation on server side", exception);
                }
                syncResult.stats.numIoExceptions++;
            } catch (Values.CacheException exception) {
                if (SyncAdapter.log.isErrorEnabled() == true) {
                    SyncAdapter.log.error("An error occurred while try to save a confirmation on the cache", exception);
                }
                syncResult.stats.numIoExceptions++;
            }
        }
    }
}
