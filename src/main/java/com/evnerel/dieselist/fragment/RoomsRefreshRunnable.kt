/*
 * Runs on the UI thread once the last group room has been added. It hides the progress bar and, if
 * the chat fragment has entries, sorts them, refreshes the adapter and shows search and list;
 * otherwise it shows the empty view in their place.
 */
package com.evnerel.dieselist.fragment

import android.view.View

class RoomsRefreshRunnable(val parent: RoomValueListener) : Runnable {
    override fun run() {
        parent.parent.parent.parent.progressBar?.visibility = View.GONE
        if (parent.parent.parent.parent.wrappers.isNotEmpty()) {
            // Sorting comes before notifyDataSetChanged so that the redraw sees the new order.
            parent.parent.parent.parent.sortWrappers(parent.parent.parent.parent.wrappers)
            parent.parent.parent.parent.smartRecyclerAdapter?.notifyDataSetChanged()
            parent.parent.parent.parent.emptyView?.visibility = View.GONE
            parent.parent.parent.parent.searchLayout?.visibility = View.VISIBLE
            parent.parent.parent.parent.recyclerView?.visibility = View.VISIBLE
            parent.parent.parent.parent.recyclerView?.bringToFront()
        } else {
            parent.parent.parent.parent.recyclerView?.visibility = View.GONE
            parent.parent.parent.parent.emptyView?.visibility = View.VISIBLE
            parent.parent.parent.parent.searchLayout?.visibility = View.GONE
            parent.parent.parent.parent.emptyView?.bringToFront()
        }

    }

}
