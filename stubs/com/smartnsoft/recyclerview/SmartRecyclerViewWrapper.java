// Stand-in for Smart&Soft's recyclerview SmartRecyclerViewWrapper (the library is not served): a row of a SmartRecyclerAdapter.
package com.smartnsoft.recyclerview;

import android.app.Activity;
import android.view.View;

/**
 * Holds the business object of one row, with its view type and its layout; rows of one type share one layout.
 */
public abstract class SmartRecyclerViewWrapper<BusinessObjectClass>
{

  private final BusinessObjectClass businessObject;

  private final int type;

  private final int layout;

  /**
   * @param type   the view type of the row
   * @param layout the layout resource inflated for the row
   */
  public SmartRecyclerViewWrapper(BusinessObjectClass businessObject, int type, int layout)
  {
    this.businessObject = businessObject;
    this.type = type;
    this.layout = layout;
  }

  public final BusinessObjectClass getBusinessObject()
  {
    return businessObject;
  }

  public final int getType()
  {
    return type;
  }

  public final int getLayout()
  {
    return layout;
  }

  /**
   * @return the stable id of the row
   */
  public final long getId()
  {
    return getId(businessObject);
  }

  /**
   * @return the {@link SmartRecyclerAttributes} that will hold the freshly inflated row view
   */
  protected abstract Object extractNewViewAttributes(Activity activity, View view, BusinessObjectClass businessObject);

  /**
   * @return by default the identity hash code of the business object, 0 for none
   */
  protected long getId(BusinessObjectClass businessObject)
  {
    return businessObject == null ? 0 : System.identityHashCode(businessObject);
  }

  final SmartRecyclerAttributes<?> createViewAttributes(Activity activity, View view)
  {
    return (SmartRecyclerAttributes<?>) extractNewViewAttributes(activity, view, businessObject);
  }

}
