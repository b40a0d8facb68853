/*
 * Orders room list wrappers by room timestamp, newest first.
 */
package com.evnerel.dieselist.fragment

import com.evnerel.dieselist.adapter.SmartSortRecyclerViewWrapper

object RoomWrapperComparator : Comparator<SmartSortRecyclerViewWrapper<*>> {

    override fun compare(smartSortRecyclerViewWrapper: SmartSortRecyclerViewWrapper<*>, t1: SmartSortRecyclerViewWrapper<*>): Int {
        // Both business objects must be ChatFragment.RoomBusinessObjectWrapper, or the casts
        // throw.
        val roomWrapper = smartSortRecyclerViewWrapper.businessObject as ChatFragment.RoomBusinessObjectWrapper
        val otherRoomWrapper = t1.businessObject as ChatFragment.RoomBusinessObjectWrapper

        // Timestamps 10 and 7 give -1, so 10 sorts first; equal timestamps give 0.
        return if (roomWrapper.timestamp >= otherRoomWrapper.timestamp) {
            if (roomWrapper.timestamp == otherRoomWrapper.timestamp) {
                0
            } else -1
        } else {
            1
        }
    }
}
