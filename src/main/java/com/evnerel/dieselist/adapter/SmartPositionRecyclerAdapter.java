/*
 * A recycler adapter that also hands each row holder its bind position, along with the business
 * object taken from the wrappers list at that position. Both constructors only forward to
 * SmartRecyclerAdapter; the three-argument one also passes hasStableIds through.
 */
package com.evnerel.dieselist.adapter;

import android.app.Activity;
import android.view.LayoutInflater;

import com.smartnsoft.recyclerview.SmartRecyclerAdapter;
import com.smartnsoft.recyclerview.SmartRecyclerAttributes;

public class SmartPositionRecyclerAdapter extends SmartRecyclerAdapter {

  public SmartPositionRecyclerAdapter(Activity activity, LayoutInflater layoutInflater) {
    super(activity, layoutInflater);
  }

  /**
   * See {@link SmartRecyclerAdapter#SmartRecyclerAdapter(Activity, LayoutInflater)}
   *
   * @param activity
   *          the activity associated with the instance
   * @param layoutInflater
   *          the {@link LayoutInflater} that is used to inflate the rows' view hierarchy
   * @param hasStableIds
   *          {@link RecyclerView.Adapter#hasStableIds()}
   */
  public SmartPositionRecyclerAdapter(Activity activity, LayoutInflater layoutInflater, boolean hasStableIds) {
    super(activity, layoutInflater, hasStableIds);
  }

  /**
   * The position indexes wrappers directly, so it must be within the list's range when the
   * RecyclerView binds.
   */
  @Override
  public void onBindViewHolder(SmartRecyclerAttributes viewHolder, int position) {
    // Every holder bound here must extend SmartPositionRecyclerAttributes, or the cast below
    // throws ClassCastException. The bind position is passed to update() along with the business
    // object.
    final Object businessObject = wrappers.get(position).getBusinessObject();
    ((SmartPositionRecyclerAttributes) viewHolder).update(activity, businessObject,  position);
  }
}
