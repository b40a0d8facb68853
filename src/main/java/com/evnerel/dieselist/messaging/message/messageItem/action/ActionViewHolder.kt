/*
 * Binds one chat message that reports a folder action to a list row. updateView casts the message
 * to ActionMessage, maps its mimeType to an ActionType, and picks the tint color, icon, title and
 * sender-dependent description for that type. A row click loads the folder through
 * FirebaseController and opens ActionDetailActivity for the matching action, while Glide fills the
 * avatar. The holder keeps the activity from its latest bind in a weak reference, which the emoji
 * margin overrides also read, so those margins resolve to real sizes only after updateView has
 * run. ActionType doubles as the string vocabulary for action kinds and supplies icon and label
 * lookups.
 */
package com.evnerel.dieselist.messaging.message.messageItem.action

import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.bumptech.glide.Glide
import com.evnerel.dieselist.ActionDetailActivity
import com.evnerel.dieselist.LogInActivity
import com.evnerel.dieselist.R
import com.evnerel.dieselist.firebase.FirebaseController
import com.evnerel.dieselist.messaging.message.ActionMessage
import com.evnerel.dieselist.messaging.message.Message
import com.evnerel.dieselist.messaging.message.messageItem.MessageViewHolder
import com.evnerel.dieselist.messaging.utils.CustomSettings
import com.evnerel.dieselist.viewmodel.ActionViewModel
import com.evnerel.dieselist.viewmodel.FolderViewModel

import de.hdodenhof.circleimageview.CircleImageView

import java.io.Serializable
import java.lang.ref.WeakReference

import jp.wasabeef.glide.transformations.CropCircleTransformation

import rx.Subscriber

/**
 * The subclass looks up its own action views here and uses init to fill the view slots declared by
 * MessageViewHolder from this row's layout.
 */
class ActionViewHolder(itemView: View, customSettings: CustomSettings) : MessageViewHolder(itemView, customSettings) {

    val actionContainer: ViewGroup = itemView.findViewById(R.id.actionContainer)
    val actionPicto: ImageView = itemView.findViewById(R.id.actionPicto)
    val actionTitle: TextView = itemView.findViewById(R.id.actionTitle)
    val description: TextView = itemView.findViewById(R.id.description)
    /**
     * Only the BlueBalls type shows this circular picture; every other branch hides it and shows
     * actionPicto instead.
     */
    private val actionPictoCircle: CircleImageView = itemView.findViewById(R.id.actionPictoCircle)
    private val arrow: View = itemView.findViewById(fr.evnerel.dieselist.R.id.arrow)


    /**
     * Assigning the shared slots from this layout lets the avatar, emoji and container handling in
     * MessageViewHolder operate on this row.
     */
    init {
        messageContainer = itemView.findViewById(R.id.messageContainer)
        avatar = itemView.findViewById(fr.evnerel.dieselist.R.id.avatar)
        pictoContainer = itemView.findViewById(R.id.pictoContainer)
        pinnedEmojiContainer = itemView.findViewById(R.id.usersReaction)
        emojiVeryBad = itemView.findViewById(R.id.verybad)
        emojiBad = itemView.findViewById(R.id.bad)
        emojiNormal = itemView.findViewById(R.id.normal)
        emojiGood = itemView.findViewById(R.id.good)
        emojiVeryGood = itemView.findViewById(R.id.verygood)
    }

    /**
     * Raises the bubble's bottom margin to 30dip so the pinned reactions below it have room;
     * onHideEmoji shrinks it back to 10dip. Both read resources through the weak activity
     * reference and fall back to a margin of 0 if the activity is gone.
     */
    override fun onDisplayEmoji() {
        val layoutParams = messageContainer.layoutParams as RelativeLayout.LayoutParams
        layoutParams.bottomMargin = activity.get()?.resources?.getDimensionPixelSize(R.dimen.dimen30dip) ?: 0
    }

    override fun onHideEmoji() {
        val layoutParams = messageContainer.layoutParams as RelativeLayout.LayoutParams
        layoutParams.bottomMargin = activity.get()?.resources?.getDimensionPixelSize(R.dimen.dimen10dip) ?: 0
    }

    override fun updateView(activity: WeakReference<Activity>, message: Message, isFirstConsecutiveMessageFromSource: Boolean, isLastConsecutiveMessageFromSource: Boolean) {
        // The reference is stored before the superclass update runs, so the margin overrides above
        // read this bind's activity rather than an older one if they are reached during that
        // update.
        this@ActionViewHolder.activity = activity
        super.updateView(activity, message, isFirstConsecutiveMessageFromSource, isLastConsecutiveMessageFromSource)
        // Read here so Glide can decode the avatar at the tiny avatar size in both dimensions.
        val avatarSize = avatar.resources.getDimensionPixelSize(R.dimen.avatarTinySize)
        val actionMessage = message as ActionMessage
        // Matching uses toString, which ActionType overrides to return its wire value. For
        // example, mimeType "action_kiss" yields Kiss, while a null or unlisted mimeType leaves
        // the default None.
        var actionType: ActionType = ActionType.None
        for (item in ActionType.values()) {
            if (item.toString() == actionMessage.mimeType) {
                actionType = item
                break
            }
        }

        // The stored current user id is turned into a Long and back into text before comparison,
        // so message.userId must equal that plain decimal form for the "you" wording to be chosen.
        val isYou = message.userId == LogInActivity.getCurrentDieserId(PreferenceManager.getDefaultSharedPreferences(activity.get())).toLong().toString()

        // The listener is attached on every bind so a recycled row never keeps the previous
        // message's target. The None and fallback branches below remove it again so unknown
        // actions are not clickable.
        itemView.setOnClickListener( object : View.OnClickListener {
            override fun onClick(v: View?) {
                FirebaseController.getFolderFromKey(actionMessage.folderKey)
                        .subscribe(object : Subscriber<FolderViewModel>() {
                            override fun onCompleted() {
                            }

                            override fun onError(e: Throwable?) {
                            }

                            override fun onNext(newfolder: FolderViewModel?) {
                                // Searches the folder's actions for the one whose key equals the
                                // message's actionKey. A null folder, a null action list or no
                                // match leaves the click without effect.
                                val action: ActionViewModel? = newfolder?.actions?.filter { it.key == actionMessage.actionKey }?.firstOrNull()
                                if (action != null) {
                                    // The action and the folder both travel as Serializable extras
                                    // under actionExtra and folderExtra. The start is skipped if
                                    // the activity has already been collected.
                                    activity.get()?.startActivity(Intent(itemView.context, ActionDetailActivity::class.java).putExtra("actionExtra",action as Serializable).putExtra("folderExtra", newfolder as Serializable))
                                }
                            }
                        })
            }
        })

        // These defaults (question icon, unknown title, black tint) reach the views only for None
        // and the fallback branch, which change nothing but the description.
        var icon = R.drawable.ic_action_question
        var descriptionRes = R.string.Chat_action_you_unknown_message
        var title = R.string.Chat_action_unknown
        var color =  R.color.black

        // Each known type sets its own color, title, description and icon and resets picture and
        // arrow visibility, since a recycled row may still carry the BlueBalls layout.
        when (actionType) {
            ActionViewHolder.ActionType.Diese ->  {
                color = R.color.action_first_diese
                title = R.string.Chat_action_new_diese
                descriptionRes = if (isYou) R.string.Chat_action_you_new_diese_message else R.string.Chat_action_new_diese_message
                icon = R.drawable.ic_action_diese
                actionPictoCircle.visibility = View.GONE
                actionPicto.visibility = View.VISIBLE
                arrow.visibility = View.VISIBLE
            }
            ActionViewHolder.ActionType.Confirm -> {
                color = R.color.action_confirm
                title = R.string.Chat_action_confirm
                descriptionRes = if (isYou) R.string.Chat_action_you_confirm_message else R.string.Chat_action_confirm_message
                icon = R.drawable.ic_action_confirm
                actionPictoCircle.visibility = View.GONE
                actionPicto.visibility = View.VISIBLE
                arrow.visibility = View.VISIBLE
            }
            ActionViewHolder.ActionType.Crush -> {
                color = R.color.action_crush
                title = R.string.Chat_action_crush
                descriptionRes = if (isYou) R.string.Chat_action_you_crush_message else R.string.Chat_action_crush_message
                icon = R.drawable.ic_action_crush
                actionPictoCircle.visibility = View.GONE
                actionPicto.visibility = View.VISIBLE
                arrow.visibility = View.VISIBLE
            }
            ActionViewHolder.ActionType.FolderOpenning -> {
                color = R.color.action_open_folder
                descriptionRes = if (isYou) R.string.Chat_action_you_openFolder_message else R.string.Chat_action_openFolder_message
                title = R.string.Chat_action_openFolder
                icon = R.drawable.ic_action_open_folder
                actionPictoCircle.visibility = View.GONE
                actionPicto.visibility = View.VISIBLE
                arrow.visibility = View.VISIBLE
            }
            ActionViewHolder.ActionType.Date -> {
                color = R.color.action_date
                title = R.string.Chat_action_date
                descriptionRes = if (isYou) R.string.Chat_action_you_date_message else R.string.Chat_action_date_message
                icon = R.drawable.ic_action_date
                actionPictoCircle.visibility = View.GONE
                actionPicto.visibility = View.VISIBLE
                arrow.visibility = View.VISIBLE
            }
            ActionViewHolder.ActionType.Kiss -> {
                color = R.color.action_kiss
                title = R.string.Chat_action_kiss
                descriptionRes = if (isYou) R.string.Chat_action_you_kiss_message else R.string.Chat_action_kiss_message
                icon = R.drawable.ic_action_kiss
                actionPictoCircle.visibility = View.GONE
                actionPicto.visibility = View.VISIBLE
                arrow.visibility = View.VISIBLE

            }
            // BlueBalls is the one type that swaps to the circular picture.
            ActionViewHolder.ActionType.BlueBalls -> {
                color = R.color.action_blue_balls
                title = R.string.Chat_action_blueballs
                descriptionRes = if (isYou) R.string.Chat_action_you_blueballs_message else R.string.Chat_action_blueballs_message
                icon = R.drawable.ic_action_blue_ball
                actionPictoCircle.visibility = View.VISIBLE
                actionPicto.visibility = View.GONE
                arrow.visibility = View.VISIBLE
            }
            ActionViewHolder.ActionType.FolderArchived -> {
                color = R.color.action_archived
                title = R.string.Chat_action_archived
                descriptionRes = if (isYou) R.string.Chat_action_you_archived_message else R.string.Chat_action_archived_message
                icon = R.drawable.ic_action_archived_folder
                actionPictoCircle.visibility = View.GONE
                actionPicto.visibility = View.VISIBLE
                arrow.visibility = View.VISIBLE
            }
            ActionViewHolder.ActionType.None -> {
                descriptionRes = if (isYou) R.string.Chat_action_you_unknown_message else R.string.Chat_action_unknown_message
                actionPictoCircle.visibility = View.GONE
                actionPicto.visibility = View.VISIBLE
                arrow.visibility = View.VISIBLE
                itemView.setOnClickListener(null)
            }
            else -> {
                descriptionRes = if (isYou) R.string.Chat_action_you_unknown_message else R.string.Chat_action_unknown_message
                actionPictoCircle.visibility = View.GONE
                actionPicto.visibility = View.VISIBLE
                arrow.visibility = View.VISIBLE
                itemView.setOnClickListener(null)
            }
        }
        actionPicto.setImageResource(icon)
        // The same color tints both the action container and the picto container backgrounds with
        // MULTIPLY, so the drawables' own shading stays visible under the color.
        actionContainer.background.setColorFilter(ContextCompat.getColor(itemView.context, color), PorterDuff.Mode.MULTIPLY)
        actionTitle.text = itemView.context.getString(title)
        // The description string receives the sender's displayName as its format argument.
        description.text = itemView.context.getString(descriptionRes,actionMessage.displayName)
        pictoContainer.background.setColorFilter(ContextCompat.getColor(itemView.context, color), PorterDuff.Mode.MULTIPLY)

        val currentActivity = activity.get()
        // Glide refuses to start a load for a destroyed activity, so the avatar is left untouched
        // when the activity is gone or destroyed.
        if (currentActivity != null && !currentActivity.isDestroyed) {
            Glide.with(currentActivity)
                    .load(actionMessage.avatarUrl)
                    .crossFade()
                    .override(avatarSize, avatarSize)
                    .bitmapTransform(CropCircleTransformation(actionTitle.context))
                    .placeholder(R.drawable.ic_placeholder_group)
                    .into(avatar)
        }
    }

    /**
     * Each constant carries the string stored in a message's mimeType. toString returns that
     * string so the lookup in updateView can compare against it directly.
     */
    enum class ActionType(val value: String) {
        Diese("action_diese"),
        BlueBalls("action_blue_balls"),
        Confirm("action_confirm"),
        Crush("action_crush"),
        FolderOpenning("action_open_folder"),
        Date("action_date"),
        FolderArchived("action_folder_archived"),
        Kiss("action_kiss"),
        None("none"),
        Repertory("repertory");

        /**
         * Looks up an icon by the wire value. None has no entry and gets the question icon, while
         * Repertory maps to the wallet icon.
         */
        fun getIconResourceFromAction(): Int {
            return when(value) {
                "action_diese" -> R.drawable.ic_action_diese
                "action_crush" -> R.drawable.ic_action_crush
                "action_kiss" -> R.drawable.ic_action_kiss
                "action_date" -> R.drawable.ic_action_date
                "action_folder_archived" -> R.drawable.ic_action_archived_folder
                "action_blue_balls" -> R.drawable.ic_action_blue_ball
                "action_open_folder" -> R.drawable.ic_action_open_folder
                "repertory" -> R.drawable.ic_wallet
                "action_confirm" -> R.drawable.ic_action_confirm

                else -> R.drawable.ic_action_question
            }
        }

        /**
         * Applies the same wire-value mapping to label text; None falls through to the unknown
         * action label.
         */
        fun getLabelFromAction(): Int {
            return when(value) {
                "action_diese" -> R.string.Action_diese
                "action_crush" -> R.string.Action_crush
                "action_kiss" -> R.string.Action_kiss
                "action_date" -> R.string.Action_date
                "action_folder_archived" -> R.string.Action_folder_archived
                "action_blue_balls" -> R.string.Action_blue_balls
                "action_open_folder" -> R.string.Action_open_folder
                "repertory" -> R.string.Action_repertory
                "action_confirm" -> R.string.Action_confirm

                else -> R.string.Chat_action_unknown
            }
        }

        override fun toString(): String {
            return value
        }
    }
}
