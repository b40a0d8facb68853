/*
 * Extends the selector adapter so that row holders of type ChatFragment.RoomAttributes are told
 * when their view leaves the window or is recycled, after the base class has handled the event.
 * Other holder types get only the base handling.
 */
package com.evnerel.dieselist.adapter;

import android.app.Activity;
import android.view.LayoutInflater;

import com.evnerel.dieselist.fragment.ChatFragment;
import com.smartnsoft.recyclerview.SmartRecyclerAttributes;

public class SmartChatRoomRecyclerAdapter extends SmartSelectorRecyclerAdapter {
    public SmartChatRoomRecyclerAdapter(Activity activity, LayoutInflater inflater) {
        super(activity, inflater);
    }

    public void onViewDetachedFromWindow(SmartRecyclerAttributes holder) {
        super.onViewDetachedFromWindow(holder);
        ChatFragment.RoomAttributes attributes;
        // The instanceof check lets room rows share the adapter with other row types, and it is
        // false for null, so any other holder is skipped.
        if (holder instanceof ChatFragment.RoomAttributes) {
            attributes = (ChatFragment.RoomAttributes)holder;
            attributes.onViewDetachedFromWindow();
        }

    }

    public void onViewRecycled(SmartRecyclerAttributes holder) {
        super.onViewRecycled(holder);
        ChatFragment.RoomAttributes attributes;
        if (holder instanceof ChatFragment.RoomAttributes) {
            attributes = (ChatFragment.RoomAttributes)holder;
            attributes.onViewRecycled();
        }

    }
}
