/*
 * Binds a media chat message into a MessageMediaViewHolder: timestamp, sender name, avatar or
 * initials, and the image itself, which Glide loads from an http URL, from a Firebase Storage
 * object, or as an animated GIF. When the logged-in user's own message still points at a local
 * image, the item decodes it, compresses it in the background, uploads it to Storage and writes
 * the reference and size into the Realtime Database message node. Other users' devices showing
 * such a message wait on that same node through a ValueEventListener until a URL appears. The
 * holder and activity are held weakly and read again inside the async callbacks. buildMessageItem
 * must run before getMessageViewHolder or onViewRecycled, which dereference the holder reference
 * it sets; onViewRecycled cancels image loads, detaches the listener and frees the bitmap.
 */
package com.evnerel.dieselist.messaging.message.messageItem.master.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.gif.GifDrawableTransformation;
import com.bumptech.glide.request.target.Target;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.evnerel.dieselist.AndroidAttributes;
import com.evnerel.dieselist.LogInActivity;
import com.evnerel.dieselist.R;
import com.evnerel.dieselist.messaging.ViewImageActivity;
import com.evnerel.dieselist.messaging.message.MediaMessage;
import com.evnerel.dieselist.messaging.message.MessageSource;
import com.evnerel.dieselist.messaging.message.messageItem.MessageItem;
import com.evnerel.dieselist.messaging.message.messageItem.MessageItemType;
import com.evnerel.dieselist.messaging.message.messageItem.MessageViewHolder;
import com.evnerel.dieselist.messaging.utils.DateUtils;
import com.smartnsoft.droid4me.app.ActivityController;
import com.smartnsoft.droid4me.app.SmartCommands;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

import jp.wasabeef.glide.transformations.CropCircleTransformation;
import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

public abstract class MessageMediaItem extends MessageItem {

    /**
     * Corner radius handed to RoundedCornersTransformation for still images; the GIF branch passes
     * its own value of 20 instead.
     */
    public static final int RADIUS = 30;

    /**
     * Replaced each time buildMessageItem passes its guard; getMessageViewHolder and
     * onViewRecycled read it, so both need a prior bind, and get() returns null once the holder
     * has been collected.
     */
    private WeakReference<MessageMediaViewHolder> messageMediaViewHolderWeakReference;

    private Context context;

    private float ratio;

    /**
     * Decoded local image of an own message awaiting upload; it is shared by the UI thread, the
     * background compress task and onViewRecycled, and the last two touch it only under this
     * item's monitor.
     */
    private Bitmap bitmap;

    /**
     * JPEG bytes produced by the background task for putBytes; they and their stream are dropped
     * after a successful upload.
     */
    private byte data[];

    private ByteArrayOutputStream byteArrayOutputStream;

    /**
     * Makes the database listener ignore its first onDataChange call; it is never set back to
     * true, so a listener attached on a later bind acts on its first snapshot.
     */
    private boolean firstTime = true;

    /**
     * Marks that an upload has started or finished, so a rebind loads the Storage object instead
     * of uploading again; a failed upload or a bitmap gone before compression sets it back to
     * false so a later bind retries.
     */
    private boolean isUploaded;

    /**
     * The single listener this item keeps on its database node; it is removed before a replacement
     * is added and again on recycle.
     */
    private ValueEventListener valueEventListener = null;

    /**
     * True between onViewRecycled and the next bind.
     */
    private boolean isRecycled;

    /**
     * Stores the context used for Glide loads, timestamp formatting and the ViewImageActivity
     * intent.
     */
    public MessageMediaItem(MediaMessage message, Context context)
    {
        super(message);
        this.context = context;
    }

    /**
     * Fills the holder in order: text fields and username, then the main image through one of the
     * load paths, then the avatar, click handlers and visibilities, and finally the holder's own
     * updateView.
     */
    @Override
    public void buildMessageItem(MessageViewHolder messageViewHolder, final Activity activity)
    {
        // Nothing is bound when the message is null or the holder is not a media holder.
        if (message != null && messageViewHolder != null && messageViewHolder instanceof MessageMediaViewHolder)
        {
            activityWeakReference = new WeakReference<>(activity);
            messageMediaViewHolderWeakReference = new WeakReference<>((MessageMediaViewHolder) messageViewHolder);
            // Clearing the flag here lets a pending upload callback load into the holder again.
            isRecycled = false;
            date = DateUtils.getTimestamp(context, message.getDate());
            final String url = getMediaMessage().getUrl();
            final String mimeType = getMediaMessage().getMimeType();
            avatarUrl = message.getAvatarUrl();
            initials = message.getInitials();
            // The font is loaded from assets on every bind and shared by the timestamp and
            // username views.
            Typeface customFont = Typeface.createFromAsset(messageMediaViewHolderWeakReference.get().media.getContext()
                    .getAssets(), "font/Roboto-Regular.ttf");

            messageMediaViewHolderWeakReference.get().timestamp.setTypeface(customFont);
            messageMediaViewHolderWeakReference.get().timestamp.setText(date != null ? date : "");
            messageMediaViewHolderWeakReference.get().initials.setText(initials != null ? initials : "");
            //only want to set username for the first message of consecutive block from that source
            //also check if it exists for this layout
            if (messageMediaViewHolderWeakReference.get().username != null) {
                messageMediaViewHolderWeakReference.get().username.setText(message.getDisplayName() != null ? message.getDisplayName() : "");
                messageMediaViewHolderWeakReference.get().username.setTypeface(customFont);
                // The name appears only for EXTERNAL_USER sources, so the current user's messages
                // never show it.
                messageMediaViewHolderWeakReference.get().username.setVisibility(isFirstConsecutiveMessageFromSource && message.getSource() == MessageSource.EXTERNAL_USER ? View.VISIBLE : View.GONE);
            }
            // JPEG, PNG, a zero width, or an activity that is gone or destroyed all take the
            // still-image path; any other mime type with a nonzero width and a live activity is
            // loaded as an animated GIF.
            if (getMediaMessage().getMimeType().equals("image/jpeg") || getMediaMessage().getMimeType().equals("image/png") || getMediaMessage().getWidth() == 0 || activityWeakReference.get() == null || activityWeakReference.get().isDestroyed()) {
                date = DateUtils.getTimestamp(context, message.getDate());
                avatarUrl = message.getAvatarUrl();
                // Height over width, e.g. 600 over 400 gives 1.5; float division means a zero
                // width yields Infinity, or NaN when height is also 0, instead of throwing.
                float ratio = Float.valueOf(getMediaMessage().getHeight()) / Float.valueOf(getMediaMessage().getWidth());
                messageMediaViewHolderWeakReference.get().media.setRatio(ratio);
                // URLs starting with http are loaded straight from the web.
                if (url.startsWith("http")) {
                    Glide.with(context).load(url)
                            .error(R.drawable.shape_rounded_rectangle_gray)
                            .centerCrop()
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .placeholder(R.drawable.shape_rounded_rectangle_gray)
                            .bitmapTransform(new RoundedCornersTransformation(context, RADIUS, 0))
                            .into(messageMediaViewHolderWeakReference.get().media);
                }else {
                    // Storage location of this message's image, built from the room key and
                    // message id; the upload below writes there and the Storage loads read from
                    // there, so the path must match on both sides.
                    final  StorageReference storageRef = FirebaseStorage.getInstance().getReferenceFromUrl("gs://app-bucket.example");
                    final StorageReference mediaStorageReference = storageRef.child("chat/rooms/" + message.getRoomKey() + "/media/" + message.getMessageId() + ".jpeg");
                if (url.startsWith("gs://") || isUploaded) {
                    Glide.with(context).using(new FirebaseImageLoader()).load(mediaStorageReference)
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .centerCrop()
                            .error(R.drawable.shape_rounded_rectangle_gray)
                            .placeholder(R.drawable.shape_rounded_rectangle_gray)
                            .bitmapTransform(new RoundedCornersTransformation(context, RADIUS, 0))
                            .into(messageMediaViewHolderWeakReference.get().media);
                } else {
                        // The sender is the logged-in user, so the URL is a local Uri this device
                        // must upload; messages from other senders wait for the result instead.
                        if (message.getUserId().equals(String.valueOf(LogInActivity.getCurrentDieserId(PreferenceManager.getDefaultSharedPreferences(activity))))) {
                            isUploaded = true;
                            log.info("DECODE BITMAP");
                            // Decoding happens on the calling thread; only the JPEG compression
                            // runs in the background.
                            bitmap = AndroidAttributes.ImagePicker.decodeAndResizeBitmap(activityWeakReference.get(), Uri.parse(url));
                            messageMediaViewHolderWeakReference.get().media.setBackgroundResource(R.drawable.shape_rounded_rectangle_gray);
                            SmartCommands.execute(new Runnable() {
                                @Override
                                public void run() {
                                    // The item's lock keeps onViewRecycled from recycling the
                                    // bitmap mid-compress; a bitmap that is already null or
                                    // recycled aborts the upload and clears isUploaded so a later
                                    // bind retries.
                                    synchronized (MessageMediaItem.this) {
                                        if (bitmap == null || bitmap.isRecycled()) {
                                            isUploaded = false;
                                            return;
                                        }
                                        byteArrayOutputStream = new ByteArrayOutputStream();
                                        // Quality 80 JPEG; the bytes go to the same .jpeg path the
                                        // Storage loads read.
                                        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream);
                                        data = byteArrayOutputStream.toByteArray();
                                        // The Storage upload is started from the UI thread.
                                        activityWeakReference.get().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                mediaStorageReference.putBytes(data)
                                                        .addOnFailureListener(new OnFailureListener() {
                                                            @Override
                                                            public void onFailure(@NonNull Exception exception) {
                                                                // Clearing the flag makes the next bind try the
                                                                // upload again.
                                                                isUploaded = false;
                                                                Toast.makeText(activity, R.string.AddDiese_addDiesePhotofailure, Toast.LENGTH_SHORT).show();
                                                                if (log.isErrorEnabled()) {
                                                                    log.error("An error occurred while try to upload the a photo in the chat with key room" + message.getRoomKey(), exception);
                                                                }
                                                                ActivityController.getInstance().getExceptionHandler().reportIssueIfNecessary(true, exception);
                                                            }
                                                        })
                                                        .addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                                                            @Override
                                                            public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                                                                // Writes the Storage reference string and the
                                                                // bitmap's size, as strings, to
                                                                // chat/messages/<roomKey>/<messageId>, the node the
                                                                // other side's ValueEventListener watches.
                                                                DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference().getRoot().child("chat").child("messages").child(message.getRoomKey());
                                                                StorageReference storage = taskSnapshot.getStorage();
                                                                databaseReference.child(message.getMessageId()).child("message").setValue(storage.toString());
                                                                if (bitmap != null) {
                                                                    databaseReference.child(message.getMessageId()).child("height").setValue(String.valueOf(bitmap.getHeight()));
                                                                    databaseReference.child(message.getMessageId()).child("width").setValue(String.valueOf(bitmap.getWidth()));
                                                                    // The sizes are copied into the model too, so the
                                                                    // override below and later binds use the uploaded
                                                                    // dimensions.
                                                                    getMediaMessage().setHeight(bitmap.getHeight());
                                                                    getMediaMessage().setWidth(bitmap.getWidth());
                                                                }
                                                                getMediaMessage().setUrl(storage.toString());
                                                                isUploaded = true;
                                                                // Frees the decoded image and its buffers once
                                                                // uploaded; the bitmap's size is read above, so that
                                                                // must happen before this step.
                                                                if (bitmap != null && !bitmap.isRecycled()) {
                                                                    bitmap.recycle();
                                                                    bitmap = null;
                                                                    data = null;
                                                                    try {
                                                                        byteArrayOutputStream.close();
                                                                        byteArrayOutputStream = null;
                                                                    } catch (IOException exception) {
                                                                        exception.printStackTrace();
                                                                    }
                                                                    System.gc();
                                                                }
                                                                // The holder may be collected or already showing
                                                                // another item, so the reload happens only if it
                                                                // still exists and no recycle has happened since the
                                                                // last bind.
                                                                MessageMediaViewHolder holder = messageMediaViewHolderWeakReference.get();
                                                                if (holder != null && !isRecycled) {
                                                                // Loads at the uploaded pixel size, e.g. a 1080x1440
                                                                // bitmap gives override(1080, 1440), with
                                                                // dontAnimate so the placeholder is swapped without
                                                                // a crossfade.
                                                                Glide.with(context)
                                                                        .using(new FirebaseImageLoader())
                                                                        .load(mediaStorageReference)
                                                                        .override(getMediaMessage().getWidth(), getMediaMessage().getHeight())
                                                                        .centerCrop()
                                                                        .dontAnimate()
                                                                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                                                        .error(R.drawable.shape_rounded_rectangle_gray)
                                                                        .placeholder(R.drawable.shape_rounded_rectangle_gray)
                                                                        .bitmapTransform(new RoundedCornersTransformation(context, RADIUS, 0))
                                                                        .into(holder.media);
                                                                }

                                                            }
                                                        });
                                            }
                                        });
                                    }
                                }
                            });
                        }else {
                            // Same node the uploading device writes to.
                            DatabaseReference databaseReference = FirebaseDatabase.getInstance().getReference().getRoot().child("chat").child("messages").child(message.getRoomKey()).child(message.getMessageId());
                            // Detaching the previous listener first keeps a rebind from leaving
                            // two listeners from this item on the node.
                            if (valueEventListener != null) {
                                databaseReference.removeEventListener(valueEventListener);
                            }
                            valueEventListener = new ValueEventListener() {
                                @Override
                                public void onDataChange(DataSnapshot dataSnapshot) {
                                    // A missing message child yields a null URL, which
                                    // TextUtils.isEmpty treats as empty, so nothing is loaded for
                                    // it.
                                    String url = (String) dataSnapshot.child("message").getValue();
                                    getMediaMessage().setUrl(url);
                                    Object height = dataSnapshot.child("height").getValue();
                                    Object width = dataSnapshot.child("width").getValue();
                                    // Sizes are applied only when both exist; they are parsed from
                                    // their string form, so numbers and numeric strings both work,
                                    // and any other text throws NumberFormatException.
                                    if (height != null && width != null) {
                                        getMediaMessage().setHeight(Integer.parseInt(String.valueOf(height)));
                                        getMediaMessage().setWidth(Integer.parseInt(String.valueOf(width)));
                                    }
                                    // The first snapshot is skipped through firstTime; a later one
                                    // carrying a URL triggers a single load.
                                    if (!firstTime && !TextUtils.isEmpty(url)) {
                                        if (url.startsWith("http")) {
                                            Glide.with(context).load(url)
                                                    .error(R.drawable.shape_rounded_rectangle_gray)
                                                    .centerCrop()
                                                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                                    .placeholder(R.drawable.shape_rounded_rectangle_gray)
                                                    .bitmapTransform(new RoundedCornersTransformation(context, RADIUS, 0))
                                                    .into(messageMediaViewHolderWeakReference.get().media);
                                            // Once the image is loaded the listener detaches
                                            // itself, so further changes to the node do not reload
                                            // it.
                                            databaseReference.removeEventListener(valueEventListener);
                                        }else {
                                            // Any dimension not yet known falls back to
                                            // Target.SIZE_ORIGINAL, e.g. width 0 and height 800
                                            // gives override(SIZE_ORIGINAL, 800).
                                            Glide.with(context)
                                                    .using(new FirebaseImageLoader())
                                                    .load(mediaStorageReference)
                                                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                                    .override(getMediaMessage().getWidth() > 0 ? getMediaMessage().getWidth() : Target.SIZE_ORIGINAL, getMediaMessage().getHeight() > 0 ? getMediaMessage().getHeight() : Target.SIZE_ORIGINAL)
                                                    .error(R.drawable.shape_rounded_rectangle_gray)
                                                    .placeholder(R.drawable.shape_rounded_rectangle_gray)
                                                    .bitmapTransform(new RoundedCornersTransformation(context, RADIUS, 0))
                                                    .into(messageMediaViewHolderWeakReference.get().media);
                                            // The listener is removed once a url has been loaded.
                                            databaseReference.removeEventListener(valueEventListener);
                                        }
                                    }
                                    firstTime = false;
                                }

                                @Override
                                public void onCancelled(DatabaseError databaseError) {
                                    // Database errors are logged and reported; the listener stays
                                    // stored and is still removed on recycle.
                                    if (log.isErrorEnabled()) {
                                        log.error("An error occurred with firebase", databaseError.toException());
                                    }
                                    ActivityController.getInstance().getExceptionHandler().reportIssueIfNecessary(true, databaseError.toException());
                                }
                            };
                            // Attaching delivers an immediate first callback with the node's
                            // current data, which firstTime makes the listener ignore.
                            databaseReference.addValueEventListener(valueEventListener);
                        }
                }
                }
            } else {
                //c'est un GIF
                float ratio = Float.valueOf(getMediaMessage().getHeight()) / Float.valueOf(getMediaMessage().getWidth());
                // Width is nonzero on this branch, so the ratio is finite, e.g. 180 over 240 gives
                // 0.75.
                messageMediaViewHolderWeakReference.get().media.setRatio(ratio);
                // Loads as an animated GIF at its stored size, with rounded corners of radius 20
                // applied to each frame through GifDrawableTransformation.
                Glide.with(activityWeakReference.get()).load(getMediaMessage().getUrl())
                        .asGif()
                        .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                        .error(R.drawable.shape_rounded_rectangle_gray)
                        .override(getMediaMessage().getWidth(), getMediaMessage().getHeight())
                        .placeholder(R.drawable.shape_rounded_rectangle_gray)
                        .transform(new GifDrawableTransformation(new RoundedCornersTransformation(context, 20, 0), Glide.get(context).getBitmapPool()))
                        .into(messageMediaViewHolderWeakReference.get().media);
            }

            // Only the last message of a block from an external user loads an avatar image, and
            // only while the activity is alive.
            if (isLastConsecutiveMessageFromSource && message.getSource() == MessageSource.EXTERNAL_USER) {
                if (activityWeakReference.get() != null && !activityWeakReference.get().isDestroyed()) {
                    // The request is sized to the avatar_size dimension, so the full source image
                    // is not kept at its original size.
                    int imageSizeAvatarInPixels = messageMediaViewHolderWeakReference.get().avatar.getResources().getDimensionPixelSize(R.dimen.avatar_size);
                    Glide.with(context)
                            .load(message.getAvatarUrl())
                            .override(imageSizeAvatarInPixels, imageSizeAvatarInPixels)
                            .bitmapTransform(new CropCircleTransformation(context))
                            .into(messageMediaViewHolderWeakReference.get().avatar);
                }
            }
            // Avatar taps are forwarded with the sender's user id only when customSettings holds a
            // listener.
            messageViewHolder.avatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view)
                {
                    if (messageMediaViewHolderWeakReference.get().customSettings.userClicksAvatarPictureListener != null)
                    {
                        messageMediaViewHolderWeakReference.get().customSettings.userClicksAvatarPictureListener.userClicksAvatarPhoto(message.getUserId());
                    }
                }
            });
            messageMediaViewHolderWeakReference.get().media.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The whole MediaMessage travels in the intent, giving ViewImageActivity its
                    // URL, type and size.
                    Intent intent = new Intent(context, ViewImageActivity.class);
                    intent.putExtra("mediaMessageExtra", getMediaMessage());
                    // The shared-element transition is used only on Lollipop and later and only
                    // for GIFs; all other cases start the activity plainly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && "image/gif".equals(message.getMimeType()))
                    {
                        ActivityOptionsCompat activityOptionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(activity, Pair.create(messageMediaViewHolderWeakReference.get().media, mimeType.equals("image/gif") ? "gif" : "image"));
                        activity.startActivity(intent, activityOptionsCompat.toBundle());
                    } else {
                        activity.startActivity(intent);
                    }
                }
            });

            // INVISIBLE keeps the avatar's space for alignment while initials use GONE; on the
            // last message of a block exactly one of the two shows, chosen by whether avatarUrl is
            // empty.
            messageMediaViewHolderWeakReference.get().avatar.setVisibility(isLastConsecutiveMessageFromSource && !TextUtils.isEmpty(avatarUrl) ? View.VISIBLE : View.INVISIBLE);
            messageMediaViewHolderWeakReference.get().container.setVisibility(isLastConsecutiveMessageFromSource && message.getSource() == MessageSource.EXTERNAL_USER ? View.VISIBLE : View.INVISIBLE);
            messageMediaViewHolderWeakReference.get().initials.setVisibility(isLastConsecutiveMessageFromSource && TextUtils.isEmpty(avatarUrl) ? View.VISIBLE : View.GONE);
            // An empty message URL hides the media view but keeps its space.
            messageMediaViewHolderWeakReference.get().media.setVisibility(!TextUtils.isEmpty(url) ? View.VISIBLE : View.INVISIBLE);
            messageMediaViewHolderWeakReference.get().timestamp.setVisibility(isLastConsecutiveMessageFromSource ? View.VISIBLE : View.GONE);
            // The holder's updateView runs last, after all fields and visibilities are set.
            messageMediaViewHolderWeakReference.get().updateView(activityWeakReference, message, isFirstConsecutiveMessageFromSource, isLastConsecutiveMessageFromSource);
        }
    }

    /**
     * Returns the holder from the last bind, or null once it has been collected; before any bind
     * the reference itself is still null.
     */
    @Override
    protected MessageViewHolder getMessageViewHolder()
    {
        return messageMediaViewHolderWeakReference.get();
    }

    /**
     * Cancels the Glide request on the media view, flags the item so upload callbacks skip the
     * view, detaches the listener from the same node it was added to, then recycles any bitmap
     * still waiting for upload.
     */
    @Override
    public void onViewRecycled()
    {
        super.onViewRecycled();
        Glide.clear(messageMediaViewHolderWeakReference.get().media);
        isRecycled = true;
        if (valueEventListener != null) {
            FirebaseDatabase.getInstance().getReference().getRoot().child("chat").child("messages").child(message.getRoomKey()).child(message.getMessageId()).removeEventListener(valueEventListener);
        }
        // Same lock as the compress task, so the bitmap is never recycled while being compressed;
        // a task that runs afterwards finds it null and clears isUploaded.
        synchronized (this) {
            if (bitmap != null && !bitmap.isRecycled()){
                bitmap.recycle();
                bitmap = null;
            }
        }
    }

    /**
     * EXTERNAL_USER maps to INCOMING_MEDIA; every other source maps to OUTGOING_MEDIA.
     */
    @Override
    public MessageItemType getMessageItemType()
    {
        return message.getSource() == MessageSource.EXTERNAL_USER ? MessageItemType.INCOMING_MEDIA : MessageItemType.OUTGOING_MEDIA;
    }

    @Override
    public MessageSource getMessageSource()
    {
        return message.getSource();
    }

    /**
     * The constructor only takes a MediaMessage, which is the type this cast expects.
     */
    public MediaMessage getMediaMessage() {
        return (MediaMessage) message;
    }

    /**
     * Compares against the timestamp text cached by buildMessageItem, so the result depends on a
     * prior bind.
     */
    public boolean dateNeedsUpdated(long timestamp)
    {
        return DateUtils.dateNeedsUpdated(context, timestamp, this.date);
    }

    /**
     * The next buildMessageItem replaces this value with the message's own initials.
     */
    public void setInitials(String initials)
    {
        this.initials = initials;
    }
}
