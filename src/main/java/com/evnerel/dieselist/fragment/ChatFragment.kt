package com.evnerel.dieselist.fragment

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.format.DateUtils
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import com.bumptech.glide.Glide
import com.bumptech.glide.signature.StringSignature
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.evnerel.dieselist.AddFriendsActivity
import com.evnerel.dieselist.DieselistApplication
import com.evnerel.dieselist.LogInActivity
import com.evnerel.dieselist.R
import com.evnerel.dieselist.adapter.SmartSelectorRecyclerAdapter
import com.evnerel.dieselist.adapter.SmartSortRecyclerViewWrapper
import com.evnerel.dieselist.services.ChatBackgroundService
import com.evnerel.dieselist.viewmodel.RoomType
import com.evnerel.dieselist.wrappers.DieselistWrapper
import com.evnerel.dieselist.ws.DieselistServices
import com.smartnsoft.droid4me.app.ActivityController
import com.smartnsoft.droid4me.app.AppPublics
import com.smartnsoft.droid4me.app.Smartable
import com.smartnsoft.droid4me.cache.Values
import com.smartnsoft.droid4me.ext.app.ActivityAnnotations
import com.smartnsoft.recyclerview.SmartRecyclerAttributes
import com.vdurmont.emoji.EmojiParser
import jp.wasabeef.glide.transformations.CropCircleTransformation
import java.lang.ref.WeakReference
import java.util.Collections
import java.util.Observable
import java.util.Observer

@ActivityAnnotations.FragmentAnnotation(
        fragmentTitleIdentifier = R.string.applicationName,
        layoutIdentifier = R.layout.chat_fragment)
class ChatFragment : DieselistFragment(), View.OnClickListener, AppPublics.BroadcastListenerProvider {

    internal var recyclerView: RecyclerView? = null
    internal var smartRecyclerAdapter: SmartSelectorRecyclerAdapter? = null
    internal val wrappers = ArrayList<SmartSortRecyclerViewWrapper<*>>()
    internal var firstime = true
    internal var searchLayout: View? = null
    private var search: EditText? = null
    private var searchClear: ImageView? = null
    internal var user: DatabaseReference? = null
    private var roomsUser: DatabaseReference? = null
    internal var emptyView: View? = null
    private var addFriends: View? = null
    private var addFriendsLabel: TextView? = null
    private var coverView: View? = null
    internal var progressBar: ProgressBar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onFulfillDisplayObjects() {

        user?.child("rooms")
                ?.apply {
                    //OFFLINE MODE
                    keepSynced(true)
                }
                ?.orderByChild("timestamp")
                ?.addChildEventListener(object : ChildEventListener {
                    override fun onChildAdded(dataSnapshot: DataSnapshot, prevChildKey: String?) {
                        if (!firstime) {
                            search?.setText("")
                            val wrapper = RoomWrappers(RoomBusinessObjectWrapper(dataSnapshot.key, "", "", ""))
                            if (wrappers.isNotEmpty()) {
                                wrappers.add(0, wrapper)
                                smartRecyclerAdapter
                                        ?.setWrappers(wrappers)

                                setRoomListener(dataSnapshot.key)
                                smartRecyclerAdapter
                                        ?.notifyItemInserted(0)
                            } else {
                                wrappers.add(wrapper)
                                smartRecyclerAdapter
                                        ?.setWrappers(wrappers)

                                setRoomListener(dataSnapshot.key)
                                smartRecyclerAdapter
                                        ?.notifyDataSetChanged()
                                emptyView?.visibility = View.GONE
                                searchLayout?.visibility = View.VISIBLE
                                recyclerView
                                        ?.apply {
                                            visibility = View.VISIBLE
                                            bringToFront()
                                        }
                            }
                            recyclerView?.scrollToPosition(0)
                        }
                    }

                    override fun onChildChanged(dataSnapshot: DataSnapshot, prevChildKey: String?) {
                        search?.setText("")
                        val position = smartRecyclerAdapter?.getItemPositionByKey(dataSnapshot.key)
                        smartRecyclerAdapter?.notifyItemMoved(position ?: 0, 0)
                        smartRecyclerAdapter?.notifyWrapperMoved(position ?: 0, 0)
                        if (recyclerView?.canScrollVertically(-1) == false) {
                            recyclerView?.scrollToPosition(0)
                        }
                    }

                    override fun onChildRemoved(dataSnapshot: DataSnapshot) {
                        search?.setText("")
                        val position = smartRecyclerAdapter?.getItemPositionByKey(dataSnapshot.key)
                        if (position != null && position != -1) {
                            smartRecyclerAdapter?.notifyItemRemoved(position)
                            smartRecyclerAdapter?.removeItem(position)
                            wrappers.removeAt(position)
                            if (wrappers.isEmpty()) {
                                recyclerView?.visibility = View.GONE
                                emptyView?.visibility = View.VISIBLE
                                searchLayout?.visibility = View.GONE
                                emptyView?.bringToFront()
                            }
                        }
                        if (activity != null
                                && (activity?.isDestroyed != true)) {
                            (activity?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(ChatBackgroundService.NOTIFICATION_CHAT_ID)
                        }
                        try {
                            DieselistServices
                                    .getInstance().removeNotificationMessagesFromCache(dataSnapshot.key)
                            DieselistServices
                                    .getInstance().removeChatKeysFromCache(dataSnapshot.key)
                        } catch (e: Values.CacheException) {
                            if (Smartable.log.isErrorEnabled) {
                                Smartable.log.error("An error occurred when try to remove the list of notification messages with the id :'" + dataSnapshot.key + "'", e)
                            }
                        }
                    }

                    override fun onChildMoved(dataSnapshot: DataSnapshot, prevChildKey: String?) {
                    }

                    override fun onCancelled(databaseError: DatabaseError) {
                        if (Smartable.log.isErrorEnabled) {
                            Smartable.log.error("Error while try to connect to firebase", databaseError.toException())
                        }
                        ActivityController.getInstance().exceptionHandler.reportIssueIfNecessary(true, databaseError.toException())
                    }
                })
        computeRooms()

        recyclerView?.requestFocus()
        search
                ?.addTextChangedListener(
                        object : TextWatcher {
                            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {

                            }

                            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                                searchClear?.visibility = if (charSequence.isEmpty()) View.INVISIBLE else View.VISIBLE
                                val context = this@ChatFragment.context ?: return
                                val filteredContacts = filter(context, wrappers, charSequence.toString())
                                sortWrappers(filteredContacts)
                                if (smartRecyclerAdapter != null) {
                                    smartRecyclerAdapter?.animateTo(filteredContacts)
                                }
                            }

                            override fun afterTextChanged(editable: Editable) {

                            }
                        })
    }

    override fun onSynchronizeDisplayObjects() {
        super.onSynchronizeDisplayObjects()
        (activity?.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancel(ChatBackgroundService.NOTIFICATION_CHAT_ID)
        coverView?.visibility = View.GONE
    }

    override fun onPause() {
        coverView?.visibility = View.VISIBLE
        super.onPause()
    }

    override fun onStop() {
        coverView?.visibility = View.VISIBLE
        super.onStop()
    }

    override fun onRetrieveDisplayObjects(_view: View) {

        user = FirebaseDatabase.getInstance()
                .reference.root.child("chat")
                .child("users")
                .child(LogInActivity.getCurrentDieserId(getPreferences()).toLong().toString())
        roomsUser = user?.child("rooms")

        roomsUser
                ?.apply {
                    //OFFLINE MODE
                    keepSynced(true)
                }

        recyclerView = _view.findViewById(fr.evnerel.dieselist.R.id.recyclerView) as RecyclerView
        search = _view.findViewById(fr.evnerel.dieselist.R.id.search) as EditText
        searchLayout = _view.findViewById(R.id.search_layout)
        emptyView = _view.findViewById(fr.evnerel.dieselist.R.id.empty_view)
        addFriends = _view.findViewById(R.id.add_friends)
        coverView = _view.findViewById(R.id.cover_view)
        progressBar = _view.findViewById(R.id.progress_bar) as ProgressBar
        emptyView?.visibility = View.INVISIBLE
        addFriendsLabel = _view.findViewById(R.id.add_friends_label) as TextView
        searchClear = _view.findViewById(fr.evnerel.dieselist.R.id.searchClear) as ImageView
        searchClear?.setOnClickListener(this)
        recyclerView?.setHasFixedSize(false)
        recyclerView?.layoutManager = LinearLayoutManager(activity)
        recyclerView?.itemAnimator = DefaultItemAnimator()

        (recyclerView?.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false

        smartRecyclerAdapter = SmartSelectorRecyclerAdapter(activity, inflater)
        recyclerView?.adapter = smartRecyclerAdapter
        emptyView?.bringToFront()

        addFriends?.setOnClickListener(this)
    }

    override fun onClick(view: View) {
        if (searchClear === view) {
            search?.setText("")
        } else if (view === addFriends) {
            startActivity(Intent(activity, AddFriendsActivity::class.java))
        }
    }

    override fun getBroadcastListener(): AppPublics.BroadcastListener {
        return object : AppPublics.BroadcastListener {
            override fun getIntentFilter(): IntentFilter {
                return IntentFilter(CLEAR_SEARCH_VIEW_ACTION)
            }

            override fun onReceive(intent: Intent) {
                if (CLEAR_SEARCH_VIEW_ACTION == intent.action) {
                    search?.setText("")
                }
            }
        }
    }

    private fun computeRooms() {
        progressBar?.visibility = View.VISIBLE
        val rooms = ArrayList<DataSnapshot>();
        roomsUser?.orderByChild("timestamp")?.run {
           this.addListenerForSingleValueEvent(ComputeRoomsListener(this@ChatFragment, rooms))
        }
    }

    internal fun sortWrappers(wrappers: List<SmartSortRecyclerViewWrapper<*>>) {
        Collections.sort(wrappers,RoomWrapperComparator)
    }

    internal fun setRoomListener(roomKey: String?) {

        val chatRooms = FirebaseDatabase.getInstance().reference.root.child("chat").child("rooms")
        val members = FirebaseDatabase.getInstance().reference.root.child("chat").child("members")
        val users = FirebaseDatabase.getInstance().reference.root.child("chat").child("users")

        chatRooms.keepSynced(true)
        members.keepSynced(true)
        users.keepSynced(true)
        val roomsWrapper = (if (smartRecyclerAdapter != null && smartRecyclerAdapter!!.getItemWrapper(System.identityHashCode(roomKey)) != null) smartRecyclerAdapter!!.getItemWrapper(System.identityHashCode(roomKey)).businessObject else null) as RoomBusinessObjectWrapper

        val roomValueEventListener = RoomsListener(this, roomsWrapper, roomKey, members, users)

        if (roomKey != null) {
            chatRooms.child(roomKey)
                    .addValueEventListener(roomValueEventListener)

            FirebaseDatabase.getInstance().reference.root.child("chat").child("members").child(roomKey)
                    .addValueEventListener(RoomStatusListener(roomKey, this, chatRooms, roomValueEventListener, roomsWrapper))

        }
    }

    class RoomAttributes(view: View) : SmartRecyclerAttributes<RoomBusinessObjectWrapper>(view), Observer {
        private var lastMessage: String? = null
        private val dieseNickName: TextView = view.findViewById(fr.evnerel.dieselist.R.id.dieserNickName)
        private val message: TextView = view.findViewById(R.id.message)
        private val mediaMessage: ImageView = view.findViewById(R.id.media_message)
        private val unreadMessages: TextView = view.findViewById(R.id.unread_messages)
        private val avatar: ImageView = view.findViewById(fr.evnerel.dieselist.R.id.avatar)
        private val timestamp: TextView = view.findViewById(R.id.timestamp)
        private val activityInfo: View = view.findViewById(R.id.activityInfo)
        private val container: View = view.findViewById(fr.evnerel.dieselist.R.id.container)
        private val muteNotification: ImageView =view.findViewById(R.id.mute_notification)
        private val dataReferenceListenerMap = HashMap<DatabaseReference, ValueEventListener>()
        private val dataReferenceChildListenerMap = HashMap<DatabaseReference, ChildEventListener>()
        private var activityWeakReference: WeakReference<Activity>? = null

        override fun update(activity: Activity, businessObject: RoomBusinessObjectWrapper, isSelected: Boolean) {
            activityWeakReference = WeakReference(activity)

            this.container.visibility = View.VISIBLE
            val dimension = avatar.resources.getDimensionPixelSize(R.dimen.avatarBigSize)

            Glide.with(dieseNickName.context).load(businessObject.avatar).signature(StringSignature(businessObject.avatarTimestamp))
                    .apply {
                        (if (businessObject.type != null && businessObject.type == RoomType.GROUP.name)
                            R.drawable.ic_placeholder_group
                        else
                            R.drawable.ic_placeholder_face)
                                .let {
                                    override(dimension, dimension)
                                            .placeholder(it)
                                }

                    }
                    .bitmapTransform(CropCircleTransformation(activity))
                    .into(avatar)

            dieseNickName.text = businessObject.name
            muteNotification.visibility = if (businessObject.hasMuted) View.VISIBLE else View.GONE

            unreadMessages.visibility = if (businessObject.unreadMessageCount > 0) View.VISIBLE else View.GONE
            unreadMessages.setBackgroundResource(if (businessObject.unreadMessageCount > 99) R.drawable.purple_little_background else R.drawable.small_purple_little_background)
            unreadMessages.text = (businessObject.unreadMessageCount).toString()
            val context = message.context
            timestamp.text = DateUtils.getRelativeTimeSpanString(context, businessObject.timestamp, true)

            if (businessObject.type != null) {
                when {
                    RoomType.GROUP.name == businessObject.type -> {
                        val name = businessObject.lastUserNickName
                        val lastMessage = businessObject.lastMessage
                        val lastUser = businessObject.lastUserId
                        this.lastMessage = getLastMessage(businessObject, name, lastMessage, lastUser, context, true)

                        message.text = this.lastMessage
                        activityInfo.visibility = View.VISIBLE
                        avatar.visibility = View.VISIBLE
                        container.visibility = View.VISIBLE
                    }
                    else -> {
                        val lastMessage = businessObject.lastMessage
                        val lastUser = businessObject.lastUserId
                        this.lastMessage = getLastMessage(businessObject, "", lastMessage, lastUser, context, false)
                        message.text = this.lastMessage
                        activityInfo.visibility = View.VISIBLE
                        avatar.visibility = View.VISIBLE
                        container.visibility = View.VISIBLE

                    }
                }
            } else {
                mediaMessage.visibility = View.GONE
            }

            if (businessObject.isWriting) {
                message.typeface = DieselistApplication.getTypefaceManager().getTypeface(
                    context,
                    DieselistApplication.Typefaces.RobotoMedium)
                message.setTextColor(ContextCompat.getColor(context, R.color.pink_action_bar))
                message.text = if (RoomType.ONE_TO_ONE.name == businessObject.type)
                    dieseNickName.context.getString(R.string.Chat_is_writing)
                else
                    dieseNickName.context.getString(R.string.Chat_user_is_writing, businessObject.currentUserTyping)
            } else if (businessObject.mimeType != null) {

                if (businessObject.unreadMessageCount > 0) {
                    message.typeface = DieselistApplication.getTypefaceManager().getTypeface(context, DieselistApplication.Typefaces.RobotoBold)
                    timestamp.typeface = DieselistApplication.getTypefaceManager().getTypeface(context, DieselistApplication.Typefaces.RobotoMedium)
                    message.setTextColor(ContextCompat.getColor(context, R.color.regular_black))
                    timestamp.setTextColor(ContextCompat.getColor(context, R.color.pink_action_bar))
                    mediaMessage.alpha = 1f
                } else {
                    message.typeface = DieselistApplication.getTypefaceManager().getTypeface(
                        context,
                        DieselistApplication.Typefaces.RobotoRegular
                    )
                    message.setTextColor(ContextCompat.getColor(context, R.color.regular_grey))
                    timestamp.typeface = DieselistApplication.getTypefaceManager().getTypeface(
                        context,
                        DieselistApplication.Typefaces.RobotoLight
                    )
                    timestamp.setTextColor(ContextCompat.getColor(context, R.color.regular_grey))
                    mediaMessage.alpha = 0.5f
                }

                if (this.lastMessage != null) {
                    message.text = this.lastMessage
                }
            }
            itemView.setOnClickListener(ChatRoomClickListener(activity, businessObject))
        }

        private fun getLastMessage(businessObject: RoomBusinessObjectWrapper?, nickname: String?, messageValue: String?, lastUser: Long, context: Context, isGroup: Boolean): String {
            val userId = LogInActivity.getCurrentDieserId(
                    PreferenceManager.getDefaultSharedPreferences(dieseNickName.context))
            val isMyself = userId != null && userId == lastUser
            if (businessObject == null) {
                mediaMessage.visibility = View.GONE
                return ""
            }
            if (businessObject.mimeType == null) {
                mediaMessage.visibility = View.GONE
                return ""
            }
            if ("image/gif" == businessObject.mimeType) {
                mediaMessage.visibility = View.VISIBLE
                mediaMessage.setImageResource(R.drawable.ic_not_read_gif)
                return if (isMyself) context.getString(R.string.ChatFragment_you_sent_gif) else (if (isGroup) "$nickname: " else "") + context.getString(R.string.ChatFragment_sent_gif)
            } else if ("image/jpeg" == businessObject.mimeType || "image/png" == businessObject.mimeType) {
                mediaMessage.visibility = View.VISIBLE
                mediaMessage.setImageResource(R.drawable.ic_photo_camera)
                return if (isMyself) context.getString(R.string.ChatFragment_you_sent_photo) else (if (isGroup) "$nickname: " else "") + context.getString(R.string.ChatFragment_sent_photo)
            } else if ("facebook_profile" == businessObject.mimeType) {

                mediaMessage.visibility = View.VISIBLE
                mediaMessage.setImageResource(R.drawable.ic_logo_fb_round)
                return if (isMyself) context.getString(R.string.ChatFragment_you_share_profile) else (if (isGroup) "$nickname: " else "") + context.getString(R.string.ChatFragment_share_profile)
            } else if ("action_diese" == businessObject.mimeType) {
                mediaMessage.visibility = View.VISIBLE
                mediaMessage.setImageResource(R.drawable.ic_action_diese)
                return if (isMyself) context.getString(R.string.ChatFragment_you_sent_diese) else (if (isGroup) "$nickname: " else "") + context.getString(R.string.ChatFragment_sent_diese)
            } else if ("action_confirm" == businessObject.mimeType) {
                mediaMessage.visibility = View.VISIBLE
                mediaMessage.setImageResource(R.drawable.ic_action_confirm)
                return if (isMyself) context.getString(R.string.ChatFragment_you_sent_confirm) else (if (isGroup) "$nickname: " else "") + context.getString(R.string.ChatFragment_sent_confirm)
            } else if ("action_open_folder" == businessObject.mimeType) {
                mediaMessage.visibility = View.VISIBLE
                mediaMessage.setImageResource(R.drawable.ic_action_open_folder)
                return if (isMyself) context.getString(R.string.ChatFragment_you_sent_folder) else (if (isGroup) "$nickname: " else "") + context.getString(R.string.ChatFragment_sent_open_folder)
            } else if ("action_date" == businessObject.mimeType) {
                mediaMessage.visibility = View.VISIBLE
                mediaMessage.setImageResource(R.drawable.ic_action_date)
                return if (isMyself) context.getString(R.string.ChatFragment_you_sent_date) else (if (isGroup) "$nickname: " else "") + context.getString(R.string.ChatFragment_sent_date)
            } else if ("action_kiss" == businessObject.mimeType) {
                mediaMessage.visibility = View.VISIBLE
                mediaMessage.setImageResource(R.drawable.ic_action_kiss)
                return if (isMyself) context.getString(R.string.ChatFragment_you_sent_kiss) else (if (isGroup) "$nickname: " else "") + context.getString(R.string.ChatFragment_sent_kiss)
            } else if ("action_crush" == businessObject.mimeType) {
                mediaMessage.visibility = View.VISIBLE
                mediaMessage.setImageResource(R.drawable.ic_action_crush)
                return if (isMyself) context.getString(R.string.ChatFragment_you_sent_crush) else (if (isGroup) "$nickname: " else "") + context.getString(R.string.ChatFragment_sent_crush)
            } else if ("action_folder_archived" == businessObject.mimeType) {
                mediaMessage.visibility = View.VISIBLE
                mediaMessage.setImageResource(R.drawable.ic_action_archived_folder)
                return if (isMyself) context.getString(R.string.ChatFragment_you_sent_folder_archived) else (if (isGroup) "$nickname: " else "") + context.getString(R.string.ChatFragment_sent_folder_archived)
            } else if ("action_blue_balls" == businessObject.mimeType) {
                mediaMessage.visibility = View.VISIBLE
                mediaMessage.setImageResource(R.drawable.ic_action_blue_ball_full)
                return if (isMyself) context.getString(R.string.ChatFragment_you_sent_blue_balls) else (if (isGroup) "$nickname: " else "") + context.getString(R.string.ChatFragment_sent_blue_balls)
            } else if ("add_friend" == businessObject.mimeType) {
                mediaMessage.visibility = View.GONE

                return if (businessObject.status == 0L) {
                    if (businessObject.isAdmin) context.getString(R.string.Addfriends_request_sent, "") else context.getString(R.string.Addfriends_wish_add_you, "")
                } else context.getString(R.string.Addfriends_connected)
            } else if ("room_creation" == businessObject.mimeType) {
                mediaMessage.visibility = View.GONE
                return if (businessObject.isAdmin) context.getString(R.string.ChatFragment_group_created) else context.getString(R.string.ChatFragment_has_been_added)
            } else {
                mediaMessage.visibility = View.GONE
                return if (isMyself)
                    context.getString(R.string.ChatFragment_you, messageValue)
                else
                    (if (isGroup) "$nickname: " else "") + messageValue
            }
        }

        fun onViewDetachedFromWindow() {
            if (Smartable.log.isInfoEnabled) {
                Smartable.log.info("onViewDetachedFromWindow")
            }
            removeListeners()
        }

        fun onViewRecycled() {
            if (Smartable.log.isInfoEnabled) {
                Smartable.log.info("onViewRecycled")
            }
            removeListeners()
        }

        private fun removeListeners() {
            for ((key, value) in dataReferenceListenerMap) {
                key.removeEventListener(value)
            }
            for ((key, value) in dataReferenceChildListenerMap) {
                key.removeEventListener(value)
            }
        }

       override fun update(observable: Observable, data: Any) {

        }
    }

    inner class RoomBusinessObjectWrapper {

        var unreadMessageCount: Long = 0
        var name: String? = null
        var avatar: String
        var type: String? = null
        var roomKey: String? = null
        var lastMessage: String? = null
        var lastUserId: Long = 0
        var timestamp: Long = 0
        var isAdmin: Boolean = false
        var mimeType: String? = null
        var avatarTimestamp: String
        var status: Long = 0
        var lastUserNickName: String? = null
        var currentUserTyping: String? = null
        var isWriting: Boolean = false
        var hasMuted: Boolean = false

        constructor(roomKey: String?, name: String?, avatar: String, avatarTimestamp: String) {
            this.roomKey = roomKey
            this.name = name
            this.avatar = avatar
            this.avatarTimestamp = avatarTimestamp
        }
    }

    class RoomWrappers(businessObject: RoomBusinessObjectWrapper) : SmartSortRecyclerViewWrapper<RoomBusinessObjectWrapper>(businessObject, DieselistWrapper.WrapperType.Room.ordinal, R.layout.chat_item) {

        override protected fun extractNewViewAttributes(activity: Activity, view: View, businessObject: RoomBusinessObjectWrapper): Any {
            return RoomAttributes(view)
        }

        override protected fun getId(businessObject: RoomBusinessObjectWrapper): Long {
            val hashCode = System.identityHashCode(businessObject.roomKey)
            if (Smartable.log.isDebugEnabled) {
                Smartable.log.debug("Identity hashCode for room : '" + businessObject.roomKey + " ' with value :' " + hashCode + "'")
            }
            return hashCode.toLong()
        }

        fun getKey(businessObject: RoomBusinessObjectWrapper): String? {
            return businessObject.roomKey
        }

        override fun getSortedText(context: Context?): List<String> {
            val text = ArrayList<String>()
            text.add(EmojiParser.removeAllEmojis(businessObject!!.name ?: "").lowercase())
            return text
        }
    }

    companion object {
        const val CLEAR_SEARCH_VIEW_ACTION = "clearSearchView"
        val globalDataReferenceListenerMap = HashMap<DatabaseReference, ValueEventListener>()
    }
}
