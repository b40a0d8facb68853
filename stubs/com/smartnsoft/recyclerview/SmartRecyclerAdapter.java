// Stand-in for Smart&Soft's recyclerview SmartRecyclerAdapter (the library is not served): a RecyclerView adapter over wrappers.
package com.smartnsoft.recyclerview;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Shows a list of {@link SmartRecyclerViewWrapper}s: each row gets the view type and layout of its wrapper, its view
 * holder from the wrapper, and is bound through {@link SmartRecyclerAttributes#update(Activity, Object, boolean)}.
 */
public class SmartRecyclerAdapter
    extends RecyclerView.Adapter<SmartRecyclerAttributes<?>>
{

  protected final Activity activity;

  protected final LayoutInflater layoutInflater;

  protected List<SmartRecyclerViewWrapper<?>> wrappers = new ArrayList<>();

  public SmartRecyclerAdapter(Activity activity, LayoutInflater layoutInflater)
  {
    this(activity, layoutInflater, false);
  }

  /**
   * @param hasStableIds when {@code true}, the item ids are the wrappers' {@link SmartRecyclerViewWrapper#getId()}
   */
  public SmartRecyclerAdapter(Activity activity, LayoutInflater layoutInflater, boolean hasStableIds)
  {
    this.activity = activity;
    this.layoutInflater = layoutInflater;
    setHasStableIds(hasStableIds);
  }

  public List<? extends SmartRecyclerViewWrapper<?>> getWrappers()
  {
    return wrappers;
  }

  /**
   * Replaces the rows with a copy of the given list; call one of the {@code notify} methods afterwards.
   */
  public void setWrappers(List<? extends SmartRecyclerViewWrapper<?>> wrappers)
  {
    this.wrappers = new ArrayList<>(wrappers);
  }

  /**
   * @return the span size of the row, as given by a {@link SpanRecyclerViewWrapper}, 1 for other rows
   */
  public int getSpanSizeForPosition(int position)
  {
    final SmartRecyclerViewWrapper<?> wrapper = wrappers.get(position);
    return wrapper instanceof SpanRecyclerViewWrapper ? ((SpanRecyclerViewWrapper<?>) wrapper).getSpanSize() : 1;
  }

  @Override
  public int getItemCount()
  {
    return wrappers.size();
  }

  @Override
  public int getItemViewType(int position)
  {
    return wrappers.get(position).getType();
  }

  @Override
  public long getItemId(int position)
  {
    return hasStableIds() ? wrappers.get(position).getId() : RecyclerView.NO_ID;
  }

  /**
   * Inflates the layout of the first row of that view type and asks its wrapper for the view holder.
   */
  @Override
  public SmartRecyclerAttributes<?> onCreateViewHolder(ViewGroup parent, int viewType)
  {
    for (SmartRecyclerViewWrapper<?> wrapper : wrappers)
    {
      if (wrapper.getType() == viewType)
      {
        final View view = layoutInflater.inflate(wrapper.getLayout(), parent, false);
        return wrapper.createViewAttributes(activity, view);
      }
    }
    throw new IllegalStateException("No wrapper with the view type " + viewType);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void onBindViewHolder(SmartRecyclerAttributes<?> viewHolder, int position)
  {
    ((SmartRecyclerAttributes<Object>) viewHolder).update(activity, wrappers.get(position).getBusinessObject(), false);
  }

}
