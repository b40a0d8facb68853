/*
 * Runs on the UI thread after the last one-to-one room's entry has been added, reaching the chat
 * fragment six parent hops away. It hides the progress bar and then either sorts the entries,
 * refreshes the adapter and shows search and list, or shows only the empty view when there are no
 * entries.
 */
package com.evnerel.dieselist.fragment

import android.view.View

class UsersRefreshRunnable(val parent: UsersListener) : Runnable {
    override fun run() {
        parent.parent.parent.parent.parent.parent.progressBar?.visibility = View.GONE
        if (parent.parent.parent.parent.parent.parent.wrappers.isNotEmpty()) {
            // Entries arrive in completion order, so sorting happens before the adapter redraws.
            parent.parent.parent.parent.parent.parent.sortWrappers(parent.parent.parent.parent.parent.parent.wrappers)
            parent.parent.parent.parent.parent.parent.smartRecyclerAdapter?.notifyDataSetChanged()
            parent.parent.parent.parent.parent.parent.emptyView?.visibility = View.GONE
            parent.parent.parent.parent.parent.parent.searchLayout?.visibility = View.VISIBLE
            parent.parent.parent.parent.parent.parent.recyclerView?.visibility = View.VISIBLE
            parent.parent.parent.parent.parent.parent.recyclerView?.bringToFront()
        } else {
            parent.parent.parent.parent.parent.parent.recyclerView?.visibility = View.GONE
            parent.parent.parent.parent.parent.parent.emptyView?.visibility = View.VISIBLE
            parent.parent.parent.parent.parent.parent.searchLayout?.visibility = View.GONE
            parent.parent.parent.parent.parent.parent.emptyView?.bringToFront()
        }

    }

}
