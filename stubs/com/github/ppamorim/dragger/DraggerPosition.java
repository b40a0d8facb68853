// Stand-in for Dragger's DraggerPosition (the library is not served): the edge a DraggerView's content slides
// in from and leaves through.
package com.github.ppamorim.dragger;

/**
 * Dragger's LEFT position is absent here.
 */
public enum DraggerPosition {
    TOP,
    BOTTOM,
    RIGHT
}
