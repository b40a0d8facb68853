/*
 * Shows and edits a square avatar for one of three subjects chosen from the launching intent: a
 * dieser profile, a chat user known only by id, or a group chat room. onRetrieveDisplayObjects
 * reads the intent extras, sets up the toolbar edit button and, for users and rooms, subscribes to
 * the realtime database node whose avatar and avatar_timestamp children drive the image.
 * onFulfillDisplayObjects then loads a dieser's picture through FirebaseController and reloads it
 * whenever the view is resized. Picking a new image goes through the permission dispatcher and
 * ImagePicker, uploads or stores the result, and writes avatar plus avatar_timestamp back to the
 * database so listeners refresh.
 */
package com.evnerel.dieselist.fragment

import android.Manifest
import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager

import com.bumptech.glide.DrawableTypeRequest
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.GlideDrawable
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.signature.StringSignature
import com.facebook.Profile
import com.google.android.gms.tasks.Continuation
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import com.google.firebase.storage.FirebaseStorage
import com.google.firebase.storage.StorageReference
import com.google.firebase.storage.UploadTask
import com.evnerel.dieselist.AndroidAttributes.ImagePicker
import com.evnerel.dieselist.DieselistActivity
import com.evnerel.dieselist.DieselistApplication
import com.evnerel.dieselist.LogInActivity
import com.evnerel.dieselist.R
import com.evnerel.dieselist.firebase.FirebaseController
import com.evnerel.dieselist.viewmodel.Dieser
import com.evnerel.dieselist.viewmodel.User
import com.evnerel.dieselist.ws.DieselistServices
import com.smartnsoft.droid4me.app.SmartCommands
import com.smartnsoft.droid4me.app.Smartable
import com.smartnsoft.droid4me.ext.app.ActivityAnnotations
import com.smartnsoft.droid4me.support.v7.widget.SmartAppCompatImageView
import com.smartnsoft.droid4me.widget.OnSizeChangedListener

import java.util.Date
import java.util.HashMap

import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.RuntimePermissions

import rx.Subscriber

@ActivityAnnotations.FragmentAnnotation(layoutIdentifier = R.layout.photo_diese_fragment)
@RuntimePermissions
class PhotoDieseFragment : DieselistFragment() {
    /**
     * Square image view; it is bound only at the end of onRetrieveDisplayObjects, and every Glide
     * load and the two pickers target it.
     */
    private var photo: SmartAppCompatImageView? = null
    private var imagePicker: ImagePicker? = null

    /**
     * Read from the "dieserExtra" intent extra; when set, the fragment is in dieser-profile mode
     * and onFulfillDisplayObjects loads the avatar itself.
     */
    private var dieser: Dieser? = null
    /**
     * Read from "dieserIdExtra"; used only when dieser is null, selecting the chat-user mode
     * backed by a database listener.
     */
    private var dieserId: String? = null

    private var progressBar: ProgressBar? = null

    /**
     * Kept together with valueEventListener so onDestroyView can unregister the exact listener
     * added in onRetrieveDisplayObjects.
     */
    private var databaseRef: DatabaseReference? = null
    private var valueEventListener: ValueEventListener? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every activity result is forwarded to the picker; both pickGallery calls below pass 0 as
        // their first argument.
        imagePicker?.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Hands the user's answer to the permission request to the dispatcher, which picks the image once granted.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        onRequestPermissionsResult(requestCode, grantResults)
    }

    override fun onRetrieveBusinessObjects() {
        super.onRetrieveBusinessObjects()
    }

    override fun onDestroyView() {
        // Detaches the database listener so later avatar changes no longer call into this
        // fragment's views after they are torn down.
        valueEventListener?.let { databaseRef?.removeEventListener(it) }
        valueEventListener = null
        databaseRef = null
        super.onDestroyView()
    }

    override fun onFulfillDisplayObjects() {
        // The three branches mirror the modes set in onRetrieveDisplayObjects: dieser, chat user
        // by id, or group room.
        if (dieser != null) {
                FirebaseController.getUser("${dieser?.id}")
                        .subscribe(object : Subscriber<User>() {
                            override fun onCompleted() {

                            }

                            override fun onNext(user: User?) {
                                if (user != null) {
                                    // A request is built only for a non-empty avatar; otherwise
                                    // the fallback user icon is shown below.
                                    var request: DrawableTypeRequest<String>?  = null
                                    if (user.avatar != null && !TextUtils.isEmpty(user.avatar)) {
                                        request = Glide.with(activity).load("${user.avatar}")
                                    }

                                    if (request != null) {
                                        // A width of 0 means the view is not laid out yet; in that
                                        // case nothing is loaded here and the size listener below
                                        // does the first load.
                                        if ((photo?.width ?: 0) > 0) {
                                            // For Facebook logins the stored avatar request is
                                            // replaced by the profile picture URI sized to the
                                            // view's current width and height.
                                            if (LogInActivity.hasLoggedInWithFacebook(preferences)) {
                                                // Special case for Facebook profile pictures
                                                val uri = Profile.getCurrentProfile()
                                                        .getProfilePictureUri((photo?.width ?: 0), (photo?.height
                                                                ?: 0))
                                                request = Glide.with(activity).load(uri.toString())
                                            }

                                            if (request != null) {
                                                loadPhoto(request, photo?.width ?: 0,
                                                        photo?.height ?: 0, user)
                                            }
                                        }

                                        // Reloads on every size change so the image matches the
                                        // view; e.g. if width was 0 above and layout later gives
                                        // 1080x1080, this loads at 1080x1080.
                                        photo?.setOnSizeChangedListener(object : OnSizeChangedListener<SmartAppCompatImageView> {
                                            override fun onSizeChanged(componentAtBirth: SmartAppCompatImageView, newWidth: Int,
                                                                       newHeight: Int, previousWidth: Int,
                                                                       previousHeight: Int) {
                                                // The login type is checked again on each resize, so
                                                // a Facebook user always gets a profile picture URI
                                                // sized to the new dimensions.
                                                if (LogInActivity.hasLoggedInWithFacebook(preferences)) {
                                                    // Special case for Facebook profile pictures
                                                    val facebookRequest = Glide.with(activity)
                                                            .load(Profile.getCurrentProfile()
                                                                    .getProfilePictureUri(newWidth, newHeight)
                                                                    .toString())
                                                    loadPhoto(facebookRequest, newWidth, newHeight, user)
                                                } else {
                                                    request?.let { loadPhoto(it, newWidth, newHeight, user) }
                                                }
                                            }
                                        })
                                    } else {
                                        // The user exists but has no avatar, so the generic user
                                        // icon is shown.
                                        photo?.setImageResource(R.drawable.ic_chat_user)
                                    }
                                }
                            }

                            override fun onError(e: Throwable?) {

                            }
                        })
        } else if (dieserId != null) {
            // Chat-user mode: only a fallback icon here, since the avatar itself arrives through
            // the database listener registered in onRetrieveDisplayObjects.
            photo?.setImageResource(R.drawable.ic_chat_user)
        } else {
            // Room mode: the group icon is the fallback until the room listener loads an avatar.
            photo?.setImageResource(R.drawable.ic_chat_group)
        }
    }

    override fun onRetrieveDisplayObjects(view: View) {
        dieser = (activity?.intent?.getSerializableExtra("dieserExtra")) as Dieser?
        dieserId = activity?.intent?.getStringExtra("dieserIdExtra")

        imagePicker = ImagePicker(this)

        // Assumes the host is a DieselistActivity; the cast throws otherwise.
        toolbar = (activity as DieselistActivity).toolbar
        toolbar?.inflateMenu(R.menu.edition_menu)

        progressBar = view.findViewById<View>(R.id.progress_bar) as ProgressBar

        context?.let { toolbar?.setBackgroundColor(ContextCompat.getColor(it, android.R.color.black)) }
        val edit = toolbar?.findViewById<View>(R.id.edition)

        val roomKey = activity?.intent?.getStringExtra(ROOM_KEY_EXTRA)
        val firebaseStorage = FirebaseStorage.getInstance()
        // Storage reference for the room avatar upload; it is captured by the group edit button
        // and passed to pickGroupPhoto.
        val storageRef = firebaseStorage.getReferenceFromUrl("gs://placeholder-bucket.example")
        val avatarRef = storageRef.child("chat/rooms/$roomKey/avatar")

        var ref: DatabaseReference? = null

        if (dieser != null) {
            // The edit button is shown only when the displayed dieser's id equals the logged-in
            // dieser id from default shared preferences.
            edit?.visibility = if (dieser?.id?.equals(LogInActivity.getCurrentDieserId(PreferenceManager.getDefaultSharedPreferences(context))) ?: false) View.VISIBLE else View.GONE
            edit?.setOnClickListener { pickImageWithPermissionCheck() }

        } else if (dieserId != null) {
            edit?.visibility = View.GONE

            // Chat users cannot be edited here; their avatar is watched at chat/users/<dieserId>.
            ref = FirebaseDatabase.getInstance().reference.root.child("chat").child("users").child(dieserId ?: "")
        } else {
            // Room mode always offers editing; the room node is watched only when a room key was
            // supplied.
            edit?.visibility = View.VISIBLE
            edit?.setOnClickListener { pickGroupPhotoWithPermissionCheck(avatarRef, roomKey ?: "") }

            if (roomKey != null) {
                ref = FirebaseDatabase.getInstance().reference.root.child("chat").child("rooms").child(roomKey)
            }
        }

        if (ref != null) {
            databaseRef = ref
            // addValueEventListener fires once with the current value and again on every change,
            // so avatars written by pickGroupPhoto or pickImage reload here.
            valueEventListener = ref.addValueEventListener(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    // The callback can arrive after the fragment is detached, so nothing is loaded
                    // without an activity.
                    if (activity != null) {
                        val avatar = snapshot.child("avatar").value as String?
                        val width = DieselistApplication.getScreenWith(activity)
                        val request = Glide.with(context).load(avatar ?: "")
                        if (avatar != null) {
                            // The timestamp becomes part of Glide's cache key, so a new upload
                            // with an unchanged URL still misses the cache; e.g. changing
                            // avatar_timestamp alone forces a fresh fetch.
                            request.signature(StringSignature("${snapshot.child("avatar_timestamp").value}"))
                        }
                        // The spinner stays visible until one of the listener callbacks below
                        // hides it, on success or on failure.
                        progressBar?.visibility = View.VISIBLE
                        request.override(width, width)
                                .dontAnimate()
                                .listener(object: RequestListener<String, GlideDrawable> {
                                    override fun onException(e: Exception?, model: String?, target: Target<GlideDrawable>?, isFirstResource: Boolean): Boolean {
                                        progressBar?.visibility = View.GONE
                                        // Returning false lets Glide carry on with its default
                                        // handling of the target.
                                        return false
                                    }

                                    override fun onResourceReady(resource: GlideDrawable?, model: String?, target: Target<GlideDrawable>?, isFromMemoryCache: Boolean, isFirstResource: Boolean): Boolean {
                                        progressBar?.visibility = View.GONE
                                        return false
                                    }

                                })
                                .placeholder(if (dieserId != null) R.drawable.ic_chat_user else R.drawable.ic_chat_group)
                                .crossFade()
                                .into(photo)
                    }
                }

                override fun onCancelled(databaseError: DatabaseError) {
                }
            })
        } else if (dieser == null) {
            // With neither a dieser nor a node to watch, this returns before photo is bound, so
            // photo stays null for the rest of the fragment's life.
            return
        }

        photo = view.findViewById<View>(R.id.imageFake) as SmartAppCompatImageView
        // Ratio 1 keeps the view square, matching the square override sizes used for loads.
        photo?.setRatio(1f)
    }

    /**
     * Called only through pickImageWithPermissionCheck, which runs it once storage and camera
     * permissions are granted.
     */
    @NeedsPermission(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
    fun pickImage() {
        imagePicker?.pickGallery(0, object : ImagePicker.OnBitmapSelectedListener {
            override fun onSelectedBitmap(bitmap: Bitmap?, uri: Uri?, width: Int, height: Int) {
                // The chosen bitmap is shown at once, before any upload finishes.
                photo?.setImageBitmap(bitmap)
                photo?.visibility = View.VISIBLE

                if (dieser != null && imagePicker != null && activity != null) {
                    val progressDialog = ProgressDialog(activity)
                    progressDialog.isIndeterminate = true
                    progressDialog.setMessage(getString(R.string.AddPhotos_newPhotos))
                    progressDialog.setCancelable(false)
                    progressDialog.show()

                    // Clears Glide's memory cache so the previous avatar is not served from memory
                    // for the new picture.
                    Glide.get(activity).clearMemory()
                    // When the picker yields a URI without a bitmap, the URI string itself is
                    // stored as the avatar with a fresh timestamp, and no upload takes place.
                    if (uri != null && bitmap == null) {
                        val dieserId = "${dieser?.id}"

                        Glide.with(activity).load(uri).crossFade().into(photo)

                        val ref = FirebaseDatabase.getInstance().reference.root.child("chat").child("users").child(dieserId)
                        val updates = HashMap<String, Any>()
                        updates.put("avatar", uri.toString());
                        updates.put("avatar_timestamp", Date().time);
                        ref.updateChildren(updates);
                    }

                    // The command shows the failure message and dismisses progressDialog through
                    // its base class; onThrowable adds logging and a toast.
                    SmartCommands.execute(object : SmartCommands.DialogGuardedCommand(activity, "Error while adding or updating the user photo",
                            R.string.AddPhotos_toast_addPhotoFailure, progressDialog) {
                        override fun onThrowable(t: Throwable?): Throwable? {
                            if (Smartable.log.isErrorEnabled) {
                                Smartable.log.error("Error while try to add new photo", t)
                            }

                            // runOnUiThread keeps the toast on the main thread whichever thread
                            // calls onThrowable.
                            activity?.runOnUiThread { Toast.makeText(activity, R.string.AddPhotos_toast_addPhotoFailure, Toast.LENGTH_SHORT).show() }

                            return null
                        }

                        @Throws(Exception::class)
                        override fun runGuardedDialog() {
                            // A bitmap is compressed by the picker, posted through
                            // DieselistServices, and the returned URL is written with a new
                            // timestamp so database listeners refresh.
                            if (bitmap != null) {
                                val dieserId = "${dieser?.id}"
                                val avatarUrl = DieselistServices.getInstance().postImage(dieserId, imagePicker?.convertSelectedBitmapToOutputStream(false));
                                val ref = FirebaseDatabase.getInstance().reference.root.child("chat").child("users").child(dieserId)
                                val updates = HashMap<String, Any>();
                                updates.put("avatar", avatarUrl)
                                updates.put("avatar_timestamp", Date().time);
                                ref.updateChildren(updates)
                            }

                            // Broadcasts the Dieser token kind for this dieser id so that other
                            // screens holding that token refresh after the change.
                            DieselistApplication.getTokenKeeper().rememberTokensAndBroadcast(DieselistServices.TokenKindId(DieselistServices.TokenKindType.Dieser, dieser?.id), DieselistServices.TokenKind.Dieser)
                            // Glide needs clearDiskCache off the main thread and clearMemory on
                            // it, which is why the two calls are split between the command and the
                            // listener above.
                            Glide.get(activity).clearDiskCache()
                        }
                    })
                }
            }
        }, photo?.width ?: 0, photo?.height ?: 0, true, true, true)
    }

    /**
     * Called through pickGroupPhotoWithPermissionCheck; avatarRef and roomKey come from the
     * room-mode edit button in onRetrieveDisplayObjects.
     */
    @NeedsPermission(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
    fun pickGroupPhoto(avatarRef: StorageReference, roomKey: String) {
        imagePicker?.pickGallery(0, object : ImagePicker.OnBitmapSelectedListener {
            override fun onSelectedBitmap(bitmap: Bitmap?, uri: Uri?, width: Int, height: Int) {
                photo?.setImageBitmap(bitmap)

                // Nothing is uploaded if the picker cannot produce a byte stream.
                imagePicker?.convertSelectedBitmapToOutputStream(false)?.toByteArray()?.let {
                    val uploadTask = avatarRef.putBytes(it)
                    // The continuation chains the upload into a download-URL lookup; rethrowing
                    // the upload's exception makes the whole chain fail and reach the failure
                    // listener.
                    uploadTask.continueWithTask(object : Continuation<UploadTask.TaskSnapshot, Task<Uri>> {
                        override fun then(task: Task<UploadTask.TaskSnapshot>): Task<Uri>? {
                            if (!task.isSuccessful) {
                                throw task.exception!!
                            }

                            // Continue with the task to get the download URL
                            return task.result?.metadata?.reference?.downloadUrl
                        }
                    })
                            .addOnFailureListener(object : OnFailureListener {
                                override fun onFailure(exception: Exception) {
                                    Toast.makeText(activity, R.string.AddDiese_addDiesePhotofailure, Toast.LENGTH_SHORT).show()
                                    Log.e("ChatDetail", "An error occurred while try to upload the avatar photo", exception)
                                }
                            })
                            .addOnCompleteListener(object : OnCompleteListener<Uri> {
                                override fun onComplete(task: Task<Uri>) {
                                    // On success the URL and a new timestamp are written to the
                                    // room node; the value listener from onRetrieveDisplayObjects
                                    // then reloads the photo with a new cache signature.
                                    if (task.isSuccessful) {
                                        val downloadUri = task.result
                                        val ref = FirebaseDatabase.getInstance().reference.root.child("chat").child("rooms").child(roomKey)
                                        ref.child("avatar").setValue(downloadUri?.toString())
                                        ref.child("avatar_timestamp").setValue(Date().time)
                                    }
                                }
                            })
                }
            }
        })
    }

    /**
     * Shared by the first load and each resize in onFulfillDisplayObjects; the request's signature
     * is set from avatarTimestamp only when the user has an avatar, so a new timestamp bypasses
     * the cached image, and the image is then sized exactly to the given dimensions.
     */
    private fun loadPhoto(request: DrawableTypeRequest<String>, width: Int, height: Int, user: User) {
        if (!TextUtils.isEmpty(user.avatar)) {
            request.signature(StringSignature("${user.avatarTimestamp}"))
        }

        request.override(width, height).dontAnimate().into(photo)
    }

    companion object {
        /**
         * Intent extra key holding the chat room key read in onRetrieveDisplayObjects.
         */
        val ROOM_KEY_EXTRA = "roomKeyExtra"
    }
}
