package com.evnerel.dieselist.adapter;

import android.app.Activity;
import android.view.View;

import com.smartnsoft.recyclerview.SmartRecyclerAttributes;

/**
 * A generic view holder.
 *
 * @param <BusinessObjectType>
 *          the class of the business object that will be associated with the view holder
 * @see SmartRecyclerAdapter#onCreateViewHolder(ViewGroup, int)
 * @see SmartRecyclerAdapter#onBindViewHolder(SmartRecyclerAttributes, int)
 */
public abstract class SmartPositionRecyclerAttributes<BusinessObjectType>
    extends SmartRecyclerAttributes {
  /**
   * Holder for SmartPositionRecyclerAdapter, which casts each holder it binds to this type. It
   * then calls update() with the activity, the business object and the position of the row being
   * bound.
   */
  public SmartPositionRecyclerAttributes(View itemView) {
    super(itemView);
  }

  /**
   * Updates the {@link View} of this view holder from the business object instance.
   *
   * @param activity       the bound activity
   * @param businessObject the business object that should be used in order to update the {@code view}
   * @param position       the position of this viewHolder inside the {@link RecyclerView}, the same position as  the one provided to {@link SmartRecyclerAdapter#onBindViewHolder(SmartRecyclerAttributes, int)}
   * @see SmartRecyclerAdapter#onBindViewHolder(SmartRecyclerAttributes, int)
   */
  public abstract void update(Activity activity, BusinessObjectType businessObject, int position);
}
