/*
 * A Button subclass whose three constructors each call init, which does nothing, so it draws and
 * behaves as a plain Button; FriendButton builds on it.
 */
package com.evnerel.dieselist.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.Button;

public class PushButton extends Button
{
    public PushButton(Context context)
    {
        super(context);
        init();
    }

    public PushButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public PushButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    private int dimen15;
    private int dimen20;
    private int dimen5;
    private int dimen10;

    private Rect rect;

    /**
     * Runs after super in every constructor, so any setup placed here sees the XML attributes
     * already applied.
     */
    private void init()
    {
    }
}
