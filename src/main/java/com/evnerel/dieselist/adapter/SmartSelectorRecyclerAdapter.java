/*
 * Keeps a set of selected wrapper ids beside the sorted wrappers list and gives each row its
 * membership when it is bound. Toggling flips membership, then redraws the row found by a linear
 * id scan; the key and wrapper lookups reuse that scan. The move and remove helpers change only
 * the list, so callers must send the matching notify call.
 */
package com.evnerel.dieselist.adapter;

import android.app.Activity;
import android.view.LayoutInflater;

import com.smartnsoft.recyclerview.SmartRecyclerAttributes;
import com.smartnsoft.recyclerview.SmartRecyclerViewWrapper;

import java.util.HashSet;
import java.util.Set;

/**
 * A sortable adapter whose rows can be selected. A row is known by its wrapper's id
 * (SmartRecyclerViewWrapper.getId()). The selection is kept by id, so it survives setWrappers
 * and moves, and each row receives it as the isSelected argument of its attributes' update().
 */
public class SmartSelectorRecyclerAdapter extends SmartSortRecyclerAdapter {

  /**
   * Ids, not positions, so the selection follows rows through sorting, moves and new wrapper
   * lists.
   */
  private final Set<Long> selectedIds = new HashSet<>();

  public SmartSelectorRecyclerAdapter(Activity activity, LayoutInflater layoutInflater) {
    super(activity, layoutInflater);
  }

  /**
   * @param hasStableIds when true, the RecyclerView item ids are the wrappers' ids
   */
  public SmartSelectorRecyclerAdapter(Activity activity, LayoutInflater layoutInflater, boolean hasStableIds) {
    super(activity, layoutInflater);
    setHasStableIds(hasStableIds);
  }

  /**
   * Selects the row with this id, or unselects it when it was selected, and redraws that row.
   */
  public void toggleItemSelectedState(long itemId) {
    // remove returns false when the id was absent, so a single call decides the toggle; the set
    // changes even when no row has that id, which only skips the redraw.
    if (!selectedIds.remove(itemId)) {
      selectedIds.add(itemId);
    }
    final int position = getPositionById(itemId);
    if (position != -1) {
      notifyItemChanged(position);
    }
  }

  /**
   * The same for an id given as an int (a hash code), widened the way the wrappers' getId() widen it.
   */
  public void toggleItemSelectedState(int itemId) {
    // Widening keeps the value, so the int id 42 and the long id 42L toggle the same entry.
    toggleItemSelectedState((long) itemId);
  }

  /**
   * The rows that know themselves by a key take the identity hash code of that key as their id
   * (see ChatFragment.RoomWrappers.getId), so the key must be the very String the row holds.
   *
   * @return the position of the row of that key, or null when no row has it
   */
  public Integer getItemPositionByKey(String key) {
    final int position = getPositionById(System.identityHashCode(key));
    return position == -1 ? null : position;
  }

  /**
   * @return the wrapper whose id is the given one, or null when no row has it
   */
  public SmartRecyclerViewWrapper<?> getItemWrapper(int itemId) {
    final int position = getPositionById(itemId);
    return position == -1 ? null : wrappers.get(position);
  }

  /**
   * Moves the wrapper in the list only; the caller sends notifyItemMoved itself.
   */
  public void notifyWrapperMoved(int fromPosition, int toPosition) {
    // The target index applies after the removal: with [A, B, C], moving 0 to 2 gives [B, C] and
    // then [B, C, A].
    wrappers.add(toPosition, wrappers.remove(fromPosition));
  }

  /**
   * Removes the wrapper from the list only; the caller sends notifyItemRemoved itself.
   */
  public void removeItem(int position) {
    wrappers.remove(position);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void onBindViewHolder(SmartRecyclerAttributes<?> viewHolder, int position) {
    final SmartRecyclerViewWrapper<?> wrapper = wrappers.get(position);
    ((SmartRecyclerAttributes<Object>) viewHolder).update(activity, wrapper.getBusinessObject(), selectedIds.contains(wrapper.getId()));
  }

  /**
   * Linear scan in list order; if two wrappers share an id, the first one wins.
   */
  private int getPositionById(long itemId) {
    for (int position = 0; position < wrappers.size(); position++) {
      if (wrappers.get(position).getId() == itemId) {
        return position;
      }
    }
    return -1;
  }

}
