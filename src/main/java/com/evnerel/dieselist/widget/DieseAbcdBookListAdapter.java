/*
 * An empty class with no fields, methods or explicit superclass.
 */
package com.evnerel.dieselist.widget;

public class DieseAbcdBookListAdapter
{
}
