/*
 * Lists the signed-in user's chat rooms from the Firebase Realtime Database as checkable rows.
 * Depending on the RoomModeType read from the launching intent, it shares an action into the
 * checked rooms, adds the checked users to an existing room, or creates a new room from them.
 * onRetrieveDisplayObjects binds the views, the database references and the mode;
 * onRetrieveBusinessObjects then loads the current user and starts computeRooms, which chains
 * single reads of users/<id>/rooms, rooms/<key> and members/<key>/members to fill wrappers.
 * Tapping a ChatDieserAttribute row broadcasts SELECT_DIESER_EXTRA; the fragment's receiver
 * toggles that row in roomIdsChecked and in the chip bar, and the send button acts on that list.
 * FriendAttribute rows build one-to-one rooms through the companion's createNewRoom.
 */
package com.evnerel.dieselist.fragment

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.signature.StringSignature
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.CustomEvent
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.evnerel.dieselist.AddFriendsActivity
import com.evnerel.dieselist.ChatDetailActivity
import com.evnerel.dieselist.DieselistActivity
import com.evnerel.dieselist.HomeActivity
import com.evnerel.dieselist.LogInActivity
import com.evnerel.dieselist.R
import com.evnerel.dieselist.adapter.SmartSelectorRecyclerAdapter
import com.evnerel.dieselist.adapter.SmartSortRecyclerViewWrapper
import com.evnerel.dieselist.firebase.FirebaseController
import com.evnerel.dieselist.viewmodel.ActionViewModel
import com.evnerel.dieselist.viewmodel.ChatActionMessage
import com.evnerel.dieselist.viewmodel.ChatMessage
import com.evnerel.dieselist.viewmodel.Dieser
import com.evnerel.dieselist.viewmodel.FolderViewModel
import com.evnerel.dieselist.viewmodel.Member
import com.evnerel.dieselist.viewmodel.Room
import com.evnerel.dieselist.viewmodel.RoomType
import com.evnerel.dieselist.wrappers.DieselistWrapper
import com.evnerel.dieselist.ws.DieselistServices
import com.smartnsoft.droid4me.LifeCycle
import com.smartnsoft.droid4me.app.AppPublics
import com.smartnsoft.droid4me.app.Smartable
import com.smartnsoft.droid4me.cache.Values
import com.smartnsoft.droid4me.ext.app.ActivityAnnotations
import com.smartnsoft.droid4me.support.v4.content.LocalBroadcastManager
import com.smartnsoft.recyclerview.SmartRecyclerAttributes
import com.tapadoo.alerter.Alerter
import com.vdurmont.emoji.EmojiParser

import java.io.Serializable
import java.util.Date
import java.util.regex.Pattern

import jp.wasabeef.glide.transformations.CropCircleTransformation

import rx.Subscriber

@ActivityAnnotations.FragmentAnnotation(fragmentTitleIdentifier = R.string.AddRoom_title, homeAsBack = true, layoutIdentifier = R.layout.add_room_fragment)
open class AddRoomFragment : DieselistFragment(), AppPublics.BroadcastListenerProvider, View.OnClickListener {
    /**
     * Returns the chip position in gridContainer for a row. It is the row's position in
     * roomIdsChecked, found by comparing key hash codes, or roomIdsChecked.size when the row is
     * absent. For example, with checked rows [A, B] and B passed in, the loop stops at 1.
     */
    fun getIndexDieserFromChatSelectedContainer(businessObject: ChatDieserBusinessWrapper): Int {
        var index = 0
        while (index < roomIdsChecked.size) {
            if (roomIdsChecked[index].key.hashCode() == businessObject.key.hashCode()) {
                break
            }
            index++
        }
        // In ADD_SHARE_ACTION the fixed chip that onFulfillDisplayObjects adds counts as one slot
        // before the selected chips, so every position shifts by one. In the example above, B
        // gives 2.
        index = if (roomModeType == RoomModeType.ADD_SHARE_ACTION) index + 1 else index
        return index
    }

    /**
     * Removes the first checked row whose key hash matches. Callers must check
     * containDieserInDiesersChecked first: when nothing matches, index ends at roomIdsChecked.size
     * and removeAt throws IndexOutOfBoundsException.
     */
    fun removeDieserFromDiesersChecked(businessWrapper: ChatDieserBusinessWrapper) {
        var index = 0
        val dieserIteratorChecked = roomIdsChecked.iterator()
        while (dieserIteratorChecked.hasNext()) {
            val dieseId = dieserIteratorChecked.next().key.hashCode()
            if (dieseId == businessWrapper.key.hashCode()) {
                break
            }
            index++
        }
        roomIdsChecked.removeAt(index)
    }

    /**
     * Tells whether a row is checked. It matches on the key hash code, as the two lookups above
     * do, so all three agree on which rows count as the same.
     */
    fun containDieserInDiesersChecked(roomTag: ChatDieserBusinessWrapper): Boolean {
        for (wrapper in roomIdsChecked) {
            if (wrapper.key.hashCode() == roomTag.key.hashCode()) {
                return true
            }
        }
        return false
    }

    /**
     * Read from the launching intent under ROOM_MODE_EXTRA. It decides the toolbar title, which
     * room types computeRooms loads, whether the message bar stays visible with nothing checked,
     * and what the send button does. ADD_FRIEND has no send branch.
     */
    public enum class RoomModeType {
        ADD_SHARE_ACTION,
        SHARE_ACTION,
        CREATE_ROOM,
        ADD_FRIEND,
        ADD_DIESER;
    }

    /**
     * Binds one room row: avatar, name, and a check box that starts from the adapter's selection
     * state and is then toggled by hand on each tap.
     */
    class ChatDieserAttribute(view: View) : SmartRecyclerAttributes<ChatDieserBusinessWrapper>(view) {
        private val dieseNickName: TextView
        private val avatar: ImageView
        private val check: CheckBox

        init {
            dieseNickName = view.findViewById(R.id.dieserNickName) as TextView
            avatar = view.findViewById(R.id.avatar) as ImageView
            check = view.findViewById(R.id.check) as CheckBox
        }

        override fun update(activity: Activity, businessObject: ChatDieserBusinessWrapper, isSelected: Boolean) {
            val avatarUrl: String? = businessObject.photoUrl
            val avatarSize = avatar.getResources().getDimensionPixelSize(R.dimen.avatarBigSize)
            val request = Glide.with(activity).load(avatarUrl)
            // status holds the room's member count when the row comes from computeRooms. A value
            // above zero picks the face placeholder; zero or below picks the group one.
            val ph = if (businessObject.status > 0) R.drawable.ic_placeholder_face else R.drawable.ic_placeholder_group
            // The URL is added as the Glide cache signature only when it is non-null, because
            // StringSignature takes a String.
            if (avatarUrl != null)
                request.signature(StringSignature(avatarUrl))
            request
                    .override(avatarSize, avatarSize)
                    .placeholder(ph)
                    .bitmapTransform(CropCircleTransformation(activity))
                    .into(avatar)
            if (businessObject.name != null) {
                if (businessObject.name != null) {
                    if (businessObject.name != null && !businessObject.name!!.isEmpty()) {
                        dieseNickName.setText(businessObject.name)
                        dieseNickName.setVisibility(View.VISIBLE)
                    } else {
                        dieseNickName.setVisibility(View.GONE)
                    }
                } else {
                    dieseNickName.setVisibility(View.GONE)
                }
            } else {
                dieseNickName.setText(businessObject.name)
                dieseNickName.setVisibility(View.VISIBLE)
            }
            check.setChecked(isSelected)
            // The tap toggles the box itself rather than going through the adapter. The
            // checked-change listener is cleared first, then the new state is set, then the row is
            // broadcast to the fragment's receiver, which adds or removes its chip and its entry
            // in roomIdsChecked.
            itemView.setOnClickListener {
                check.setOnCheckedChangeListener(null)
                val checkNew = !check.isChecked()
                check.setChecked(checkNew)
                LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent(SELECT_DIESER_EXTRA)
                        .putExtra("businessObject", businessObject))

                // isSelected is updated after the broadcast. The receiver decides between add and
                // remove from roomIdsChecked, not from this flag.
                businessObject.isSelected = checkNew
            }

        }

    }

    /**
     * Wraps a room row for the sortable adapter. Its sort text also feeds the search filter set up
     * in onFulfillDisplayObjects.
     */
    class ChatDieserWrapper(businessObject: ChatDieserBusinessWrapper) : SmartSortRecyclerViewWrapper<ChatDieserBusinessWrapper>(
            businessObject, DieselistWrapper.WrapperType.ChatDieser.ordinal, R.layout.chat_dieser_item) {


        /**
         * Produces a single entry: the name with emojis stripped and lowercased, or an empty
         * string when the name is null or empty. For example, "Team A" gives "team a". An empty
         * entry is kept only while the search text is empty.
         */
        override fun getSortedText(context: Context): MutableList<String> {
            val result = mutableListOf<String>()
            if (!TextUtils.isEmpty(businessObject.name)) {
                var name: String = businessObject.name ?: ""
                name = EmojiParser.removeAllEmojis(name).lowercase()
                result.add(name)
            } else {
                result.add("")
            }
            return result
        }

        override fun extractNewViewAttributes(activity: Activity?, view: View, businessObject: ChatDieserBusinessWrapper): Any? {
            return ChatDieserAttribute(view)
        }

        /**
         * The adapter id comes from the room key's hash, which is the same value the selection
         * lookups compare.
         */
        override fun getId(businessObject: ChatDieserBusinessWrapper): Long {
            return businessObject.key.hashCode().toLong()
        }
    }

    /**
     * Serializable so it can travel in broadcast intents and dialog arguments. key is the room
     * key; after a friend invite it is replaced by the new room's key. dieserId is the other
     * member of a one-to-one room, or empty for a group. status is the member count from
     * computeRooms, or the value FriendAttribute switches on (-1, 0 or 1). isAdmin is the current
     * user's is_admin flag in that room.
     */
    class ChatDieserBusinessWrapper(var key: String, val dieserId: String, var photoUrl: String?, var name: String?, var photoTimeStamp: String?, var isSelected: Boolean, val status: Long, val isAdmin: Boolean) : Serializable

    /**
     * Binds a friend row whose look and tap depend on status: -1 can be invited once, 0 is a
     * pending request, and 1 is connected. The four references point at the chat/users, rooms,
     * messages and members nodes that createNewRoom writes to.
     */
    class FriendAttribute(view: View) : SmartRecyclerAttributes<ChatDieserBusinessWrapper>(view) {
        private val dieseNickName: TextView
        private val avatar: ImageView
        private val check: CheckBox
        private val labelPending: TextView
        internal val users: DatabaseReference
        internal val rooms: DatabaseReference
        internal val messages: DatabaseReference
        internal val members: DatabaseReference

        init {
            dieseNickName = view.findViewById(R.id.dieserNickName) as TextView
            avatar = view.findViewById(R.id.avatar) as ImageView
            check = view.findViewById(R.id.check) as CheckBox
            labelPending = view.findViewById(R.id.labelPending) as TextView
            users = FirebaseDatabase.getInstance().getReference().root.child("chat").child("users")
            rooms = FirebaseDatabase.getInstance().getReference().root.child("chat").child("rooms")
            messages = FirebaseDatabase.getInstance().getReference().root.child("chat").child("messages")
            members = FirebaseDatabase.getInstance().getReference().root.child("chat").child("members")

        }

        override fun update(activity: Activity, businessObject: ChatDieserBusinessWrapper, isSelected: Boolean) {
            val avatarUrl: String? = businessObject.photoUrl
            val avatarSize = avatar.getResources().getDimensionPixelSize(R.dimen.avatarBigSize)
            val request = Glide.with(activity).load(avatarUrl)
            if (avatarUrl != null)
                request.signature(StringSignature(avatarUrl))
            request
                    .override(avatarSize, avatarSize)
                    .placeholder(R.drawable.ic_placeholder_face)
                    .bitmapTransform(CropCircleTransformation(activity))
                    .into(avatar)
            if (businessObject.name != null) {
                if (businessObject.name != null) {
                    if (businessObject.name != null && !businessObject.name!!.isEmpty()) {
                        dieseNickName.setText(businessObject.name)
                        dieseNickName.setVisibility(View.VISIBLE)
                    } else {
                        dieseNickName.setVisibility(View.GONE)
                    }
                } else {
                    dieseNickName.setVisibility(View.GONE)
                }
            } else {
                dieseNickName.setText(businessObject.name)
                dieseNickName.setVisibility(View.VISIBLE)
            }

            check.setChecked(businessObject.isSelected)
            itemView.setClickable(!businessObject.isSelected)
            itemView.setClickable(false)
            // For status values other than -1, 0 and 1, no branch runs, so the row keeps the
            // non-clickable state set just above.
            when (businessObject.status.toInt()) {
                -1 -> {
                    // Status -1 is an invitable friend. The isSelected guard lets the invite run
                    // at most once per row object, and afterwards the row is also made
                    // non-clickable.
                    itemView.setClickable(true)
                    check.setVisibility(View.VISIBLE)
                    labelPending.setVisibility(View.GONE)
                    itemView.setOnClickListener {
                        if (!businessObject.isSelected) {
                            check.setOnCheckedChangeListener(null)
                            val checkNew = !businessObject.isSelected
                            check.setChecked(checkNew)
                            // A fresh one-element list is passed because createNewRoom appends the
                            // current user, under the nickname the hosting fragment loaded, to the
                            // list it receives. The result is a two-member ONE_TO_ONE room.
                            val list = mutableListOf<ChatDieserBusinessWrapper>()
                            list.add(businessObject)
                            // The nickname comes from the first AddRoomFragment in the hosting
                            // activity, and first() throws if there is none. isAnInvitation is
                            // false and the room has two members, so createNewRoom writes its
                            // status as 0.
                            val roomkey = createNewRoom(rooms, users, messages, members, LogInActivity.getCurrentDieserId(PreferenceManager.getDefaultSharedPreferences(activity)
                                    ), list, (activity as AppCompatActivity).supportFragmentManager.fragments.filterIsInstance<AddRoomFragment>().first().currentDieser?.nickName, Date().time, false)
                            businessObject.key = roomkey
                            Answers.getInstance().logCustom(CustomEvent("Invite_friend"))

                            Alerter.create(activity)
                                    .setBackgroundColorRes(R.color.light_grey_button)
                                    .setIcon(R.drawable.ic_party)
                                    .setIconColorFilter(0)
                                    .setText(activity.getString(R.string.AddRoom_add_friend, businessObject.name)).setTextAppearance(R.style.AlertTextAppearance_Message).show()
                            // Marking the row selected after the room is created is what stops a
                            // second tap from creating another room.
                            businessObject.isSelected = checkNew
                            itemView.setClickable(false)
                        }

                    }
                }
                // Status 0 is a pending request. With isAdmin, the label shows the
                // wishes-to-add-you text and the tap opens MODE_AUTHORISATION. Without it, the
                // label reads waiting-for-response and the tap opens MODE_CONFIRM_AUTHORISATION.
                0 -> {
                    if (businessObject.isAdmin) {
                        check.setChecked(true)
                        check.setVisibility(View.GONE)
                        labelPending.setVisibility(View.VISIBLE)
                        labelPending.setText(activity.getString(R.string.Addfriends_wish_add_you, ""))
                        itemView.setOnClickListener {
                            // Each tap first broadcasts notification_popup_needed locally. It then
                            // shows SendMessageDialog with the room key, the row object and its
                            // status under key_1, key_object and key_status.
                            val intent: Intent? = Intent("notification_popup_needed")
                            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent)
                            val message = SendMessageDialog()
                            val args = Bundle()
                            args.putString("key_1", businessObject.key)
                            args.putSerializable("key_object", businessObject)
                            args.putLong("key_status", businessObject.status)
                            message.setMode(SendMessageDialog.MODE_AUTHORISATION)
                            message.arguments = args
                            message.show((activity as AppCompatActivity).supportFragmentManager, "dialog_send_text")
                        }
                        itemView.setClickable(true)
                    } else {
                        labelPending.setText(R.string.Addfriends_waiting_response)
                        check.setVisibility(View.GONE)
                        labelPending.setVisibility(View.VISIBLE)
                        itemView.setOnClickListener {
                            val intent: Intent? = Intent("notification_popup_needed")
                            LocalBroadcastManager.getInstance(activity).sendBroadcast(intent)
                            val message = SendMessageDialog()
                            val args = Bundle()
                            args.putString("key_1", businessObject.key)
                            args.putSerializable("key_object", businessObject)
                            args.putLong("key_status", businessObject.status)
                            message.setMode(SendMessageDialog.MODE_CONFIRM_AUTHORISATION)
                            message.arguments = args
                            message.show((activity as AppCompatActivity).supportFragmentManager, "dialog_send_text")
                        }
                        itemView.setClickable(true)
                    }
                }
                // Status 1 is connected. The dialog gets the same arguments as for status 0, in
                // MODE_CONNECTED.
                1 -> {
                    labelPending.setText(R.string.Addfriends_connected)
                    check.setVisibility(View.GONE)
                    labelPending.setVisibility(View.VISIBLE)
                    itemView.setOnClickListener {
                        val intent: Intent? = Intent("notification_popup_needed")
                        LocalBroadcastManager.getInstance(activity).sendBroadcast(intent)
                        val message = SendMessageDialog()
                        val args = Bundle()
                        args.putString("key_1", businessObject.key)
                        args.putSerializable("key_object", businessObject)
                        args.putLong("key_status", businessObject.status)
                        message.setMode(SendMessageDialog.MODE_CONNECTED)
                        message.arguments = args
                        message.show((activity as AppCompatActivity).supportFragmentManager, "dialog_send_text")
                    }
                    itemView.setClickable(true)
                }

            }
        }

    }

    /**
     * Uses the same sort text and id rules as ChatDieserWrapper; a null name also yields an empty
     * entry. Its rows bind through FriendAttribute under the FriendDieser view type.
     */
    class FriendWrapper(businessObject: ChatDieserBusinessWrapper) : SmartSortRecyclerViewWrapper<ChatDieserBusinessWrapper>(
            businessObject, DieselistWrapper.WrapperType.FriendDieser.ordinal, R.layout.chat_dieser_item) {


        override fun getSortedText(context: Context): MutableList<String> {
            val result = mutableListOf<String>()
            var name: String = businessObject.name ?: ""
            name = EmojiParser.removeAllEmojis(name).lowercase()
            result.add(name)
            return result
        }

        override fun extractNewViewAttributes(activity: Activity?, view: View, businessObject: ChatDieserBusinessWrapper): Any? {
            return FriendAttribute(view)
        }

        override fun getId(businessObject: ChatDieserBusinessWrapper): Long {
            return businessObject.key.hashCode().toLong()
        }
    }

    /**
     * Header row that shows a title string.
     */
    class SectionAttributes(view: View) : SmartRecyclerAttributes<String>(view) {
        private val title: TextView

        init {
            title = view.findViewById(R.id.title) as TextView
        }

        override fun update(activity: Activity, businessObject: String, isSelected: Boolean) {
            title.setText(businessObject)
        }
    }

    /**
     * Header rows share the list with room rows. Their lowercase title is their sort text, so the
     * search filter keeps a header only when its title contains the typed text.
     */
    class SectionWrapper(businessObject: String) : SmartSortRecyclerViewWrapper<String>(
            businessObject, DieselistWrapper.WrapperType.SectionSend.ordinal,
            R.layout.send_section_item) {
        override fun extractNewViewAttributes(activity: Activity?, view: View, businessObject: String): Any? {
            return SectionAttributes(view)
        }

        override fun getSortedText(context: Context): List<String> {
            val result = mutableListOf<String>()
            var name: String = businessObject.lowercase()
            result.add(name)
            return result
        }

    }

    internal var progressSearchBar: ProgressBar? = null
    internal var searchClear: ImageView? = null
    internal var messageView: ViewGroup? = null
    internal var scrollview: HorizontalScrollView? = null
    internal var gridContainer: LinearLayout? = null
    private var message: EditText? = null
    private var send: ImageView? = null
    internal var recyclerView: RecyclerView? = null
    /**
     * Shows either the whole wrappers list or the subset that the search watcher filters out of
     * it.
     */
    internal var smartRecyclerAdapter: SmartSelectorRecyclerAdapter? = null
    /**
     * Read from preferences. Its string form is compared against member keys in computeRooms and
     * used as the author id of shared actions and new rooms.
     */
    internal var currentDieserId: Long? = null
    internal var search: TextView? = null
    private var inputMethodManager: InputMethodManager? = null
    private var diesers: List<Dieser>? = null
    /**
     * Loaded in onRetrieveBusinessObjects. Its nickname goes into a new room's name, both here and
     * from FriendAttribute.
     */
    internal var currentDieser: Dieser? = null
    internal var users: DatabaseReference? = null
    /**
     * Key of the room being extended in ADD_DIESER mode, taken from the intent's roomKey extra.
     */
    internal var roomKey: String? = null
    private var progressBar: ProgressBar? = null
    private var shareToDieselistContainer: View? = null
    internal var searchLayout: View? = null
    /**
     * Overwritten from the intent in onRetrieveDisplayObjects.
     */
    internal var roomModeType: RoomModeType = RoomModeType.ADD_SHARE_ACTION
    internal var emptyView: View? = null
    private var emptyViewLabel: TextView? = null
    private var addFriends: View? = null
    private var groupName: String? = null
    private var user: DatabaseReference? = null
    internal var userDataSnapShot: DataSnapshot? = null
    private var actionViewModel: ActionViewModel? = null
    private var folderViewModel: FolderViewModel? = null
    /**
     * Every row computeRooms has loaded. The search filter always starts from this full list, so
     * deleting typed characters widens the result again.
     */
    val wrappers = ArrayList<SmartSortRecyclerViewWrapper<*>>()
    /**
     * Rows the user has ticked, in the order chosen. The chips in gridContainer follow the same
     * order, offset by one in ADD_SHARE_ACTION, and sendMessage, CREATE_ROOM and ADD_DIESER all
     * act on this list.
     */
    val roomIdsChecked = ArrayList<ChatDieserBusinessWrapper>()


    /**
     * Subscribes the fragment to the SELECT_DIESER_EXTRA broadcasts that ChatDieserAttribute rows
     * send when tapped.
     */
    override fun getBroadcastListener(): AppPublics.BroadcastListener {
        return object : AppPublics.BroadcastListener {
            override fun getIntentFilter(): IntentFilter {
                return IntentFilter(SELECT_DIESER_EXTRA)
            }

            override fun onReceive(intent: Intent) {
                // A broadcast without the row extra is ignored.
                val businessObject = intent.getSerializableExtra("businessObject") as ChatDieserBusinessWrapper? ?: return
                // Keeps the selected names bar in sync with the checked rooms
                if (containDieserInDiesersChecked(businessObject)) {
                    // The chip position is computed before the row leaves roomIdsChecked, because
                    // the lookup searches that list; swapping these two lines would shift the
                    // index.
                    gridContainer?.removeViewAt(getIndexDieserFromChatSelectedContainer(businessObject))
                    removeDieserFromDiesersChecked(businessObject)
                } else {
                    // The row is added first, so the position lookup finds it at the end of the
                    // list and its chip is inserted last.
                    roomIdsChecked.add(businessObject)
                    val chatDieserSelectedView = LayoutInflater.from(getContext()).inflate(R.layout.chat_dieser_name_selected, null)
                    val nickname = chatDieserSelectedView.findViewById(R.id.nickname) as TextView
                    nickname.setText(businessObject.name)
                    gridContainer?.addView(chatDieserSelectedView, getIndexDieserFromChatSelectedContainer(businessObject))
                }
                // Outside ADD_SHARE_ACTION, the message bar slides
                // CREATE_ROOM_TRANSLATION_DISTANCE pixels down when nothing is checked and back to
                // 0 once something is. In ADD_SHARE_ACTION it stays where onFulfillDisplayObjects
                // placed it.
                if (roomModeType != RoomModeType.ADD_SHARE_ACTION) {
                    val translation = if (roomIdsChecked.isEmpty()) CREATE_ROOM_TRANSLATION_DISTANCE.toFloat() else 0f
                    messageView?.animate()?.translationY(translation)?.start()
                }
            }
        }
    }

    /**
     * Binds the views and database references, and reads the mode, room key, shared action and
     * folder from the activity's intent. computeRooms later reads user, rooms and members set
     * here; while they are null, its safe calls start no query.
     */
    public override fun onRetrieveDisplayObjects(view: View) {
        recyclerView = view.findViewById(R.id.recyclerView) as RecyclerView?
        val reference = FirebaseDatabase.getInstance().getReference()
        messages = reference.root.child("chat").child("messages")
        rooms = FirebaseDatabase.getInstance().getReference().root.child("chat").child("rooms")
        members = FirebaseDatabase.getInstance().getReference().root.child("chat").child("members")
        currentDieserId = LogInActivity.getCurrentDieserId(preferences)

        users = FirebaseDatabase.getInstance().getReference().root.child("chat").child("users")
        gridContainer = view.findViewById(R.id.gridContainer) as LinearLayout?
        scrollview = view.findViewById(R.id.scrollview) as HorizontalScrollView?
        messageView = view.findViewById(R.id.sendContainer) as ViewGroup?
        message = view.findViewById(R.id.slyce_messaging_edit_text_entry_field) as EditText?
        send = view.findViewById(R.id.slyce_messaging_image_view_send) as ImageView?
        searchClear = view.findViewById(R.id.searchClear) as ImageView?
        progressSearchBar = view.findViewById(R.id.progressBar) as ProgressBar?
        searchLayout = view.findViewById(R.id.search_layout)
        emptyView = view.findViewById(R.id.empty_view)
        emptyView?.setVisibility(View.GONE)
        emptyViewLabel = view.findViewById(R.id.add_friends_label) as TextView?
        emptyViewLabel?.setText(R.string.AddRoom_empty_group)
        addFriends = view.findViewById(R.id.add_friends)
        searchClear?.setOnClickListener(this)
        send?.setOnClickListener(this)
        addFriends?.setOnClickListener(this)
        search = view.findViewById(R.id.search) as TextView?
        recyclerView?.setHasFixedSize(false)
        roomKey = getActivity()?.getIntent()?.getStringExtra("roomKey")
        toolbar = (getActivity() as DieselistActivity).getToolbar()
        progressBar = toolbar?.findViewById(R.id.toolbar_progress_bar) as ProgressBar?
        shareToDieselistContainer = view.findViewById(R.id.shareToDieselistContainer)

        search?.setHint(resources.getString(R.string.search))

        val llm = LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false)
        recyclerView?.setLayoutManager(llm)
        recyclerView?.setItemAnimator(DefaultItemAnimator())
        smartRecyclerAdapter = SmartSelectorRecyclerAdapter(getActivity(), inflater, true)
        recyclerView?.setAdapter(smartRecyclerAdapter)
        // The cast is to a non-null type, so the intent must carry ROOM_MODE_EXTRA or this line
        // throws.
        roomModeType = getActivity()?.getIntent()?.getSerializableExtra(ROOM_MODE_EXTRA) as RoomModeType
        actionViewModel = getActivity()?.getIntent()?.getSerializableExtra("actionExtra") as ActionViewModel?
        folderViewModel = getActivity()?.getIntent()?.getSerializableExtra("folderExtra") as FolderViewModel?
        if (roomKey != null) {
            toolbar?.setTitle(R.string.DieseGroup_AddDieser)
        }
        // Only ADD_SHARE_ACTION shows the share-to-own-list container. The two share modes also
        // switch the empty-view text to the no-friends message; the other modes keep the
        // empty-group text set above.
        when (roomModeType) {
            RoomModeType.ADD_DIESER -> {
                toolbar?.setTitle(R.string.DieseGroup_AddDieser)

                shareToDieselistContainer?.setVisibility(View.GONE)

            }
            RoomModeType.SHARE_ACTION -> {
                toolbar?.setTitle(R.string.AddRoom_title)
                emptyViewLabel?.setText(R.string.AddRoom_empty_friends)
                shareToDieselistContainer?.setVisibility(View.GONE)
            }
            RoomModeType.ADD_SHARE_ACTION -> {
                toolbar?.setTitle(R.string.AddRoom_title)
                emptyViewLabel?.setText(R.string.AddRoom_empty_friends)
                shareToDieselistContainer?.setVisibility(View.VISIBLE)

            }
            RoomModeType.CREATE_ROOM -> {
                toolbar?.setTitle(R.string.Dialog_button_addGroup)
                shareToDieselistContainer?.setVisibility(View.GONE)

            }
            RoomModeType.ADD_FRIEND -> {
                toolbar?.setTitle(R.string.Menu_AddFriends)
                shareToDieselistContainer?.setVisibility(View.GONE)

            }
        }

        // The current user's node under chat/users; computeRooms reads its rooms child.
        user = FirebaseDatabase.getInstance().getReference().root.child("chat").child("users").child(LogInActivity.getCurrentDieserId(preferences).toLong().toString())
        // Tapping the container only shows a confirmation toast.
        shareToDieselistContainer?.setOnClickListener {
            Toast.makeText(getContext(), R.string.AddRoom_diese_confirm_add_dieselist, Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * Data stage. It fetches the current user through DieselistServices and turns a cache failure
     * into BusinessObjectUnavailableException. It then starts the room queries, which complete
     * asynchronously after this method returns.
     */
    @Throws(LifeCycle.BusinessObjectUnavailableException::class)
    override fun onRetrieveBusinessObjects() {
        super.onRetrieveBusinessObjects()
        try {
            currentDieser = DieselistServices.getInstance().getDieser(true, LogInActivity.getCurrentDieserId(preferences).toLong().toString())

        } catch (exception: Values.CacheException) {
            throw LifeCycle.BusinessObjectUnavailableException(exception)
        }
        // wrappers is emptied before the queries start, so a reload does not duplicate rows.
        wrappers.clear()
        // Groups are loaded only in the two share modes. One-to-one rooms are loaded in every mode
        // except ADD_FRIEND, so ADD_FRIEND starts with no rows. Each call keeps its own callback
        // counter.
        if (roomModeType == RoomModeType.ADD_SHARE_ACTION || roomModeType == RoomModeType.SHARE_ACTION) {
            computeRooms(RoomType.GROUP)
        }
        if (roomModeType != RoomModeType.ADD_FRIEND)
            computeRooms(RoomType.ONE_TO_ONE)
    }

    /**
     * Runs after the data stage, so notifyView shows whatever wrappers holds at this point, while
     * the room reads may still be running. It also hides the toolbar progress bar.
     */
    public override fun onFulfillDisplayObjects() {
        notifyView()
        groupName = getActivity()?.getIntent()?.getStringExtra(GROUP_NAME_EXTRA)
        if (roomModeType == RoomModeType.ADD_FRIEND) {
            // In ADD_FRIEND, the search field is focused and the keyboard shown after the
            // platform's medium animation delay.
            search?.postDelayed(Runnable {
                search?.requestFocus()
                inputMethodManager = getActivity()?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
                inputMethodManager?.showSoftInput(search, InputMethodManager.SHOW_IMPLICIT)

            }, resources.getInteger(android.R.integer.config_mediumAnimTime).toLong())
        }
        // The message bar starts pushed down out of view and comes back once a row is checked.
        messageView?.animate()?.translationY(CREATE_ROOM_TRANSLATION_DISTANCE.toFloat())?.start()

        search?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(editable: Editable?) {
                // For example, typing "Te" gives the filter "te", which keeps a row whose sort
                // text is "team a". An empty filter keeps every row, because any string contains
                // the empty string.
                val filter = editable?.toString()?.lowercase() ?: ""
                searchClear?.setVisibility(if (filter.isEmpty()) View.INVISIBLE else View.VISIBLE)
                // With no context, for instance after the fragment is detached, the list is left
                // unfiltered.
                val currentContext = getContext() ?: return
                // Only keeps the rows whose sorted text contains the typed text
                smartRecyclerAdapter?.setWrappers(wrappers.filter { wrapper -> wrapper.getSortedText(currentContext).any { it.contains(filter) } })
                smartRecyclerAdapter?.notifyDataSetChanged()
            }
        })
        // ADD_SHARE_ACTION adds a fixed chip for the user's own list, with its close icon hidden.
        // It pads the bottom of the list and shows the message bar at once, without waiting for a
        // selection.
        if (roomModeType == RoomModeType.ADD_SHARE_ACTION) {
            val chatDieserSelectedView = LayoutInflater.from(getContext()).inflate(R.layout.chat_dieser_name_selected, null)
            var nickname = chatDieserSelectedView.findViewById(R.id.nickname) as TextView
            var close = chatDieserSelectedView.findViewById(R.id.close) as ImageView
            close.setVisibility(View.GONE)

            val linearParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            linearParams.rightMargin = resources.getDimensionPixelSize(R.dimen.dimen5dip)
            linearParams.leftMargin = resources.getDimensionPixelSize(R.dimen.dimen5dip)
            linearParams.gravity = Gravity.CENTER_VERTICAL

            nickname.setText(getString(R.string.AddRoom_my_dieselist))
            gridContainer?.addView(chatDieserSelectedView, gridContainer?.getChildCount() ?: 0, linearParams)
            val padding = resources.getDimensionPixelSize(R.dimen.dimen50dip)
            recyclerView?.setPadding(0, 0, 0, padding)
            // This animation is started after the hiding one above, so in this mode the bar ends
            // fully opaque at translation 0.
            messageView?.animate()?.alpha(1f)?.translationY(0f)?.setDuration(resources.getInteger(R.integer.anim_duration_medium).toLong())?.start()
        }
    }

    /**
     * Handles the send button by mode, the search clear icon, and the add-friends link.
     */
    override fun onClick(v: View) {
        if (send == v) {
            val timestamp = Date().time
            when (roomModeType) {
                // ADD_DIESER reads the room's members once. For each checked user not yet in the
                // room, it then writes a member entry, a room timestamp and an enter_group
                // message.
                RoomModeType.ADD_DIESER -> {
                    val childUpdates = HashMap<String, Any?>()

                    FirebaseDatabase.getInstance().reference.root.child("chat").child("members").child(roomKey ?: "").child("members").addListenerForSingleValueEvent(object : ValueEventListener {
                        override fun onDataChange(dataSnapshot: DataSnapshot) {
                            val iterable = dataSnapshot.children
                            val usersIdsCheckedList = mutableListOf<String>()
                            for (dieser in roomIdsChecked) {
                                usersIdsCheckedList.add(dieser.dieserId)
                            }
                            // Drops every checked user already listed as a member of the room. The
                            // members are walked once, as a snapshot's children can only be.
                            for (dieserFromRoom in iterable) {
                                for (dieserChecked in roomIdsChecked) {
                                    if (dieserChecked.dieserId == dieserFromRoom.key) {
                                        usersIdsCheckedList.remove(dieserChecked.dieserId)
                                    }
                                }
                            }
                            for (user in usersIdsCheckedList) {
                                if (users?.child(user)?.child("rooms") == null)
                                    users?.child(user)?.setValue("rooms")
                                val member = Member(false, timestamp, 1, false)
                                val memberValues = member.toMap()
                                // Member entries are collected in childUpdates and written
                                // together by the single multi-path update below. The user
                                // timestamps and messages are separate writes.
                                childUpdates["/chat/members/" + roomKey + "/members/" + user] = memberValues
                                // The timestamp is stored negated, so that
                                // orderByChild("timestamp") in computeRooms lists the most recent
                                // rooms first.
                                users?.child(user)?.child("rooms")?.child(roomKey ?: "")?.child("timestamp")?.setValue(-timestamp)
                                val chatmessage = ChatMessage("", user.toLong(), timestamp, "enter_group")
                                messages?.child(roomKey ?: "")?.push()?.updateChildren(chatmessage.toMap())
                            }
                            FirebaseDatabase.getInstance().reference.root.updateChildren(childUpdates)

                        }

                        override fun onCancelled(databaseError: DatabaseError) {
                        }
                    })


                    // The activity finishes right after the read is requested. The writes in
                    // onDataChange run whenever that read returns.
                    val act = getActivity()
                    if (act != null && !act.isDestroyed) {
                        getActivity()?.finish()
                    }
                }
                RoomModeType.SHARE_ACTION -> {
                    val actionKey: String = actionViewModel?.key ?: ""
                    val folderKey: String = folderViewModel?.key ?: ""
                    // SHARE_ACTION shares an existing action. The keys come from the intent's view
                    // models, empty when absent, and goHomeScreen is false. The dragger view then
                    // closes the activity.
                    sendMessage(actionKey, folderKey, false)
                    (getActivity() as DieselistActivity).draggerView.closeActivity()
                }
                // ADD_SHARE_ACTION first saves the action and its folder through
                // FirebaseController.addAction. The share itself happens only in onNext, with the
                // keys that call emits.
                RoomModeType.ADD_SHARE_ACTION -> {
                    subscriptions?.add(FirebaseController.addAction(LogInActivity.getCurrentDieserId(preferences), actionViewModel, folderViewModel)
                            .subscribe(object : Subscriber<Pair<String, String>>() {
                                override fun onCompleted() {

                                }

                                // Errors and completion are not acted on, so a failed save shares
                                // nothing and leaves the screen open.
                                override fun onError(e: Throwable?) {


                                }

                                override fun onNext(pairKeys: Pair<String, String>?) {
                                    if (pairKeys?.first != null && pairKeys?.second != null) {
                                        // The Folder event is logged only when the intent brought
                                        // no existing folder key.
                                        if (folderViewModel?.key == null)
                                            Answers.getInstance().logCustom(CustomEvent("Folder"))
                                        Answers.getInstance().logCustom(CustomEvent(
                                                "Action").putCustomAttribute("Type", actionViewModel?.action))
                                        // goHomeScreen is true, so sendMessage goes on to
                                        // HomeActivity while the activity is still alive, instead
                                        // of just finishing.
                                        sendMessage(pairKeys.first, pairKeys.second, true)

                                    }
                                }
                            }))
                }
                RoomModeType.CREATE_ROOM -> {

                    // At least two checked rows are required. createNewRoom appends the current
                    // user, which gives three or more members and so a GROUP room. That extra
                    // entry stays in roomIdsChecked afterwards.
                    if (roomIdsChecked.size >= 2) {
                        val newRoomKey = createNewRoom(rooms, users, messages, members, currentDieserId, roomIdsChecked, currentDieser?.nickName, timestamp, false)
                        // The new room opens in ChatDetailActivity and this screen finishes.
                        startActivity(Intent(getContext(), ChatDetailActivity::class.java).putExtra("roomKey", newRoomKey))
                        Answers.getInstance().logCustom(CustomEvent("Create_group"))
                        getActivity()?.finish()
                    } else {
                        Toast.makeText(getContext(), R.string.AddRoom_pick_two_friends_create_group, Toast.LENGTH_LONG).show()
                    }
                }
                else -> {
                }
            }

        } else if (searchClear == v) {
            searchClear?.setVisibility(View.INVISIBLE)
            // Clearing the text fires the watcher, which restores every row. In ADD_FRIEND, the
            // lines below then empty wrappers too, leaving a blank list.
            search?.setText("")
            if (roomModeType == RoomModeType.ADD_FRIEND) {
                wrappers.clear()
                smartRecyclerAdapter?.setWrappers(wrappers)
                smartRecyclerAdapter?.notifyDataSetChanged()
            }
        } else if (addFriends == v) {
            val intent: Intent? = Intent(getActivity(), AddFriendsActivity::class.java)
            startActivity(intent)
            // In the two share modes the screen stays open underneath AddFriendsActivity; every
            // other mode finishes it.
            if (roomModeType != RoomModeType.ADD_SHARE_ACTION && roomModeType != RoomModeType.SHARE_ACTION) {
                getActivity()?.finish()

            }
        }
    }

    /**
     * Pushes the current wrappers to the adapter and hides the toolbar progress bar. It does not
     * touch the empty view; only notifyDataSetChanged switches that.
     */
    private fun notifyView() {
        smartRecyclerAdapter?.setWrappers(wrappers)
        smartRecyclerAdapter?.notifyDataSetChanged()
        progressBar?.setVisibility(View.GONE)
    }


    /**
     * Loads the current user's rooms of one RoomType into wrappers, with three nested single reads
     * per room. Every path for a room (success, type mismatch, member read cancelled, room read
     * cancelled) ends in one notifyDataSetChanged call followed by index[0]++. The last room to
     * finish therefore sees childrenCount - 1 and refreshes the list; with three rooms, the calls
     * see 0, 1 and 2. Rows are appended in the order their member reads return.
     */
    private fun computeRooms(roomType: RoomType) {
        val roomWrappers = ArrayList<ChatDieserBusinessWrapper>()
        val userRooms = user?.child("rooms")

        // keepSynced(true) keeps the local copy of this node up to date for later reads.
        userRooms?.keepSynced(true)
        val userRoomsQuery = userRooms?.orderByChild("timestamp")
        userRoomsQuery?.addListenerForSingleValueEvent(object : ValueEventListener {

            override fun onDataChange(dataSnapshot: DataSnapshot) {
                // Counts the rooms already handled, the last one refreshes the list
                val index = intArrayOf(0)
                val childrenCount: Long = dataSnapshot.childrenCount

                // With no rooms, or when this first read is cancelled, one call with index 0 and
                // count 1 still triggers the refresh. That shows the empty view if wrappers holds
                // nothing.
                if (childrenCount > 0)
                    for (roomKeySnap in dataSnapshot.children) {
                        val userRoomKey: String = roomKeySnap.key
                        rooms?.child(userRoomKey)?.addListenerForSingleValueEvent(object : ValueEventListener {
                            override fun onDataChange(roomSnapshot: DataSnapshot) {
                                val room = roomSnapshot.getValue(Room::class.java)

                                // room is null when the node is missing. Its type then does not
                                // match, and the room is only counted.
                                if (room?.type == roomType.name) {
                                    members?.child(userRoomKey)?.child("members")?.addListenerForSingleValueEvent(object : ValueEventListener {
                                        override fun onDataChange(membersSnapShot: DataSnapshot) {
                                            var currentDieserPresent = false
                                            var isAdmin = false
                                            // In a one-to-one room, the friend: the member who is not the current user
                                            var otherMemberId = ""
                                            val membersSize = membersSnapShot.childrenCount
                                            // The loop records whether the current user is present
                                            // and has is_admin set to true, and keeps the last
                                            // member key that differs from the current user. For a
                                            // group that key is not used.
                                            for (memberSnapshot in membersSnapShot.children) {
                                                if (memberSnapshot.key != currentDieserId.toString()) {
                                                    otherMemberId = memberSnapshot.key
                                                }
                                                if (memberSnapshot.key == currentDieserId.toString()) {
                                                    currentDieserPresent = true
                                                    if (memberSnapshot.child("is_admin").value == true) {
                                                        isAdmin = true
                                                    }
                                                }
                                            }
                                            // Rooms whose members do not include the current user
                                            // are skipped, but still counted.
                                            if (currentDieserPresent) {
                                                // The member count goes into status; dieserId is the
                                                // friend of a one-to-one room, "" for a group.
                                                val businessObject = ChatDieserBusinessWrapper(userRoomKey, if (roomType == RoomType.ONE_TO_ONE) otherMemberId else "", room?.avatar, room?.name, room?.timestamp.toString(), false, membersSize, isAdmin)
                                                roomWrappers.add(businessObject)
                                                wrappers.add(ChatDieserWrapper(businessObject))
                                                // A friend's row is labelled with the friend's nickname
                                                // rather than the room's name, which holds both users.
                                                if (roomType == RoomType.ONE_TO_ONE)
                                                    users?.child(otherMemberId)?.child("nickname")?.addListenerForSingleValueEvent(object : ValueEventListener {
                                                        override fun onDataChange(nicknameSnapshot: DataSnapshot) {
                                                            // This read can return after the final refresh, so
                                                            // it redraws the adapter itself. A missing nickname
                                                            // sets the name to null.
                                                            businessObject.name = nicknameSnapshot.value as String?
                                                            smartRecyclerAdapter?.notifyDataSetChanged()
                                                        }

                                                        override fun onCancelled(databaseError: DatabaseError) {
                                                        }
                                                    })
                                            }
                                            // The refresh check uses index before it is
                                            // incremented, so the k-th room to finish sees k - 1.
                                            notifyDataSetChanged(index, childrenCount)
                                            index[0]++
                                        }

                                        override fun onCancelled(databaseError: DatabaseError) {
                                            notifyDataSetChanged(index, childrenCount)
                                            index[0]++
                                        }

                                    })
                                } else {
                                    notifyDataSetChanged(index, childrenCount)
                                    index[0]++
                                }
                            }

                            override fun onCancelled(databaseError: DatabaseError) {
                                notifyDataSetChanged(index, childrenCount)
                                index[0]++
                            }
                        })

                    }
                else notifyDataSetChanged(intArrayOf(0), 1)
            }

            override fun onCancelled(databaseError: DatabaseError) {
                notifyDataSetChanged(intArrayOf(0), 1)

            }
        })


    }
    /**
     * Set in onRetrieveDisplayObjects to the chat/rooms, chat/members and chat/messages nodes.
     */
    private var rooms: DatabaseReference? = null
    internal var members: DatabaseReference? = null
    private var messages: DatabaseReference? = null


    /**
     * Shows the rows only on the last callback (index equals childrenCount - 1), or the empty
     * view instead of the list when there are none.
     */
    fun notifyDataSetChanged(index: IntArray, childrenCount: Long) {
        // Each computeRooms query passes its own counter, so each query's last callback refreshes
        // the list with whatever both queries have added so far.
        if (index[0].toLong() == childrenCount - 1) {
            if (wrappers.isNotEmpty()) {
                smartRecyclerAdapter?.setWrappers(wrappers)
                smartRecyclerAdapter?.notifyDataSetChanged()
                emptyView?.setVisibility(View.GONE)
                searchLayout?.setVisibility(View.VISIBLE)
                recyclerView?.setVisibility(View.VISIBLE)
                recyclerView?.bringToFront()
            } else {
                searchLayout?.setVisibility(View.GONE)
                recyclerView?.setVisibility(View.GONE)
                emptyView?.setVisibility(View.VISIBLE)
            }


        }

    }


    /**
     * Posts the shared action as a message into every checked room and updates each room's
     * last-message fields. Once the current user's timestamp has been set for every checked room,
     * it leaves the screen, either to HomeActivity or by finishing.
     */
    private fun sendMessage(actionKey: String, folderKey: String, goHomeScreen: Boolean) {
        val timestamp = Date().time
        val sentRooms = mutableListOf<ChatDieserBusinessWrapper>()

        for (checkedRoom in roomIdsChecked) {
            // Every room gets a message with the same timestamp, the author currentDieserId (0
            // when unknown), the action, and the action and folder keys.
            val memberAction = ChatActionMessage("", currentDieserId ?: 0L, timestamp, actionViewModel?.action, actionKey, folderKey)
            // push() creates the message key on the client, so message_id below is known before
            // the write completes.
            val messageRef = messages?.child(checkedRoom.key)?.push()
            messageRef?.updateChildren(memberAction.toMap())
            // The room node receives the message text, author, mime type, timestamp and message
            // key as its last-message fields.
            val last_message = HashMap<String, Any?>()
            last_message.put("last_message", memberAction.message)
            last_message.put("last_user", memberAction.user)

            last_message.put("mime_type", memberAction.mimeType)
            last_message.put("timestamp", memberAction.timestamp)
            last_message.put("message_id", messageRef?.key ?: "")
            rooms?.child(checkedRoom.key)?.updateChildren(last_message)
            // Only a successful read adds to sentRooms. A cancelled read is never counted, and the
            // screen is then not left from this callback.
            rooms?.child(checkedRoom.key)?.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    // Negated like every room timestamp, so these rooms move to the top of the
                    // current user's ordered room list.
                    users?.child(currentDieserId.toString())?.child("rooms")?.child(checkedRoom.key)?.child("timestamp")?.setValue(-timestamp)
                    sentRooms.add(checkedRoom)
                    // Leaves once every checked room has been updated
                    if (sentRooms.size == roomIdsChecked.size) {
                        val act = getActivity()
                        if (act != null && !act.isDestroyed && goHomeScreen) {
                            startCheckedHomeActivity()
                        } else {
                            getActivity()?.finish()
                        }
                    }
                }

                override fun onCancelled(databaseError: DatabaseError) {

                }
            })
        }
        // With nothing checked, no callback will run, so the screen is left at once. In
        // ADD_SHARE_ACTION it still reaches HomeActivity, since addAction has already run.
        if (roomIdsChecked.size == 0) {
            val act = getActivity()
            if (act != null && !act.isDestroyed && goHomeScreen) {
                startCheckedHomeActivity()
            } else {
                getActivity()?.finish()
            }
        } else Answers.getInstance().logCustom(CustomEvent("action_shared").putCustomAttribute("Type", actionViewModel?.action))
    }

    /**
     * Returns to HomeActivity, reusing an existing instance through CLEAR_TOP and
     * REORDER_TO_FRONT, and passes the shared action along.
     */
    fun startCheckedHomeActivity() {
        val intent: Intent? = Intent(getActivity(), HomeActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        // The chat page is chosen only when at least one room received the action.
        if (roomIdsChecked.size > 0) {
            intent?.putExtra(HomeActivity.FRAGMENT_INDEX_TO_SLIDE_EXTRA, HomeActivity.CHAT_FRAGMENT_INDEX)
        }
        intent?.putExtra("actionExtra", actionViewModel)
        // onBackPressed closes this screen before the home activity is started.
        getActivity()?.onBackPressed()
        startActivity(intent)
    }


    companion object {

        /**
         * Number of pixels the message bar moves down when it is hidden.
         */
        val CREATE_ROOM_TRANSLATION_DISTANCE = 500

        @JvmField
        val SELECT_DIESER_EXTRA = "selectDieserExtra"
        val GROUP_NAME_EXTRA = "groupnameExtra"
        val SHARE_ACTION_EXTRA = "shareActionExtra"
        val ROOM_MODE_EXTRA = "roomModeExtra"
        val QUICK_ACTION_EXTRA = "isQuickAction"

        val UPPER_CASE_REGEX = Pattern.compile("[A-Z]")

        /**
         * Creates a room under a new push key with the given users plus the current user, who is
         * appended to roomIdsChecked itself, so the caller's list grows by one. Member entries and
         * the room node go out in one multi-path update. Each user's room timestamp, the room
         * status and the first message are separate writes. Returns the key, or an empty string
         * when rooms is null.
         */
        fun createNewRoom(rooms: DatabaseReference?, users: DatabaseReference?, messages: DatabaseReference?, members: DatabaseReference?, currentDieserId: Long?, roomIdsChecked: MutableList<ChatDieserBusinessWrapper>, currentDieserName: String?, time: Long, isAnInvitation: Boolean): String {
            if (Smartable.log.isInfoEnabled) {
                Smartable.log.info("Create new room ")
            }

            // push() generates the key on the client, so all the paths below can use it before
            // anything is written.
            var key = rooms?.push()?.key
            val childUpdates = HashMap<String, Any>()
            var index: Int = 0
            var diesersGroup = StringBuilder()
            roomIdsChecked.add(ChatDieserBusinessWrapper("", currentDieserId.toString(), "", currentDieserName, "", true, -1, false))
            // Two entries (one friend plus the current user) give ONE_TO_ONE; more give GROUP. For
            // example, two checked users plus the current user make three, which is a group.
            var type = if (roomIdsChecked.size > 2) RoomType.GROUP else RoomType.ONE_TO_ONE
            for (dieser: ChatDieserBusinessWrapper in roomIdsChecked) {
                val id = dieser.dieserId
                val roomsUser = users?.child(id)?.child("rooms")
                if (roomsUser == null)
                    users?.child(id)?.setValue("rooms")
                // The last Member argument is true only for the current user's own entry.
                val member = Member(false, time, 1, dieser.dieserId == currentDieserId.toString())
                val memberValues = member.toMap()
                childUpdates["/chat/members/" + key + "/members/" + dieser.dieserId] = memberValues
                users?.child(id)?.child("rooms")?.child(key ?: "")?.child("timestamp")?.setValue(-time)

                // The room name joins every name with ", ", with the current user last. For
                // example, users A and B checked by user C give "A, B, C".
                diesersGroup.append(dieser.name)
                if (index < roomIdsChecked.size - 1)
                    diesersGroup.append(", ")
                index++
            }
            // Only two-member rooms get a status under members/<key>: 1 for an invitation, 0
            // otherwise.
            if (roomIdsChecked.size <= 2) {

                members?.child(key ?: "")?.child("status")?.setValue(if (isAnInvitation) 1 else 0)
            }
            val room = Room(diesersGroup.toString(), time, time, "", currentDieserId ?: 0L, type.name, "", time, if (roomIdsChecked.size > 2) "room_creation" else "add_friend")
            val roomValues = room.toMap()
            childUpdates["/chat/rooms/" + key] = roomValues
            FirebaseDatabase.getInstance().reference.root.updateChildren(childUpdates)
            // The first message is room_creation for a group and add_friend otherwise, the same
            // choice made for the room's last argument above.
            val chatmessage = ChatMessage("", currentDieserId ?: 0L, time, if (roomIdsChecked.size > 2) "room_creation" else "add_friend")
            messages?.child(key ?: "")?.push()?.updateChildren(chatmessage.toMap())
            return key ?: ""
        }
    }

}
