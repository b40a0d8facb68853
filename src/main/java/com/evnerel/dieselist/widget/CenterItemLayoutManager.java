/*
 * Horizontal or vertical linear layout that, after each layout pass, centers its children in the
 * RecyclerView by giving it equal left and right padding. When the children fill the width, the
 * padding is reset to zero.
 */
package com.evnerel.dieselist.widget;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class CenterItemLayoutManager extends LinearLayoutManager {

    private final RecyclerView recyclerView;

    public CenterItemLayoutManager(Context context, int orientation,
                                   final RecyclerView recyclerView) {
        super(context, orientation, false);
        this.recyclerView = recyclerView;
    }

    @Override
    public void onLayoutCompleted(RecyclerView.State state) {
        super.onLayoutCompleted(state);
        // Nothing to measure without children, so the padding is left as it is.
        if (getChildCount()>0) {
            // Posted so the padding change runs after the current layout pass ends, once the child
            // widths are final.
            recyclerView.post(new Runnable() {
                                  @Override
                                  public void run() {
                                      int totalItemWidth = 0;
                                      for (int i = 0; i < getChildCount(); i++) {
                                          totalItemWidth += getChildAt(i).getWidth();
                                      }
                                      // Center the items only when they don't fill the width
                                      int padding;
                                      if (totalItemWidth >= recyclerView.getWidth()) {
                                          padding = 0;
                                      } else {
                                          // Example: a 1000px wide view holding 600px of items
                                          // gets 500 - 300 = 200px of padding on each side.
                                          padding = Math.round(recyclerView.getWidth() / 2.0f - totalItemWidth / 2.0f);
                                      }
                                      recyclerView.setPadding(padding, 0, padding, 0);
                                      // Starts a new layout so the children are placed inside the
                                      // new padding.
                                      recyclerView.requestLayout();
                                  }
                              }
            );
        }
    }
}
