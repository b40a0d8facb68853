/*
 * Shows a full-screen transparent dialog that lays a snapshot of one chat message over the chat,
 * with a row of six reaction smileys and an arrow pointing at the message. onCreate measures the
 * screen, onCreateDialog removes the title and background and waits for the show listener, which
 * calls computeDialogDisplay once the views are laid out. That method hides the row's username,
 * timestamp and reactions, draws the row into a bitmap, places the bitmap, arrow and smiley row,
 * and sends each smiley tap to the listener. onDismiss restores those three views on the live row,
 * so hiding and restoring must stay paired.
 */
package com.evnerel.dieselist.fragment

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Display
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar

import com.evnerel.dieselist.ChatDetailActivity
import com.evnerel.dieselist.R
import com.evnerel.dieselist.app.DieselistFragmentAggregate
import com.evnerel.dieselist.messaging.message.Message
import com.evnerel.dieselist.messaging.message.messageItem.MessageViewHolder
import com.evnerel.dieselist.viewmodel.Diese
import com.smartnsoft.droid4me.ext.app.ActivityAnnotations
import com.smartnsoft.droid4me.support.v4.app.SmartDialogFragment

/**
 * Data comes in through the constructor rather than fragment arguments, so the lint check for
 * fragment constructors is suppressed.
 */
@SuppressLint("ValidFragment")
@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = -1)
class ToolTipDialogFragment(
    val userLikes: Set<Diese.LikeType>,
    var selectedUserLikeId: String,
    val messageViewContainer: View,
    val tooltipType: TooltipType,
    val onLikeListener: MessageViewHolder.OnLikeListener,
    val message: Message
) : SmartDialogFragment<DieselistFragmentAggregate>() {

    /**
     * Set from messageViewContainer in computeDialogDisplay; reading it before the dialog is shown
     * throws because it is lateinit.
     */
    lateinit var messageView: View
    lateinit var hour: View
    var viewToBitmap: Bitmap? = null
    /**
     * Measured in onCreate and applied as the dialog window size in onResume.
     */
    var screenHeight = 0
    var screenWidth = 0
    /**
     * Subviews of the message row, looked up on show; each stays null when the row's layout has
     * none of its candidate ids.
     */
    var date: View? = null
    var userName: View? = null
    var userReactions: View? = null
    enum class TooltipType {
        Action, TextRight, TextLeft
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val windowManager: WindowManager? = activity?.windowManager
        // When the fragment is not attached, display is null and size stays at 0 x 0.
        val display: Display? = if (windowManager != null) windowManager.defaultDisplay else null
        val size = Point()
        if (display != null) {
            display.getSize(size)
        }
        screenWidth = size.x
        // Subtracts the difference between the navigation and status bar heights. Example: 1920
        // tall, navigation 126, status 63 gives 1920 - 63 = 1857.
        screenHeight = size.y - (getNavigationBarHeight() - getStatusBarHeight())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated without a parent; the window size is set later in onResume.
        return inflater.inflate(R.layout.chat_emoji_content, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Undoes the hiding done in computeDialogDisplay on the live row.
     */
    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)

        // Views that are GONE stay GONE and the rest become VISIBLE; a null view is a no-op
        // through the safe call.
        if (date == null || date!!.visibility != View.GONE) {
            date?.visibility = View.VISIBLE
        }
        if (userName == null || userName!!.visibility != View.GONE) {
            userName?.visibility = View.VISIBLE
        }
        // Reactions come back only when the message has at least one like; null or empty likes
        // leave them GONE.
        if (userReactions == null || userReactions!!.visibility != View.GONE) {
            if (message.likes != null) {
                if (message.likes.size > 0) {
                    userReactions?.visibility = View.VISIBLE
                } else {
                    userReactions?.visibility = View.GONE
                }
            } else {
                userReactions?.visibility = View.GONE
            }
        }
        viewToBitmap?.recycle()
    }

    /**
     * Reads measured widths and heights of the row, arrow and smiley row, so it runs from the show
     * listener rather than onViewCreated.
     */
    private fun computeDialogDisplay() {

        // The cast throws if the fragment view has no parent or the parent is not a FrameLayout.
        val content = view?.parent as FrameLayout
        // A tap on the content area dismisses the dialog unless the tapped view is the snapshot,
        // the live row or the smiley row.
        content.findViewById<View>(android.R.id.content).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (view !== requireView().findViewById<View>(R.id.messageImage) && view !== messageViewContainer && view !== requireView().findViewById<View>(
                        R.id.emojiContainer
                    )
                ) {
                    dismiss()
                }
            }
        })
        userLikes.iterator()
        // Each reaction the user already gave shows the bullet under its smiley; bullets 1 to 6
        // match VERY_BAD, BAD, NORMAL, GOOD, VERY_GOOD and LIKE in that order.
        if (userLikes.contains(Diese.LikeType.VERY_BAD)) {
            val smileCircle = requireView().findViewById<View>(R.id.smile1Bullet) as ImageView
            smileCircle.visibility = View.VISIBLE
        }
        if (userLikes.contains(Diese.LikeType.BAD)) {
            val smileCircle = requireView().findViewById<View>(R.id.smile2Bullet) as ImageView
            smileCircle.visibility = View.VISIBLE
        }
        if (userLikes.contains(Diese.LikeType.NORMAL)) {
            val smileCircle = requireView().findViewById<View>(R.id.smile3Bullet) as ImageView
            smileCircle.visibility = View.VISIBLE
        }
        if (userLikes.contains(Diese.LikeType.GOOD)) {
            val smileCircle = requireView().findViewById<View>(R.id.smile4Bullet) as ImageView
            smileCircle.visibility = View.VISIBLE
        }
        if (userLikes.contains(Diese.LikeType.VERY_GOOD)) {
            val smileCircle = requireView().findViewById<View>(R.id.smile5Bullet) as ImageView
            smileCircle.visibility = View.VISIBLE
        }
        if (userLikes.contains(Diese.LikeType.LIKE)) {
            val smileCircle = requireView().findViewById<View>(R.id.smile6Bullet) as ImageView
            smileCircle.visibility = View.VISIBLE
        }

        // Each smiley reports its own type, selectedUserLikeId and, as the last argument, whether
        // the user already has that type.
        requireView().findViewById<View>(R.id.smile1)
            .setOnClickListener {
                onLikeListener.onLikeSelectedValue(
                    this@ToolTipDialogFragment,
                    Diese.LikeType.VERY_BAD,
                    selectedUserLikeId,
                    userLikes.contains(Diese.LikeType.VERY_BAD)
                )
            }
        requireView().findViewById<View>(R.id.smile2)
            .setOnClickListener {
                onLikeListener.onLikeSelectedValue(
                    this@ToolTipDialogFragment,
                    Diese.LikeType.BAD,
                    selectedUserLikeId,
                    userLikes.contains(Diese.LikeType.BAD)
                )
            }
        requireView().findViewById<View>(R.id.smile3)
            .setOnClickListener {
                onLikeListener.onLikeSelectedValue(
                    this@ToolTipDialogFragment,
                    Diese.LikeType.NORMAL,
                    selectedUserLikeId,
                    userLikes.contains(Diese.LikeType.NORMAL)
                )
            }
        requireView().findViewById<View>(R.id.smile4)
            .setOnClickListener {
                onLikeListener.onLikeSelectedValue(
                    this@ToolTipDialogFragment,
                    Diese.LikeType.GOOD,
                    selectedUserLikeId,
                    userLikes.contains(Diese.LikeType.GOOD)
                )
            }
        requireView().findViewById<View>(R.id.smile5)
            .setOnClickListener {
                onLikeListener.onLikeSelectedValue(
                    this@ToolTipDialogFragment,
                    Diese.LikeType.VERY_GOOD,
                    selectedUserLikeId,
                    userLikes.contains(Diese.LikeType.VERY_GOOD)
                )
            }
        requireView().findViewById<View>(R.id.smile6)
            .setOnClickListener {
                onLikeListener.onLikeSelectedValue(
                    this@ToolTipDialogFragment,
                    Diese.LikeType.LIKE,
                    selectedUserLikeId,
                    userLikes.contains(Diese.LikeType.LIKE)
                )
            }


        messageView = messageViewContainer
            // Tries the media, scout text and user text username ids in that order; the first one
            // present wins.
            userName = if (messageView.findViewById<View?>(R.id.message_scout_media_text_view_username) != null) {
                messageView.findViewById<View>(R.id.message_scout_media_text_view_username)
            } else {

                if (messageView.findViewById<View?>(R.id.message_scout_text_view_username) != null) {
                    messageView.findViewById<TextView>(R.id.message_scout_text_view_username)
                } else {
                    if (messageView.findViewById<View?>(R.id.message_user_text_view_username) != null) {
                        messageView.findViewById<TextView>(R.id.message_user_text_view_username)
                    } else {
                        null
                    }

                }
            }
        // Same first-match lookup for the timestamp, over the same three kinds of row.
        date = if (messageView.findViewById<View?>(R.id.message_scout_media_text_view_timestamp) != null) {
            messageView.findViewById<View>(R.id.message_scout_media_text_view_timestamp)
        } else {
            if (messageView.findViewById<View?>(R.id.message_scout_text_text_view_timestamp) != null) {
                messageView.findViewById<TextView>(R.id.message_scout_text_text_view_timestamp)
            } else {
                if (messageView.findViewById<View?>(R.id.message_user_text_text_view_timestamp) != null) {
                    messageView.findViewById<TextView>(R.id.message_user_text_text_view_timestamp)
                } else {
                     null
                }
            }
        }
        userReactions = if (messageView.findViewById<View?>(R.id.usersReaction) != null) {
            messageView.findViewById<View>(R.id.usersReaction)
        } else {
            null
        }
        // Height is read before hiding; it offsets the arrow and smiley row so they line up with
        // the bubble below the name.
        val userNameHeight = if (userName != null) userName!!.height else 0

        // INVISIBLE keeps the row's layout, so the snapshot keeps the row's size, and it matters
        // for the restore: onDismiss skips views that are GONE, so hiding with GONE would leave
        // them hidden for good.
        if (date == null || date!!.visibility != View.GONE) {
            date?.visibility = View.INVISIBLE
        }
        if (userName == null || userName!!.visibility != View.GONE) {
            userName?.visibility = View.INVISIBLE
        }
        if(userReactions == null || userReactions!!.visibility != View.GONE){
            userReactions?.visibility = View.INVISIBLE
        }

        // Taken after hiding, so the three subviews are absent from the snapshot; createBitmap
        // throws if the row has zero width or height.
        val viewToBitmap = viewToBitmap(messageView)
        // Messages far enough from the top get the tooltip above them, the others below
        if (messageViewContainer.getTop() >= 0 && (messageViewContainer.getTop() < 0 || 100 < messageViewContainer.getTop())) {
            val arrow = requireView().findViewById<View>(R.id.tooltip) as ImageView
            val messageImageView = requireView().findViewById<View>(R.id.messageImage) as ImageView
            // Row coordinates are relative to the list, so the toolbar height is added to place
            // the snapshot over the live row.
            messageImageView.setY(messageViewContainer.getTop() + getToolBarHeight().toFloat())
            messageImageView.setX(messageViewContainer.getLeft().toFloat())
            val mContainer = messageViewContainer.findViewById<View>(R.id.messageContainer)
            // Horizontal centre of the bubble: left 40, width 300 gives 190, used as the arrow's
            // left edge.
            val arrowPlacement = mContainer.left.toFloat() + mContainer.width / 2
            // The arrow's bottom meets the bubble under the name. Example: top 400, toolbar 168,
            // arrow 30, name 50 gives y = 588.
            arrow.setY(messageViewContainer.getTop() + getToolBarHeight().toFloat() - arrow.height + userNameHeight)
            arrow.setX(arrowPlacement)
            val emojisContainer = requireView().findViewById<View>(R.id.emojiContainer) as LinearLayout
            // Centres the smiley row: screen 1080, row 600 gives x = 240.
            emojisContainer.x = (screenWidth / 2).toFloat() - emojisContainer.width / 2
            // The smiley row ends 10 px below the arrow's top, so the two overlap.
            emojisContainer.y = arrow.y - emojisContainer.height + 10
        } else {
            val arrow = requireView().findViewById<View>(R.id.tooltip) as ImageView
            val messageImageView = requireView().findViewById<View>(R.id.messageImage) as ImageView
            // A row partly scrolled off the top (top ≤ 0) is pinned under the toolbar, moved up by
            // the name height.
            messageImageView.y = if (messageViewContainer.top > 0) getToolBarHeight().toFloat() + messageViewContainer.top else getToolBarHeight().toFloat() - userNameHeight
            messageImageView.x = messageViewContainer.getLeft().toFloat()
            val mContainer = messageViewContainer.findViewById<View>(R.id.messageContainer)
            val rec2 = mContainer.left.toFloat()
            val arrowPlacement = rec2 + mContainer.width / 2
            // Below the message the arrow uses the upward image.
            arrow.setImageResource(R.drawable.arrow_top)
            // The arrow sits just under the bubble; for top ≤ 0 it ignores the row offset,
            // matching the pinned snapshot.
            arrow.y = if (messageViewContainer.top > 0) getToolBarHeight() + mContainer.height + messageViewContainer.top.toFloat() + userNameHeight else mContainer.height.toFloat() + getToolBarHeight()
            arrow.x = arrowPlacement
            val emojisContainer = requireView().findViewById<View>(R.id.emojiContainer) as LinearLayout
            emojisContainer.x = (screenWidth / 2).toFloat() - emojisContainer.width / 2
            // The smiley row starts 10 px above the arrow's bottom, and is shifted down by the row
            // offset only when top > 0.
            emojisContainer.y = mContainer.height.toFloat() + getToolBarHeight() + arrow.height - 10 + if (messageViewContainer.top > 0) messageViewContainer.top + userNameHeight else 0
        }

        val emojiContainer = requireView().findViewById<View>(R.id.emojiContainer) as LinearLayout
        val arrow = requireView().findViewById<View>(R.id.tooltip) as ImageView
        // Keeps the arrow within the smiley row's right end. Example: row x 240, width 600 ends at
        // 840; arrow x 820, width 40 ends at 860, so the arrow moves to 750.
        if (emojiContainer.x + emojiContainer.width < arrow.x + arrow.width) {
            arrow.x = arrow.x - 70
        }

            // Raised in this order, so the snapshot ends up on top of the arrow and smiley row.
            arrow.bringToFront()
        emojiContainer.bringToFront()
        val messageImageView = requireView().findViewById<View>(R.id.messageImage) as ImageView
        messageImageView.setImageBitmap(viewToBitmap)
        messageImageView.bringToFront()
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume and sizes the window to the values from onCreate.
        dialog!!.window!!.setLayout(screenWidth, screenHeight)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // requestFeature has to happen before the dialog's content is set, so it is done here.
        dialog.window!!.requestFeature(Window.FEATURE_NO_TITLE)
        dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // A tap outside the window cancels the dialog, which also leads to onDismiss.
        dialog.setCanceledOnTouchOutside(true)
        // Positioning waits until the dialog is shown and its views have real sizes.
        dialog.setOnShowListener(object : DialogInterface.OnShowListener {
            override fun onShow(di: DialogInterface) {
                computeDialogDisplay()
            }
        })
        return dialog
    }

    /**
     * Reads the platform dimension by name; returns 0 when the platform does not define it.
     */
    fun getNavigationBarHeight(): Int {
        var result = 0
        val resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId)
        }
        return result
    }

    /**
     * Same lookup for the status bar; 0 when the resource is missing.
     */
    fun getStatusBarHeight(): Int {
        var result = 0
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            result = resources.getDimensionPixelSize(resourceId)
        }
        return result
    }

    fun getToolBarHeight(): Int {
        // The cast throws when hosted by any other activity, and the height is 0 before the
        // toolbar is laid out.
        val toolbar: Toolbar = (activity as ChatDetailActivity).findViewById(R.id.toolbar)
        val result = toolbar.height
        return result
    }

    fun viewToBitmap(view: View): Bitmap {
        // ARGB_8888 uses 4 bytes per pixel, so a 1000 x 300 row takes 1.2 MB; the row is drawn at
        // its current size.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        view.draw(canvas)
        return bitmap
    }


}
