// Stand-in for Smart&Soft's recyclerview SpanRecyclerViewWrapper (the library is not served): a row with a grid span size.
package com.smartnsoft.recyclerview;

/**
 * A row spanning several columns of a grid; see {@link SmartRecyclerAdapter#getSpanSizeForPosition(int)}.
 */
public abstract class SpanRecyclerViewWrapper<BusinessObjectClass>
    extends SmartRecyclerViewWrapper<BusinessObjectClass>
{

  private final int spanSize;

  public SpanRecyclerViewWrapper(BusinessObjectClass businessObject, int type, int layout, int spanSize)
  {
    super(businessObject, type, layout);
    this.spanSize = spanSize;
  }

  public final int getSpanSize()
  {
    return spanSize;
  }

}
