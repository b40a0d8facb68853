/*
 * Extends the recycler adapter with a broadcast channel: holders that implement Observer join the
 * observable when their view is attached and leave it when the view is detached, so a message sent
 * through observable reaches only the rows on screen, synchronously on the sending thread.
 */
package com.evnerel.dieselist.wrappers;

import android.app.Activity;
import android.view.LayoutInflater;

import com.smartnsoft.recyclerview.SmartRecyclerAdapter;
import com.smartnsoft.recyclerview.SmartRecyclerAttributes;
import com.smartnsoft.recyclerview.SmartRecyclerViewWrapper;

import java.util.Observable;
import java.util.Observer;

/**
 * An adapter through which the screen talks to its rows: every row on screen whose attributes are
 * an {@link Observer} receives what is given to {@code observable.notifyObservers(Object)}.
 */
public class SmartAdapterObservableAdapter extends SmartRecyclerAdapter {

  /**
   * An Observable that always notifies, so that notifyObservers needs no setChanged first.
   */
  public static class AdapterObservable extends Observable {

    @Override
    public void notifyObservers(Object arg) {
      // java.util.Observable sends nothing unless its changed flag is set, and it clears the flag
      // after each send, so the flag is set before every call.
      setChanged();
      super.notifyObservers(arg);
    }

  }

  public final AdapterObservable observable = new AdapterObservable();

  public SmartAdapterObservableAdapter(Activity activity, LayoutInflater layoutInflater) {
    super(activity, layoutInflater);
  }

  /**
   * Inserts the wrapper in the list only; the caller sends notifyItemInserted itself.
   */
  public void addItem(int position, SmartRecyclerViewWrapper<?> wrapper) {
    // wrappers is the adapter's own list; until notifyItemInserted is sent, the recycler view does
    // not know the later positions have moved.
    wrappers.add(position, wrapper);
  }

  @Override
  public void onViewAttachedToWindow(SmartRecyclerAttributes<?> holder) {
    super.onViewAttachedToWindow(holder);
    if (holder instanceof Observer) {
      observable.addObserver((Observer) holder);
    }
  }

  @Override
  public void onViewDetachedFromWindow(SmartRecyclerAttributes<?> holder) {
    super.onViewDetachedFromWindow(holder);
    if (holder instanceof Observer) {
      observable.deleteObserver((Observer) holder);
    }
  }

}
