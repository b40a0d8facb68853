/*
 * Fades a ColorDrawable in while the fragment's scroll view moves across the profile view.
 */
package com.evnerel.dieselist.fragment

import android.graphics.drawable.ColorDrawable
import android.view.ViewTreeObserver

internal class ToolbarScrollListener(private val drawable: ColorDrawable, private val fragment: ActionDetailFragment) : ViewTreeObserver.OnScrollChangedListener {

  override fun onScrollChanged() {
    fragment.scrollView?.run {
      val scrollY = scrollY
      if (scrollY < (fragment.profile?.height ?: 1)) {
        // With profile height 400, scrollY 200 gives alpha 127; at 400 and beyond, the alpha stays
        // unchanged.
        drawable.alpha = (scrollY / (fragment.profile?.height ?: 1).toFloat() * 255).toInt()
      }
    }
  }
}
