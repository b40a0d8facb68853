/*
 * Counts overlapping refreshes: each true adds one, each false removes one without going below
 * zero, and isRefreshing stays true until every started refresh has ended. For example, true,
 * true, false still reports refreshing.
 */
package com.evnerel.dieselist.messaging.utils;

public class Refresher
{
    private int mRefreshingCount;
    
    public Refresher(boolean refreshing)
    {
        if (refreshing)
        {
            mRefreshingCount = 1;
        }
        else
        {
            mRefreshingCount = 0;
        }
    }
    
    public boolean isRefreshing()
    {
        return mRefreshingCount > 0;
    }
    
    public void setIsRefreshing(boolean refreshing)
    {
        if (refreshing)
        {
            mRefreshingCount++;
        }
        else if (mRefreshingCount > 0)
        {
            mRefreshingCount--;
        }
    }
}
