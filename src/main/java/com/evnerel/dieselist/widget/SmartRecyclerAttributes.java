package com.evnerel.dieselist.widget;

import android.app.Activity;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * This class needs to be extended to provide a representation of a cell contained in a {@link androidx.recyclerview.widget.RecyclerView}. Extensions are intended to be defined accordingly to the cell's representation.
 */
public abstract class SmartRecyclerAttributes<BusinessObjectType>
  extends RecyclerView.ViewHolder
{

  /**
   * Stays null until setIntentFilterCategory is called. Subclasses read it when they update the
   * cell.
   */
  protected String intentFilterCategory;

  public SmartRecyclerAttributes(View view)
  {
    super(view);
  }

  /**
   * Can be set at any time after construction. The value is stored as given.
   */
  public void setIntentFilterCategory(String intentFilterCategory)
  {
    this.intentFilterCategory = intentFilterCategory;
  }

  /**
   * This is the method which needs to be overriden by implementing sub classes. It provides the intelligence needed to update in a rich and efficient way the displayed UI.
   *
   * @param businessObject       the business object whom to display the data of
   * @param businessObjectUpdate <code>true</code> if the cell should be updated, <code>false</code> otherwise
   */
  abstract public void update(Activity activity, BusinessObjectType businessObject, boolean businessObjectUpdate);

}
