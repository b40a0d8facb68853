/*
 * Holds one recorded action as a serializable set of mutable fields, plus stateless helpers that
 * search lists of Extra by type, raw type or id. Each helper treats a null list as no data and
 * returns either null or an empty list, depending on the helper. None of them changes the list
 * passed in.
 */
package com.evnerel.dieselist.viewmodel

import com.evnerel.dieselist.viewmodel.Extras.Extra
import com.evnerel.dieselist.viewmodel.Extras.ExtraRawType
import com.evnerel.dieselist.viewmodel.Extras.ExtraType
import java.io.Serializable
import java.util.LinkedHashMap

class ActionViewModel : Serializable {
    /**
     * Maps the stored like string to a LikeType. An empty string falls back to NORMAL; any other
     * value is looked up by constant name, so it must match a name exactly, including case.
     */
    fun getLikeValue(like: String): Diese.LikeType {
        return if (like.isEmpty()) {
            Diese.LikeType.NORMAL
        } else {
            Diese.LikeType.valueOf(like)
        }

    }

    var key: String? = null
    var resourceId: Long = 0
    var folderKey: String = ""
    var action: String = ""
    var style: String = ""
    var like: String = ""
    var position: Int = 0
    var number: Int = 0
    var round: Long = 0
    var timestamp: Long = 0
    var location: String = ""
    var city: String = ""
    var country: String = ""
    var longitude: Double = 0.toDouble()
    var latitude: Double = 0.toDouble()
    var comment: String = ""
    var condom: Boolean = false
    var orgasm: Long = 0
    /**
     * Starts as a LinkedHashMap, so insertion order is kept until another Map is assigned.
     */
    var extras: Map<String, ArrayList<String>> = LinkedHashMap()
    var extraObjects: ArrayList<Extra>? = null
    var duration: String = ""
    var moment: String = ""

    /**
     * A zero in either coordinate counts as unset, so latitude 0.0 with longitude 12.5 reports no
     * location.
     */
    fun hasLocation(): Boolean {
        return this.latitude != 0.0 && this.longitude != 0.0
    }

    companion object {
        //Get the place type
        fun getExtraPlaceType(extraObject: List<Extra>?): Extra? {
            if (extraObject == null) return null
            // Returns the first entry in list order whose type is one of the four place types, or
            // null if none is.
            return extraObject.firstOrNull { it.type == ExtraType.BUILDING || it.type == ExtraType.HOME || it.type == ExtraType.PUBLIC_PLACE || it.type == ExtraType.INCREDIBLE }
        }

        @Synchronized
        fun clear(type: ExtraRawType, extraObject: List<Extra>?): ArrayList<Extra>? {
            if (extraObject == null) return null
            // Removes from a copy while iterating the original, so the walked list is never
            // modified and the input stays untouched.
            val clearList = ArrayList(extraObject)
            for (e in extraObject) {
                if (e.type!!.extraRawType == type) {
                    clearList.remove(e)
                }
            }
            return ArrayList(clearList)
        }


        /**
         * Matches the type exactly and keeps list order; a null list yields an empty list.
         */
        fun getExtrasFromType(type: ExtraType, extraObject: ArrayList<Extra>?): ArrayList<Extra> {
            val extras = ArrayList<Extra>()
            if (extraObject == null) return extras
            for (e in extraObject) {
                if (e.type == type) extras.add(e)
            }
            return extras
        }

        //Get all raw type
        fun getExtraFromRawType(type: ExtraRawType, extraObject: List<Extra>?): ArrayList<Extra> {
            val extras = ArrayList<Extra>()
            if (extraObject == null) return extras
            for (e in extraObject) {
                // Entries without a type are skipped here.
                if (e.type == null) continue
                if (e.type!!.extraRawType == type) {
                    extras.add(e)
                }
            }
            return extras
        }

        fun getExtraFromId(id: String, extras: List<Extra>?): Extra? {
            if (extras == null) return null
            for (e in extras) {
                // The comparison ignores case, and the first match wins.
                if (e.id.lowercase() == id.lowercase()) {
                    return e
                }
            }
            return null
        }

        /**
         * Results follow the order of ids, not of extras. A repeated id, or an id shared by
         * several extras, adds each match again, and matching here is case-sensitive.
         */
        fun getExtraFromIds(extras: ArrayList<Extra>?, ids: ArrayList<String>): ArrayList<Extra>? {
            val results = ArrayList<Extra>()
            // Unlike getExtrasFromType, a null list gives null here.
            if (extras == null) return null
            for (s in ids) {
                extras
                        .filter { s == it.id }
                        .forEach { results.add(it) }
            }
            return results
        }
    }

}
