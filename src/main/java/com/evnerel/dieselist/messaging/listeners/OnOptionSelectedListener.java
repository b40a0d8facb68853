/*
 * Callback that takes the number of a chosen option and returns a String.
 */
package com.evnerel.dieselist.messaging.listeners;

public interface OnOptionSelectedListener {
    String onOptionSelected(int optionNumber);
}
