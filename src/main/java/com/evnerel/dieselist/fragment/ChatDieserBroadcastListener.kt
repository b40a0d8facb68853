/*
 * Keeps the fragment's set of selected users and a row of name chips in gridContainer in step with
 * selection broadcasts. Each SELECT_DIESER_EXTRA intent carries a wrapper. If it is already
 * checked, its chip and entry are removed; otherwise a chip is inflated, tagged with the wrapper
 * and appended. A chip's close icon runs the same removal later through the tag. Adding a chip
 * pads the list and brings messageView in, and emptying the container resets the padding and
 * slides messageView away.
 */
package com.evnerel.dieselist.fragment

import android.content.Intent
import android.content.IntentFilter
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.evnerel.dieselist.R
import com.smartnsoft.droid4me.app.AppPublics
import com.vdurmont.emoji.EmojiParser

internal class ChatDieserBroadcastListener(private val fragment: AddRoomFragment) : AppPublics.BroadcastListener {

    /**
     * Two actions are registered, but onReceive reacts only to SELECT_DIESER_EXTRA;
     * "updateDieseDataAction" intents fall through with no effect.
     */
    override fun getIntentFilter(): IntentFilter {
        val filter = IntentFilter()
        filter.addAction(AddRoomFragment.SELECT_DIESER_EXTRA)
        filter.addAction("updateDieseDataAction")
        return filter
    }

    override fun onReceive(intent: Intent) {
        if (AddRoomFragment.SELECT_DIESER_EXTRA == intent.action) {
            // The intent must carry a ChatDieserBusinessWrapper under "businessObject", or this
            // cast throws.
            val wrapper = intent.getSerializableExtra("businessObject") as AddRoomFragment.ChatDieserBusinessWrapper
            if (fragment.smartRecyclerAdapter != null) {
                // Adapter selection is keyed by the hash of the wrapper key, so the same toggle
                // serves both selecting and deselecting.
                fragment.smartRecyclerAdapter?.toggleItemSelectedState(wrapper.key.hashCode())
            }
            if (fragment.containDieserInDiesersChecked(wrapper)) {
                val indexToRemove = fragment.getIndexDieserFromChatSelectedContainer(wrapper)
                fragment.gridContainer?.removeViewAt(indexToRemove)
                fragment.removeDieserFromDiesersChecked(wrapper)
                // In the two share modes the container counts as empty at zero children, and in
                // every other mode at exactly one. If gridContainer is null the comparison is
                // false, so nothing is reset.
                val containerEmpty = if (fragment.roomModeType == AddRoomFragment.RoomModeType.ADD_SHARE_ACTION || fragment.roomModeType == AddRoomFragment.RoomModeType.SHARE_ACTION)
                    fragment.gridContainer?.childCount == 0
                else
                    fragment.gridContainer?.childCount == 1
                // On this broadcast path the reset happens only while the fragment has no roomKey.
                if (containerEmpty && fragment.roomKey == null) {
                    fragment.recyclerView?.setPadding(0, 0, 0, 0)
                    fragment.messageView?.animate()?.translationY(AddRoomFragment.CREATE_ROOM_TRANSLATION_DISTANCE.toFloat())?.start()
                }
            } else {

                fragment.roomIdsChecked.add(wrapper)
                val chatDieserNameView: View = LayoutInflater.from(fragment.context).inflate(R.layout.chat_dieser_name_selected, null)
                val nickname = chatDieserNameView.findViewById<TextView>(fr.evnerel.dieselist.R.id.nickname)
                val close = chatDieserNameView.findViewById<ImageView>(R.id.close)
                // The tag lets the close handler below find this chip's index and entry without
                // capturing list positions.
                chatDieserNameView.tag = wrapper

                val emojiAsText = wrapper.name
                // A null name becomes an empty string before emojis are stripped, so the nickname
                // shows at worst as blank.
                val removeEmoji = EmojiParser.removeAllEmojis(emojiAsText
                        ?: "")

                nickname.text = removeEmoji.lowercase()
                close.setOnClickListener {
                    if (fragment.gridContainer != null) {
                        // The removal is posted to the container's queue instead of running inside
                        // the click callback.
                        fragment.gridContainer!!.post {
                            if (fragment.smartRecyclerAdapter != null) {
                                fragment.smartRecyclerAdapter!!.toggleItemSelectedState(wrapper.key.hashCode())
                            }

                            val internalWrapper = chatDieserNameView.tag as AddRoomFragment.ChatDieserBusinessWrapper

                            val indexToRemove = fragment.getIndexDieserFromChatSelectedContainer(internalWrapper)
                            fragment.gridContainer?.removeViewAt(indexToRemove)
                            fragment.removeDieserFromDiesersChecked(internalWrapper)
                            val containerEmpty = if (fragment.roomModeType == AddRoomFragment.RoomModeType.ADD_SHARE_ACTION || fragment.roomModeType == AddRoomFragment.RoomModeType.SHARE_ACTION)
                                fragment.gridContainer?.childCount == 0
                            else
                                fragment.gridContainer?.childCount == 1
                            // Unlike the broadcast path, closing a chip resets padding and slides
                            // messageView away without checking roomKey.
                            if (containerEmpty) {
                                fragment.recyclerView?.setPadding(0, 0, 0, 0)
                                fragment.messageView?.animate()?.translationY(AddRoomFragment.CREATE_ROOM_TRANSLATION_DISTANCE.toFloat())?.start()
                            }
                        }
                    }
                }
                val layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)

                layoutParams.rightMargin = fragment.resources.getDimensionPixelSize(R.dimen.dimen5dip)
                layoutParams.leftMargin = fragment.resources.getDimensionPixelSize(R.dimen.dimen5dip)
                layoutParams.gravity = Gravity.CENTER_VERTICAL
                // The index is the current child count, so the chip goes at the end, or at index 0
                // if the container is null.
                fragment.gridContainer?.addView(chatDieserNameView, fragment.gridContainer?.childCount
                        ?: 0, layoutParams)

                // The scroll is posted so it runs after the new chip is laid out, keeping the
                // newest chip visible at the right edge.
                fragment.scrollview?.post { fragment.scrollview?.fullScroll(View.FOCUS_RIGHT) }
                // Both branches test the same count, so in every mode any chip in the container
                // triggers the block.
                val containerMember = if (fragment.roomModeType == AddRoomFragment.RoomModeType.ADD_SHARE_ACTION || fragment.roomModeType == AddRoomFragment.RoomModeType.SHARE_ACTION || fragment.roomModeType == AddRoomFragment.RoomModeType.ADD_DIESER)
                    (fragment.gridContainer?.childCount ?: 0) > 0
                else
                    (fragment.gridContainer?.childCount ?: 0) > 0
                if (containerMember) {
                    val defaultPadding = fragment.resources.getDimensionPixelSize(R.dimen.dimen50dip)
                    // Bottom padding of dimen50dip is applied while messageView fades to full
                    // alpha and returns to zero translation over the medium animation duration.
                    fragment.recyclerView?.setPadding(0, 0, 0, defaultPadding)
                    fragment.messageView?.animate()?.alpha(1f)?.translationY(0f)?.setDuration(fragment.resources.getInteger(R.integer.anim_duration_medium).toLong())?.start()
                }
            }
        }
    }
}
