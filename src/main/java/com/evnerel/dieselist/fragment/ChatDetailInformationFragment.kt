/*
 * Shows and edits the details of one chat room, whose key comes from the hosting activity's
 * intent, through Firebase references to the room, its members, its messages and the users node.
 * onRetrieveDisplayObjects sets up these references, the recycler view and the toolbar.
 * onFulfillDisplayObjects then subscribes to the room status, attaches a members child listener
 * and reads the room once. Renaming runs as a loop. The group-name row's text watcher broadcasts
 * IS_SHOWING_VALIDATE with the typed name, the fragment's broadcast listener stores it and shows
 * the validate button, and pressing validate writes the name to the room. It then notifies the
 * adapter's observers with VALIDATE so the row hides its cursor and keyboard.
 */
package com.evnerel.dieselist.fragment

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.preference.PreferenceManager
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

import com.bumptech.glide.Glide
import com.bumptech.glide.signature.StringSignature
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.evnerel.dieselist.AndroidAttributes.ImagePicker
import com.evnerel.dieselist.DieselistActivity
import com.evnerel.dieselist.DieselistApplication
import com.evnerel.dieselist.LogInActivity
import com.evnerel.dieselist.R
import com.evnerel.dieselist.firebase.FirebaseController
import com.evnerel.dieselist.viewmodel.RoomType
import com.evnerel.dieselist.wrappers.DieselistWrapper
import com.evnerel.dieselist.wrappers.SmartAdapterObservableAdapter
import com.smartnsoft.droid4me.app.AppPublics
import com.smartnsoft.droid4me.ext.app.ActivityAnnotations
import com.smartnsoft.droid4me.support.v4.content.LocalBroadcastManager
import com.smartnsoft.recyclerview.SmartRecyclerAttributes
import com.smartnsoft.recyclerview.SmartRecyclerViewWrapper

import de.hdodenhof.circleimageview.CircleImageView

import java.util.ArrayList
import java.util.Observable
import java.util.Observer

import jp.wasabeef.glide.transformations.CropCircleTransformation

import rx.Subscriber

/**
 * The annotation supplies the title and layout. The fragment also provides a broadcast listener so
 * that it receives the rename broadcasts sent from its own recycler rows.
 */
@ActivityAnnotations.FragmentAnnotation(fragmentTitleIdentifier = com.evnerel.dieselist.R.string.applicationName, layoutIdentifier = com.evnerel.dieselist.R.layout.chat_detail_information_fragment)
class ChatDetailInformationFragment : DieselistFragment(), AppPublics.BroadcastListenerProvider {
    /**
     * Latest name typed in the group-name row, as delivered by the IS_SHOWING_VALIDATE broadcast.
     * The validate button writes it to the room's "name" child exactly as typed, without trimming.
     */
    private var groupName: String? = null
    internal var currentRoom: DatabaseReference? = null
    internal var dieserId: String? = null
    internal var currentMessages: DatabaseReference? = null
    internal var currentMembers: DatabaseReference? = null
    internal var users: DatabaseReference? = null
    internal var imagePicker: ImagePicker? = null
    internal var roomKey: String? = null
    private var recyclerView: RecyclerView? = null
    internal var smartRecyclerAdapter: SmartAdapterObservableAdapter? = null
    internal val wrappers: MutableList<SmartRecyclerViewWrapper<*>> = ArrayList()

    internal var firsTime = true
    /**
     * Holds -1 until getRoomStatus emits a value in onFulfillDisplayObjects.
     */
    internal var status: Long? = (-1).toLong()

    internal var otherDieserId: String? = null

    internal var currentRoomDataSnapShot: DataSnapshot? = null
    internal var isBlocked: Boolean? = false
    internal var hasBeenBlocked: Boolean? = false
    /**
     * Defaults to the name of RoomType.GROUP.
     */
    internal var roomType: String? = RoomType.GROUP.name
    internal var adminDialogBottomFragment: DieseListBottomDialogFragment? = null
    /**
     * Kept so that the same listener instance can be detached again before a new one is added, and
     * again in onDestroy.
     */
    private var membersListener: MembersChildEventListener? = null

    /**
     * Forwards every result to the image picker, so gallery picks started by
     * GroupNameAttributes.pickImage (request code 0) reach their listener.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (imagePicker != null) {
            imagePicker!!.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Listens for the single IS_SHOWING_VALIDATE action sent by the group-name text watcher.
     */
    override fun getBroadcastListener(): AppPublics.BroadcastListener {
        return object : AppPublics.BroadcastListener {
            override fun getIntentFilter(): IntentFilter {
                val intentFilter = IntentFilter()
                intentFilter.addAction(IS_SHOWING_VALIDATE)
                return intentFilter
            }

            override fun onReceive(intent: Intent) {
                if (IS_SHOWING_VALIDATE == intent.action) {
                    // Carries true when the trimmed typed text differs from the room's stored
                    // title, for example "Team " against "Team" gives false and hides the button.
                    val isShowValidate = intent.getBooleanExtra(IS_SHOWING_VALIDATE_EXTRA, false)
                    groupName = intent.getStringExtra(GROUP_NAME_EXTRA)
                    if (toolbar != null) {
                        val validate = toolbar?.findViewById<View>(fr.evnerel.dieselist.R.id.validate)
                        validate?.let {
                            it.visibility = if (isShowValidate) View.VISIBLE else View.GONE
                        }

                    }
                }
            }
        }
    }

    /**
     * Must run after onRetrieveDisplayObjects, because it relies on roomKey, currentMembers and
     * currentRoom set there.
     */
    override fun onFulfillDisplayObjects() {
        FirebaseController
                .getRoomStatus(roomKey)
                .subscribe(object : Subscriber<Long>() {
                    override fun onCompleted() {

                    }

                    override fun onError(e: Throwable?) {

                    }

                    // Keeps only the latest emitted status; errors and completion are ignored.
                    override fun onNext(status: Long?) {
                        this@ChatDetailInformationFragment.status = status
                    }
                })

        //Members
        membersListener?.let { currentMembers?.removeEventListener(it) }
        // The previous listener is removed first so that repeated refreshes leave at most one
        // members listener attached.
        val listener = MembersChildEventListener(this)
        membersListener = listener
        currentMembers?.addChildEventListener(listener)

        //Room
        currentRoom?.addListenerForSingleValueEvent(FulfillDisplayObjectsListener(this))
    }


    /**
     * Asks for confirmation; only OK runs LeaveGroupClickListener, which receives both this
     * fragment and the context.
     */
    internal fun leaveGroup(context: Context) {
        val alertDialogBuilder = AlertDialog.Builder(context)
        alertDialogBuilder.setTitle(com.evnerel.dieselist.R.string.ChatDetailInformation_leave_group_title)
        alertDialogBuilder
                .setMessage(com.evnerel.dieselist.R.string.ChatDetailInformation_leave_group_message)
                .setPositiveButton(android.R.string.ok, LeaveGroupClickListener(this, context))
                .setNegativeButton(android.R.string.cancel, LeaveGroupDismissListener)
        alertDialogBuilder.show()
    }

    /**
     * Redraws every row after the base synchronisation, since the listeners refresh the rows' data
     * rather than the adapter.
     */
    override fun onSynchronizeDisplayObjects() {
        super.onSynchronizeDisplayObjects()
        if (smartRecyclerAdapter != null) {
            smartRecyclerAdapter!!.notifyDataSetChanged()
        }
    }

    /**
     * Detaches the members listener before the fragment goes away so Firebase stops calling into
     * it.
     */
    override fun onDestroy() {
        membersListener?.let { currentMembers?.removeEventListener(it) }
        membersListener = null
        super.onDestroy()
    }

    override fun onRetrieveDisplayObjects(view: View) {
        imagePicker = ImagePicker(this)

        toolbar = (activity as DieselistActivity).toolbar
        toolbar?.setTitle(com.evnerel.dieselist.R.string.ChatDetailInformation_title)
        // The room key is read from the activity intent extra "roomKey" and scopes the room,
        // members and messages paths below.
        roomKey = activity?.intent?.getStringExtra("roomKey")
        // The current user's identifier is read from preferences and stored as a string.
        dieserId = LogInActivity.getCurrentDieserId(preferences).toString()

        //Database
        val database = FirebaseDatabase.getInstance()
        currentRoom = database.reference.root.child("chat").child("rooms").child(roomKey ?: "")
        currentMembers = database.reference.root.child("chat").child("members").child(roomKey ?: "")
                .child("members")
        currentMessages = database.reference.root.child("chat").child("messages").child(roomKey ?: "")
        users = database.reference.root.child("chat").child("users")
        // Asks Firebase to keep the members node cached and synced locally even while no listener
        // is attached.
        currentMembers?.keepSynced(true)

        //Recycler view
        recyclerView = view.findViewById<View>(fr.evnerel.dieselist.R.id.recyclerView) as RecyclerView
        recyclerView?.setHasFixedSize(true)
        recyclerView?.layoutManager = LinearLayoutManager(activity)
        recyclerView?.itemAnimator = DefaultItemAnimator()
        (recyclerView?.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        smartRecyclerAdapter = SmartAdapterObservableAdapter(activity, inflater)
        recyclerView?.adapter = smartRecyclerAdapter

        toolbar?.inflateMenu(com.evnerel.dieselist.R.menu.options_menu)
        val validateGroupName = toolbar?.findViewById<View>(fr.evnerel.dieselist.R.id.validate)
        val actionButton = toolbar?.findViewById<View>(fr.evnerel.dieselist.R.id.action)
        // Validate stays hidden until the text watcher reports a name that differs from the stored
        // one.
        validateGroupName?.visibility = View.GONE
        validateGroupName?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                if (currentRoom != null) {
                    val child = currentRoom!!.child("name")
                    // Writes the latest broadcast name, which is null if nothing has been typed
                    // yet.
                    child?.setValue(groupName)
                }
                toolbar?.requestFocus()
                // Together with moving focus to the toolbar, this keeps the keyboard from
                // reopening on the name field.
                activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
                if (smartRecyclerAdapter != null) {
                    // GroupNameAttributes.update(Observable, Any?) reacts to this string by hiding
                    // the field's cursor and the keyboard.
                    smartRecyclerAdapter!!.observable?.notifyObservers(VALIDATE)
                }
                validateGroupName?.visibility = View.GONE
            }
        })

        actionButton?.setOnClickListener(ChatDetailInformationClickListener(this))
    }

    /**
     * Asks for confirmation with fixed texts, then deletes through DeleteConversationListener.
     */
    internal fun deleteMessages() {
        onDialogBottomButtonClick(context, R.string.Dialog_button_deleteMessages,
                R.string.ChatDetailInformation_delete_conversation_message,
                DeleteConversationListener(this))
    }

    /**
     * Same confirmation flow as deleteMessages, with caller-chosen texts and
     * DeleteRoomClickListener.
     */
    internal fun deleteRoom(context: Context?, titleRes: Int, messageRes: Int) {
        onDialogBottomButtonClick(context, titleRes,
                messageRes, DeleteRoomClickListener(this))
    }

    /**
     * Shared confirmation dialog builder. The button label resource becomes the title, OK runs the
     * given listener and Cancel runs BottomButtonDismissListener.
     */
    internal fun onDialogBottomButtonClick(context: Context?, dialogButtonAction: Int, alertDialogMessage: Int, onClickListener: DialogInterface.OnClickListener) {
        val alertDialogBuilder = AlertDialog.Builder(context)
        alertDialogBuilder.setTitle(dialogButtonAction)
        alertDialogBuilder
                .setMessage(alertDialogMessage)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, BottomButtonDismissListener)
        alertDialogBuilder.show()
    }

    /**
     * Data bound to the group-name row: the room key, the snapshot to display and the fragment's
     * image picker used for avatar changes.
     */
    class GroupNameBusinessWrapper(val roomKey: String, val dataSnapshot: DataSnapshot, val imagePicker: ImagePicker)

    /**
     * View holder for the group-name row. It binds the avatar and title from a snapshot and, as an
     * Observer, reacts to the VALIDATE notification.
     */
    class GroupNameAttributes(view: View) : SmartRecyclerAttributes<GroupNameBusinessWrapper>(view), Observer {

        internal val avatar: CircleImageView = view.findViewById<View>(fr.evnerel.dieselist.R.id.avatar) as CircleImageView
        internal val placeHolder: ImageView
        private val groupName: EditText
        internal val muteNotification: CheckBox
        private val storage: FirebaseStorage
        private val storageRef: StorageReference
        private var businessObjectIdentityHashCode: Int = 0

        init {
            placeHolder = view.findViewById<View>(com.evnerel.dieselist.R.id.placeHolder) as ImageView
            groupName = view.findViewById<View>(com.evnerel.dieselist.R.id.group_name) as EditText
            muteNotification = view.findViewById<View>(com.evnerel.dieselist.R.id.mute_notification) as CheckBox
            storage = FirebaseStorage.getInstance()
            storageRef = storage.getReferenceFromUrl("gs://your-project-id.appspot.com")
        }

        fun pickImage(businessObject: GroupNameBusinessWrapper, storageRefImage: StorageReference, activity: Activity?) {
            // Opens the gallery with request code 0; the chosen image comes back through the
            // fragment's onActivityResult and the picker to PickImageListener.
            businessObject.imagePicker.pickGallery(0, PickImageListener(this, businessObject, storageRefImage, activity))
        }

        override fun update(activity: Activity?, businessObject: GroupNameBusinessWrapper, isSelected: Boolean) {
            val database = FirebaseDatabase.getInstance()
            val currentMember = database.reference.root.child("chat").child("members").child(
                    businessObject.roomKey).child("members").child(LogInActivity.getCurrentDieserId(PreferenceManager
                    .getDefaultSharedPreferences(activity)).toString())
            // Reads the current user's entry under this room's members once and hands it, with its
            // reference, to MuteStatusListener.
            currentMember.addListenerForSingleValueEvent(MuteStatusListener(this, currentMember, activity))

            // A snapshot with an is_online child is shown as a person, with a read-only nickname;
            // any other snapshot is shown as a group, with an editable name.
            if (businessObject.dataSnapshot.hasChild("is_online")) {
                val imageUrl = businessObject.dataSnapshot.child("avatar").value as String?
                val avatarSize = avatar.resources.getDimensionPixelSize(com.evnerel.dieselist.R.dimen.avatarBigSize)
                val glide = Glide.with(activity).load(imageUrl)
                if (!TextUtils.isEmpty(imageUrl)) {
                    // We apply a signature of "avatarTimeStamp" to the avatar image load, so that when the "avatarTimeStamp" value is updated (for example when the
                    // user updates his avatar for the same URL avatar), it forces Glide to refresh its cache
                    val avatarTimestamp = businessObject.dataSnapshot.child("avatar_timestamp").value.toString()
                    glide.signature(StringSignature(avatarTimestamp))
                    // The placeholder is hidden only when there is an avatar URL to show in its
                    // place.
                    placeHolder.visibility = View.INVISIBLE
                } else {
                    placeHolder.visibility = View.VISIBLE
                    placeHolder.setImageResource(com.evnerel.dieselist.R.drawable.ic_placeholder_face)
                }
                // Loads even when the URL is empty. The request is sized to a square of
                // avatarBigSize pixels and cropped to a circle.
                glide.override(avatarSize, avatarSize).bitmapTransform(CropCircleTransformation(activity)).into(avatar)

                val conversationTitle = businessObject.dataSnapshot.child("nickname").value as String?
                groupName.setText(conversationTitle)
                groupName.visibility = View.VISIBLE
                // Disabling the field and removing its background makes the nickname read as
                // plain, non-editable text.
                groupName.isEnabled = false
                groupName.background = null
                val listener = PhotoClickListener(imageUrl, activity, businessObject)
                avatar.setOnClickListener(listener)
            } else {
                val widthPixels = DieselistApplication.getScreenWith(activity)
                // Avatar path for a group in Firebase Storage: chat/rooms/<snapshot key>/avatar.
                val mStorageRef = storageRef.child("chat/rooms/" + businessObject.dataSnapshot.key + "/avatar")
                val imageUrl = businessObject.dataSnapshot.child("avatar").value as String?
                val conversationTitle = businessObject.dataSnapshot.child("name").value as String?
                groupName.setText(conversationTitle)
                val listener = PhotoRoomClickListener(activity, businessObject)
                val currentRoom = FirebaseDatabase.getInstance().reference.root.child("chat").child("rooms").child(businessObject.dataSnapshot.key ?: "")
                // Reads the room once; AvatarValueListener receives the screen width for sizing
                // the avatar.
                currentRoom.addListenerForSingleValueEvent(AvatarValueListener(this, activity, widthPixels))
                avatar.setOnClickListener(listener)
                groupName.addTextChangedListener(object : TextWatcher {
                    override fun afterTextChanged(editable: Editable) {}

                    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

                    }

                    // Every edit reports the full text. It asks for the validate button only when
                    // the trimmed text differs from the title shown at bind time; characters up to
                    // and including a space count as blank when trimming.
                    override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                        groupName.isCursorVisible = true

                        LocalBroadcastManager.getInstance(activity).sendBroadcast(Intent(IS_SHOWING_VALIDATE)
                                .putExtra(IS_SHOWING_VALIDATE_EXTRA, charSequence.toString().trim { it <= ' ' } != conversationTitle)
                                .putExtra(GROUP_NAME_EXTRA, charSequence.toString()))
                    }
                })
                groupName.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View) {
                        // Tapping the name field brings back the cursor that validation hides.
                        if (view.id == groupName.id) {
                            groupName.isCursorVisible = true

                        }
                    }
                })
            }
        }

        override fun update(o: Observable, arg: Any?) {
            // Only the VALIDATE string triggers this; any other notification argument is ignored.
            if (arg != null && arg is String && VALIDATE == arg) {
                groupName.isCursorVisible = false
                (groupName.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                        .hideSoftInputFromWindow(groupName.windowToken, 0)
            }
        }

    }

    /**
     * Registers the group-name row with its wrapper type ordinal and layout, and creates a
     * GroupNameAttributes holder for each new view.
     */
    class GroupNameWrappers(businessObject: GroupNameBusinessWrapper) : SmartRecyclerViewWrapper<GroupNameBusinessWrapper>(businessObject, DieselistWrapper.WrapperType.GroupName.ordinal, com.evnerel.dieselist.R.layout.chat_detail_information_group_name_item) {

        protected override fun extractNewViewAttributes(activity: Activity, view: View, businessObject: GroupNameBusinessWrapper): Any {
            return GroupNameAttributes(view)
        }
    }

    companion object {
        /**
         * The broadcast action and its extras are shared between the row's text watcher, which
         * sends them, and the fragment's broadcast listener, which receives them.
         */
        val IS_SHOWING_VALIDATE_EXTRA = "isShowingValidateExtra"
        val GROUP_NAME_EXTRA = "groupNameExtra"
        val IS_SHOWING_VALIDATE = "isShowingValidate"
        /**
         * Observer message sent from the validate button to the group-name row.
         */
        val VALIDATE = "validate"
    }
}
