/*
 * Orders CalendarFragment.ViewModelContainer items by action timestamp, newest first.
 */
package com.evnerel.dieselist.fragment

import kotlin.comparisons.compareValues

class ActionTimestampComparator<T> : Comparator<T> {

    // Newest action first
    override fun compare(
            first: T,
            second: T
    ): Int {
        // Arguments are swapped to reverse the order, so null timestamps sort last. Every element
        // must be a ViewModelContainer or the casts throw.
        return compareValues((second as CalendarFragment.ViewModelContainer).actionViewModel?.timestamp, (first as CalendarFragment.ViewModelContainer).actionViewModel?.timestamp)
    }
}
