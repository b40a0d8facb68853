/*
 * Reads the video address from the host intent once the views are found, sets up controls and
 * listeners, and lets the prepared listener start playback. Playback is paused in onPause and
 * stopped before the view is destroyed.
 */
package com.evnerel.dieselist.fragment

import android.net.Uri
import android.view.View
import android.widget.MediaController
import android.widget.ProgressBar
import android.widget.Toast
import com.evnerel.dieselist.R
import com.evnerel.dieselist.widget.FullScreenVideoView
import com.smartnsoft.droid4me.ext.app.ActivityAnnotations

/**
 * Plays, full screen, the tutorial video whose address VideoActivity receives under
 * VIDEO_URL_EXTRA (see TutorielFragment.getVideoUrl). The screen closes when the video ends.
 */
@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.video_fragment, fragmentTitleIdentifier = R.string.Menu_tutorial, homeAsBack = true)
class VideoFragment : DieselistFragment() {

    private var videoView: FullScreenVideoView? = null
    private var progressBar: ProgressBar? = null

    override fun onRetrieveDisplayObjects(view: View) {
        videoView = view.findViewById(R.id.videoView)
        progressBar = view.findViewById(R.id.progressBar)
    }

    override fun onFulfillDisplayObjects() {
        // Without the extra nothing is loaded, and the spinner keeps showing.
        val url = activity?.intent?.getStringExtra(VIDEO_URL_EXTRA) ?: return
        videoView?.apply {
            // The playback controls are anchored to the video view, so they appear over it.
            val mediaController = MediaController(activity)
            mediaController.setAnchorView(this)
            setMediaController(mediaController)
            // The spinner stays until the stream is ready to play.
            setOnPreparedListener {
                progressBar?.visibility = View.GONE
                start()
            }
            // The end of the video closes the whole activity.
            setOnCompletionListener { activity?.finish() }
            // Returning true replaces the platform's error dialog with this toast.
            setOnErrorListener { _, _, _ ->
                progressBar?.visibility = View.GONE
                Toast.makeText(activity, R.string.Video_error, Toast.LENGTH_LONG).show()
                true
            }
            // The URI is set last, so that the prepared and error listeners are already in place
            // when loading starts.
            setVideoURI(Uri.parse(url))
        }
    }

    override fun onPause() {
        super.onPause()
        // Playback is only paused here; nothing resumes it on return.
        videoView?.pause()
    }

    override fun onDestroyView() {
        // Playback is stopped before the parent tears down the view.
        videoView?.stopPlayback()
        super.onDestroyView()
    }

    companion object {
        const val VIDEO_URL_EXTRA = "videoUrlExtra"
    }
}
