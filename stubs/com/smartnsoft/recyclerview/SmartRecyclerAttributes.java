// Stand-in for Smart&Soft's recyclerview SmartRecyclerAttributes (the library is not served): the view holder of a row.
package com.smartnsoft.recyclerview;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The view holder of a row, created by {@link SmartRecyclerViewWrapper#extractNewViewAttributes(Activity, View, Object)}
 * and refreshed by the adapter through {@link #update(Activity, Object, boolean)}.
 */
public abstract class SmartRecyclerAttributes<BusinessObjectClass>
    extends RecyclerView.ViewHolder
{

  public SmartRecyclerAttributes(View itemView)
  {
    super(itemView);
  }

  /**
   * Shows the business object in the row.
   *
   * @param isSelected whether the adapter has the row selected
   */
  public abstract void update(Activity activity, BusinessObjectClass businessObject, boolean isSelected);

}
