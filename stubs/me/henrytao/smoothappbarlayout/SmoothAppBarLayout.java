// Stand-in for SmoothAppBarLayout (the library is not served): the app only casts to it, so it is a plain
// material AppBarLayout.
package me.henrytao.smoothappbarlayout;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.material.appbar.AppBarLayout;

public class SmoothAppBarLayout extends AppBarLayout {

    public SmoothAppBarLayout(Context context) {
        super(context);
    }

    public SmoothAppBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
