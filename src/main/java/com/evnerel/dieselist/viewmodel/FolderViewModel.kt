/*
 * Serializable holder for one folder's identity fields and its ordered list of ActionViewModel
 * entries, which starts empty rather than null.
 */
package com.evnerel.dieselist.viewmodel

import java.io.Serializable

class FolderViewModel : Serializable {
    var key: String? = null
    var dieserId: Long = 0
    var timestamp: Long = 0
    var firstname: String? = ""
    var nickname: String? = ""
    var sex: String? = ""
    var actions: ArrayList<ActionViewModel> = ArrayList()
    var emoji: String? = ""
}
