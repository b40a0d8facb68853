/*
 * Brings the adapter's wrappers list in line with a new list of models through item-level
 * notifications, so the RecyclerView can animate each change instead of redrawing every row.
 * animateTo runs removals, then additions, then moves. Each step edits wrappers and fires the
 * matching notify call, and each step's indices depend on the list the earlier steps left behind.
 */
package com.evnerel.dieselist.adapter;

import android.app.Activity;
import android.view.LayoutInflater;

import com.smartnsoft.recyclerview.SmartRecyclerAdapter;
import com.smartnsoft.recyclerview.SmartRecyclerViewWrapper;

import java.util.List;

public class SmartSortRecyclerAdapter extends SmartRecyclerAdapter {

  public SmartSortRecyclerAdapter(Activity activity, LayoutInflater layoutInflater) {
    super(activity, layoutInflater);
  }

  public void animateTo(List<? extends SmartRecyclerViewWrapper<?>> models) {
    applyAndAnimateRemovals(models);
    applyAndAnimateAdditions(models);
    applyAndAnimateMovedItems(models);
  }

  private void applyAndAnimateRemovals(List<? extends SmartRecyclerViewWrapper<?>> newModels) {
    // Walks backwards so that removing index i does not shift the indices still to be visited.
    for (int i = wrappers.size() - 1; i >= 0; i--) {
      final SmartRecyclerViewWrapper<?> model = wrappers.get(i);
      // Membership is decided by contains, which uses the wrappers' equals.
      if (!newModels.contains(model)) {
        removeItemfromPosition(i);
      }
    }
  }

  private void applyAndAnimateAdditions(List<? extends SmartRecyclerViewWrapper<?>> newModels) {
    for (int i = 0, count = newModels.size(); i < count; i++) {
      final SmartRecyclerViewWrapper<?> model = newModels.get(i);
      if (!wrappers.contains(model)) {
        // Removals have already run, so i lines up with the target order: for wrappers [A,C] and
        // new models [A,B,C], B is inserted at 1, giving [A,B,C].
        addItemToPosition(i, model);
      }
    }
  }

  private void applyAndAnimateMovedItems(List<? extends SmartRecyclerViewWrapper<?>> newModels) {
    for (int toPosition = newModels.size() - 1; toPosition >= 0; toPosition--) {
      final SmartRecyclerViewWrapper<?> model = newModels.get(toPosition);
      final int fromPosition = wrappers.indexOf(model);
      // Skips models not found in wrappers (index -1) and models already at their target index.
      if (fromPosition >= 0 && fromPosition != toPosition) {
        moveItem(fromPosition, toPosition);
      }
    }
  }

  public SmartRecyclerViewWrapper<?> removeItemfromPosition(int position) {
    final SmartRecyclerViewWrapper<?> model = wrappers.remove(position);
    notifyItemRemoved(position);
    return model;
  }

  public void addItemToPosition(int position, SmartRecyclerViewWrapper<?> model) {
    wrappers.add(position, model);
    notifyItemInserted(position);
  }

  public void moveItem(int fromPosition, int toPosition) {
    final SmartRecyclerViewWrapper<?> model = wrappers.remove(fromPosition);
    wrappers.add(toPosition, model);
    notifyItemMoved(fromPosition, toPosition);
  }

  public void notifyRemoveEach() {
    // Sends one removal notice per index but leaves wrappers unchanged.
    for (int position = 0; position < wrappers.size(); position ++) {
      notifyItemRemoved(position);
    }
  }

  public void notifyAddEach() {
    for (int position = 0; position < wrappers.size(); position ++) {
      notifyItemInserted(position);
    }
  }


}
