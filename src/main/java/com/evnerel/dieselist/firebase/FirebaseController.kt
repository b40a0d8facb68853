/*
 * Wraps Firebase Realtime Database reads and writes for chat users, rooms, folders and actions in
 * static companion functions, and converts the stored maps into view models. Most calls return an
 * RxJava 1 Observable built with Observable.create from an OnSubscribe class, so the database work
 * runs each time the Observable is subscribed to. blockUser and unBlockUser instead write
 * immediately and return nothing. parseFolder hands each stored action to parseAction, and
 * computeExtra fills a Diese's extraObject list before computeExtraMap groups those extras into id
 * lists keyed by category.
 */
package com.evnerel.dieselist.firebase

import android.content.Context
import android.preference.PreferenceManager
import com.google.firebase.database.FirebaseDatabase
import com.evnerel.dieselist.Constants
import com.evnerel.dieselist.LogInActivity
import com.evnerel.dieselist.viewmodel.ActionViewModel
import com.evnerel.dieselist.viewmodel.Diese
import com.evnerel.dieselist.viewmodel.Extras
import com.evnerel.dieselist.viewmodel.FolderViewModel
import com.evnerel.dieselist.viewmodel.User
import java.util.Random
import rx.Observable

class FirebaseController {

    /**
     * All members are reached through the class name with no instance. The Observable factories
     * only hold their arguments until a subscriber triggers the matching OnSubscribe.
     */
    companion object {

        fun getUser(userId: String?): Observable<User> {
            return Observable.create(GetUserOnSubscribe(userId))
        }

        fun deleteConversation(roomKey: String?): Observable<Boolean> {
            return Observable.create(DeleteConversationOnSubscribe(roomKey))
        }

        fun reportUser(roomKey: String?, currentDieserId: String?, dieserIdToReport: String?): Observable<Boolean> {
            return Observable.create(ReportUserOnSubscribe(roomKey, currentDieserId, dieserIdToReport))
        }

        fun getRoomStatus(roomKey: String?): Observable<Long> {
            return Observable.create(GetRoomStatusOnSubscribe(roomKey))
        }

        /**
         * Marks dieserIdToBlock as blocked for currentDieserId and sets the room status to -1,
         * using two separate setValue calls without waiting for either to complete.
         */
        fun blockUser(roomKey: String?,
                      currentDieserId: String?,
                      dieserIdToBlock: String?) {
            // Any null argument returns before either write, so neither path is touched.
            roomKey ?: return
            currentDieserId ?: return
            dieserIdToBlock ?: return

            FirebaseDatabase.getInstance().reference.root
                    .child("chat")
                    .child("users")
                    .child(currentDieserId).apply {
                        // The blocked entry is created with reported set to false; unBlockUser
                        // deletes the whole entry, not just this flag.
                        child("blocked_users").child(dieserIdToBlock).apply {
                            child("reported").setValue(false)
                        }
                    }

            FirebaseDatabase.getInstance().reference.root
                    .child("chat")
                    .child("members").apply {
                        child(roomKey).apply {
                            // A blocked room is given status -1; unBlockUser puts it back to 1.
                            child("status").setValue(-1)
                        }
                    }

        }

        /**
         * Reverses blockUser: it removes the blocked_users entry and writes status 1 on the room.
         * The same null guards skip all writes.
         */
        fun unBlockUser(roomKey: String?,
                        currentDieserId: String?,
                        dieserIdToUnblock: String?) {
            roomKey ?: return
            currentDieserId ?: return
            dieserIdToUnblock ?: return

            FirebaseDatabase.getInstance().reference.root
                    .child("chat")
                    .child("users")
                    .child(currentDieserId).apply {
                        child("blocked_users").child(dieserIdToUnblock).apply {
                            removeValue()
                        }
                    }

            FirebaseDatabase.getInstance().reference.root
                    .child("chat")
                    .child("members").apply {
                        child(roomKey).apply {
                            child("status").setValue(1)
                        }
                    }

        }

        fun isUserBlocked(currentDieserId: String?, dieserIdToCheck: String?): Observable<Boolean> {
            return Observable.create(IsUserBlockedOnSubscribe(currentDieserId, dieserIdToCheck))
        }

        fun deleteFolder(folderKey: String?): Observable<Boolean> {
            return Observable.create(DeleteFolderOnSubscribe(folderKey))
        }

        fun deleteAction(folderKey: String?, actionKey: String?): Observable<Boolean> {
            return Observable.create(DeleteActionOnSubscribe(folderKey, actionKey))
        }

        fun updateFolder(folder: FolderViewModel?): Observable<Boolean> {
            return Observable.create(UpdateFolderOnSubscribe(folder))
        }

        fun updateAction(folder: FolderViewModel?, action: ActionViewModel?): Observable<Boolean> {
            return Observable.create(UpdateActionOnSubscribe(folder, action))
        }

        fun addAction(dieserId: Long, action: ActionViewModel?, folder: FolderViewModel?): Observable<Pair<String, String>> {
            return Observable.create(AddActionOnSubscribe(action, folder, dieserId))
        }

        fun getFolderFromKey(folderKey: String?): Observable<FolderViewModel?> {
            return Observable.create(GetFolderFromKeyOnSubscribe(folderKey))
        }

        fun getActionFromKey(folderKey: String?, actionKey: String?): Observable<ActionViewModel?> {
            return Observable.create(GetActionFromKeyOnSubscribe(folderKey, actionKey))
        }

        fun getCurrentDieserFolders(context: Context): Observable<ArrayList<FolderViewModel>> {
            val localDieserId = LogInActivity.getCurrentDieserId(PreferenceManager.getDefaultSharedPreferences(context))
            return getDieserFolders(localDieserId.toDouble())
        }

        fun getDieserFolders(dieserId: Double): Observable<ArrayList<FolderViewModel>> {
            return Observable.create(GetDieserFoldersOnSubscribe(dieserId))
        }

        /**
         * Builds the pool from the smiley list plus one people list and picks an index in the
         * range from 0 to size minus 1.
         */
        fun getRandomEmoji(sex: String?): String? {
            val emojiList = mutableListOf<String>()
            emojiList.addAll(Constants.emojiSmiley.asList())

            // Only the exact string "FEMALE" selects the female list; null (mapped to an empty
            // string), lowercase or any other value gets the male list.
            when (sex ?: "") {
                "FEMALE" -> {
                    emojiList.addAll(Constants.emojiPeopleFemale.asList())
                }
                else -> {
                    emojiList.addAll(Constants.emojiPeopleMale.asList())
                }
            }

            return emojiList[Random().nextInt(emojiList.size)]
        }

        fun convertDieseToFolder(dieserId: Long, dieses: ArrayList<Diese>, extras: Extras): Observable<Boolean> {
            return Observable.create(ConvertDieseToFolderOnSubscribe(dieses, dieserId, extras))
        }

        /**
         * For each of six raw types, gathers the ids of matching extras into a list under a fixed
         * key. Categories with no match are left out, so two PLACE extras with ids "a" and "b"
         * plus one FOOD extra "c" give {"place": ["a", "b"], "food": ["c"]}. Entries are filtered
         * by ActionViewModel.getExtraFromRawType, and list order follows what it returns.
         */
        fun computeExtraMap(extraObject: List<Extras.Extra>?): Map<String, Any> {
            val extrasMap = mutableMapOf<String, Any>()

            ActionViewModel.getExtraFromRawType(Extras.ExtraRawType.PLACE, extraObject).let {
                if (it.isNotEmpty()) {
                    val place = arrayListOf<Any?>()
                    it.forEach {
                        place.add(it.id)
                    }
                    extrasMap["place"] = place
                }
            }

            ActionViewModel.getExtraFromRawType(Extras.ExtraRawType.POSITION, extraObject).let {
                if (it.isNotEmpty()) {
                    val position = arrayListOf<Any?>()
                    it.forEach {
                        position.add(it.id)
                    }
                    extrasMap["position"] = position
                }
            }

            ActionViewModel.getExtraFromRawType(Extras.ExtraRawType.ACCESSORIES, extraObject).let {
                if (it.isNotEmpty()) {
                    val accessories = arrayListOf<Any?>()
                    it.forEach {
                        accessories.add(it.id)
                    }
                    extrasMap["accessories"] = accessories
                }
            }

            ActionViewModel.getExtraFromRawType(Extras.ExtraRawType.FOOD, extraObject).let {
                if (it.isNotEmpty()) {
                    val food = arrayListOf<Any?>()
                    it.forEach {
                        food.add(it.id)
                    }
                    extrasMap["food"] = food
                }
            }

            ActionViewModel.getExtraFromRawType(Extras.ExtraRawType.COSTUME, extraObject).let {
                if (it.isNotEmpty()) {
                    val costume = arrayListOf<Any?>()
                    it.forEach {
                        costume.add(it.id)
                    }
                    extrasMap["costume"] = costume
                }
            }

            ActionViewModel.getExtraFromRawType(Extras.ExtraRawType.SUPPORT, extraObject).let {
                if (it.isNotEmpty()) {
                    val support = arrayListOf<Any?>()
                    it.forEach {
                        support.add(it.id)
                    }
                    extrasMap["support"] = support
                }
            }

            return extrasMap
        }

        /**
         * Folder fields are read with safe casts, so a missing or differently typed value becomes
         * 0L or an empty string instead of failing. Each action entry, however, is cast to a map
         * with a hard cast, so an action stored as a non-map value throws ClassCastException.
         * Every parsed action gets folderKey as its folderKey.
         */
        internal fun parseFolder(folderKey: String, folderValue: Map<String, Any?>): FolderViewModel {
            // Collect folder data and parse actions
            val folder = FolderViewModel().apply {
                key = folderKey
                // The numbers use Long because the Firebase client returns whole numbers as Long,
                // which the safe casts rely on.
                dieserId = folderValue["user"] as? Long ?: 0L
                firstname = folderValue["firstname"] as? String ?: ""
                nickname = folderValue["nickname"] as? String ?: ""
                timestamp = folderValue["timestamp"] as? Long ?: 0L
                sex = folderValue["sex"] as? String ?: ""
                emoji = folderValue["emoji"] as? String ?: ""

                (folderValue["actions"] as? Map<String, Any>)?.forEach { actionEntry ->
                    parseAction(actionEntry.key, actionEntry.value as Map<String, Any>, folderKey).let {
                        actions.add(it)
                    }
                }
            }

            return folder
        }

        /**
         * Maps stored keys onto ActionViewModel fields with the same defaults as parseFolder. Two
         * keys differ from the field names: "resource_id" fills resourceId and "when" fills
         * moment.
         */
        internal fun parseAction(actionKey: String, action: Map<String, Any>, folderKey: String): ActionViewModel {
            return ActionViewModel().apply {
                key = actionKey
                this.folderKey = folderKey
                this.action = action["action"] as? String ?: ""
                this.comment = action["comment"] as? String ?: ""
                this.latitude = action["latitude"] as? Double ?: 0.0
                this.longitude = action["longitude"] as? Double ?: 0.0
                this.location = action["location"] as? String ?: ""
                this.duration = action["duration"] as? String ?: ""
                this.like = action["like"] as? String ?: ""
                this.style = action["style"] as? String ?: ""
                this.timestamp = action["timestamp"] as? Long ?: 0L
                this.resourceId = action["resource_id"] as? Long ?: 0L
                this.round = action["round"] as? Long ?: 0L
                this.orgasm = action["orgasm"] as? Long ?: 0L
                this.duration = action["duration"] as? String ?: ""
                this.condom = action["condom"] as? Boolean ?: false
                this.moment = action["when"] as? String ?: ""
                // The unchecked cast only confirms that the value is a Map; its contents are not
                // checked. An absent value becomes a new empty mutable map.
                this.extras = action["extras"] as? Map<String, ArrayList<String>> ?: mutableMapOf()
            }
        }

        /**
         * When diese.extras has ids, this rebuilds diese.extraObject. It reuses the existing list
         * or creates one and attaches it to the Diese, then adds every element of extras.all whose
         * non-null id equals one of those ids, in the order of diese.extras. A duplicate id on
         * either side adds the extra more than once. When diese.extras is null or empty, whatever
         * extraObject already holds is passed on unchanged.
         */
        internal fun computeExtra(diese: Diese, extras: Extras): Map<String, Any> {
            if (!diese.extras.isNullOrEmpty()) {
                val extraObject = diese.extraObject ?: arrayListOf<Extras.Extra>().apply { diese.extraObject = this }
                // Clearing first keeps repeated calls on the same Diese from stacking the same
                // extras again.
                extraObject.clear()
                diese.extras.forEach { dieseExtraId ->
                    extras.all.forEach { extra ->
                        if (dieseExtraId != null && extra.id != null && dieseExtraId == extra.id) {
                            extraObject.add(extra)
                        }
                    }
                }
            }

            // The map comes from diese.extraObject, so after this call the Diese holds the
            // resolved extras as a side effect.
            return computeExtraMap(diese.extraObject)
        }

    }
}
