package com.evnerel.dieselist.adapter;

import android.content.Context;

import com.smartnsoft.recyclerview.SmartRecyclerViewWrapper;

import java.util.List;

/**
 * A simple generic holder that associates business object class to a layout identifier.
 *
 * @param <BusinessObjectClass> the class of the business object which {@link Class} instance will help to easily retrieve its associated layout.
 * @see SmartRecyclerAdapter
 */
public abstract class SmartSortRecyclerViewWrapper<BusinessObjectClass> extends SmartRecyclerViewWrapper<BusinessObjectClass> {


  /**
   * Builds a holder, associating a {@link ViewGroup view} to a business object instance and a view type.
   *
   * <p>
   * This is used in order to be able for an auto-managed {@link RecyclerView.Adapter} to know what kind of {@link SmartRecyclerViewWrapper view} it should use for a given business object instance.
   * </p>
   *
   * @param businessObject the business object associated to the view holder
   * @param viewType       the view type identifier applied to the row
   * @param rowLayoutId    the layout identifier applied to the row
   */
  public SmartSortRecyclerViewWrapper(BusinessObjectClass businessObject, int viewType, int rowLayoutId) {
    // The sort adapter's animateTo matches these wrappers by equals(). How equality is defined
    // therefore decides which rows move rather than being removed and inserted again.
    super(businessObject, viewType, rowLayoutId);
  }

  /**
   * Returns the texts this row offers for sorting, built with the given Context. Each subclass
   * chooses which strings of its business object to return.
   */
  public abstract List<String> getSortedText(Context context);

}
