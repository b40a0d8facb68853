// Stand-in for ObservableScrollView's ScrollState (the AndroidX-less original can't be used): the direction
// of the last scroll when the finger left the list.
package com.github.ksoichiro.android.observablescrollview;

public enum ScrollState {
    STOP,
    UP,
    DOWN
}
