// Part of the Places compat stand-in: the DataBuffer behind its buffers, holding a list.
package com.google.android.libraries.places.compat;

import android.os.Bundle;

import com.google.android.gms.common.data.DataBuffer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

abstract class ListDataBuffer<T>
    implements DataBuffer<T>
{

  private final List<T> items;

  private boolean released;

  ListDataBuffer(List<T> items)
  {
    this.items = new ArrayList<>(items);
  }

  /** 0 once released. */
  @Override
  public int getCount()
  {
    return released ? 0 : items.size();
  }

  @Override
  public T get(int position)
  {
    if (released)
    {
      throw new IllegalStateException("The buffer has been released");
    }
    return items.get(position);
  }

  @Override
  public Bundle getMetadata()
  {
    return null;
  }

  @Override
  public void close()
  {
    release();
  }

  @Override
  public boolean isClosed()
  {
    return released;
  }

  @Override
  public Iterator<T> iterator()
  {
    return released ? Collections.emptyIterator() : Collections.unmodifiableList(items).iterator();
  }

  /**
   * Hands out the stored items themselves, unlike the library's single-reference iterator, which
   * reuses one object from one next() call to the next.
   */
  @Override
  public Iterator<T> singleRefIterator()
  {
    return iterator();
  }

  @Override
  public void release()
  {
    released = true;
  }

}
