package com.evnerel.dieselist.messaging;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.evnerel.dieselist.R;
import com.evnerel.dieselist.messaging.message.MediaMessage;
import com.firebase.ui.storage.images.FirebaseImageLoader;
import com.google.firebase.storage.FirebaseStorage;

/**
 * Shows the image or the GIF of the MediaMessage of the extra "mediaMessageExtra" full screen; a tap
 * closes it. Its view is the shared element "gif" or "image" of the transition from the chat.
 */
public class ViewImageActivity extends AppCompatActivity {

    /**
     * The launcher must put a Serializable MediaMessage under this key, because onCreate casts and
     * reads it without a null check.
     */
    public static final String MEDIA_MESSAGE_EXTRA = "mediaMessageExtra";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_image_activity);
        final ImageView imageView = findViewById(R.id.view_image_image_view);
        final MediaMessage mediaMessage = (MediaMessage) getIntent().getSerializableExtra(MEDIA_MESSAGE_EXTRA);
        // Only the exact mime type "image/gif" counts as a GIF, and this one flag picks both the
        // transition name and the asGif decode.
        final boolean isGif = "image/gif".equals(mediaMessage.getMimeType());
        ViewCompat.setTransitionName(imageView, isGif ? "gif" : "image");
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                supportFinishAfterTransition();
            }
        });

        final String url = mediaMessage.getUrl();
        // With no URL the view stays empty but still closes on tap.
        if (url == null) {
            return;
        }
        // This test runs before the GIF test, so storage URLs never take the asGif path.
        if (url.startsWith("gs://")) {
            Glide.with(this).using(new FirebaseImageLoader()).load(FirebaseStorage.getInstance().getReferenceFromUrl(url))
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .fitCenter()
                    .into(imageView);
        } else if (isGif) {
            // DiskCacheStrategy.SOURCE caches the downloaded original rather than resized results.
            Glide.with(this).load(Uri.parse(url)).asGif().diskCacheStrategy(DiskCacheStrategy.SOURCE).fitCenter().into(imageView);
        } else {
            Glide.with(this).load(Uri.parse(url)).diskCacheStrategy(DiskCacheStrategy.SOURCE).fitCenter().into(imageView);
        }
    }
}
