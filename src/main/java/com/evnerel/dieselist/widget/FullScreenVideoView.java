/*
 * A VideoView that reports the sizes from its measure specs as its own, so it fills the space its
 * parent offers instead of keeping the video's proportions.
 */
package com.evnerel.dieselist.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

public class FullScreenVideoView extends VideoView
{
    public FullScreenVideoView(Context context)
    {
        super(context);
    }

    public FullScreenVideoView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public FullScreenVideoView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Super still runs first, and its result is then overwritten whatever the spec mode, e.g.
        // an AT_MOST 1080 width spec with a 640-wide video still measures 1080 wide.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The sizes of the parent's measure specs replace the size super measured for the video.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
    }
}
