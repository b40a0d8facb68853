/*
 * Keeps the CustomRelativeWrapper map overlay aligned with the map row while the RecyclerView
 * scrolls. Each scroll posts work that adds dy to MapAttributes.totalYScrolled and recomputes the
 * wrapper's y. A wrapper no taller than the list always tracks the row. A taller one tracks it
 * while the row is fully inside the list, and otherwise is pinned to the top or bottom.
 */
package com.evnerel.dieselist.fragment

import androidx.recyclerview.widget.RecyclerView
import com.evnerel.dieselist.widget.CustomRelativeWrapper
import com.smartnsoft.droid4me.app.Smartable

internal class MapScrollListener(private val attributes: ActionDetailFragment.MapAttributes, private val customRelativeWrapper: CustomRelativeWrapper) : RecyclerView.OnScrollListener() {

  override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
    super.onScrolled(recyclerView, dx, dy)

    // The Runnable runs later on the UI thread, after this scroll callback returns.
    attributes.mapLayout.post(object : Runnable {
      override fun run() {
        attributes.totalYScrolled = attributes.totalYScrolled + dy
        // The map's own height is the row height minus the place and where sections.
        val mapHeight = attributes.itemView.height - attributes.placeLayout.height - attributes.whereLayout.height
        val itemViewY = (attributes.itemView.y + attributes.whereLayout.height + attributes.placeLayout.height).toFloat()
        // Example: list 1000, wrapper 400, mapHeight 300, itemViewY 350 gives 600 / 700 * 350 =
        // 300.
        val fullScroll = (recyclerView.height - customRelativeWrapper.height).toFloat() / (recyclerView.height - mapHeight) * itemViewY
        //DIRTY TRICK TO MAKE MAP APPEARS ON SCREEN DEPENDING OF ITS POSITION IN RECYCLERVIEW

        if (customRelativeWrapper.height <= recyclerView.height) {
          customRelativeWrapper.y=fullScroll
        } else {
          if (itemViewY >= 0 && itemViewY <= recyclerView.height - attributes.itemView.height) {
            customRelativeWrapper.y=fullScroll
          } else {
            // If the row has scrolled above the list, pin to 0; otherwise align the wrapper's
            // bottom with the list's bottom.
            if (itemViewY < 0) {
              customRelativeWrapper.y=0f
            } else {
              customRelativeWrapper.y=(recyclerView.height - customRelativeWrapper.height).toFloat()
            }
          }
        }
        if (Smartable.log.isDebugEnabled) {
          Smartable.log.debug("TotalYScrolled :" + attributes.totalYScrolled)
          Smartable.log.debug("map Y :" + customRelativeWrapper.y)
        }
      }
    })
  }
}
