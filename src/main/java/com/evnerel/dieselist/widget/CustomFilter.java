/*
 * A Filter whose filtering step returns null and whose publishing step does nothing, so it yields
 * no results.
 */
package com.evnerel.dieselist.widget;

import android.widget.Filter;

public class CustomFilter extends Filter
{

    @Override
    protected FilterResults performFiltering(CharSequence arg0)
    {
        return null;
    }

    @Override
    protected void publishResults(CharSequence arg0, FilterResults arg1)
    {

    }

}
