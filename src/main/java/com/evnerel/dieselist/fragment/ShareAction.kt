/*
 * Serializable holder of an action type, a dieser id, a changeable resource id and a time.
 */
package com.evnerel.dieselist.fragment

import com.evnerel.dieselist.messaging.message.messageItem.action.ActionViewHolder

import java.io.Serializable

class ShareAction (val actionType: ActionViewHolder.ActionType, val currentDieserId: Long, var resource_id: Long, val time:Long):Serializable{



}
