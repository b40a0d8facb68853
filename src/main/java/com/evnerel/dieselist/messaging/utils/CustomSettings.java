/*
 * Mutable set of colors and an optional avatar-click listener that view holders read while
 * binding. Colors are resolved int values, and a null listener makes avatar taps do nothing.
 */
package com.evnerel.dieselist.messaging.utils;

import com.evnerel.dieselist.messaging.listeners.UserClicksAvatarPictureListener;

public class CustomSettings
{
    public int backgroudColor;
    
    public UserClicksAvatarPictureListener userClicksAvatarPictureListener;
    
    
    public int externalBubbleBackgroundColor;
    
    public int localBubbleBackgroundColor;
    
    public int externalBubbleTextColor;
    
    public int localBubbleTextColor;

    public int timestampColor;

    public int externalUsernameTextColor;
    
    // Snackbar
    public int snackbarBackground;
    
    public int snackbarTitleColor;
    
    public int snackbarButtonColor;
}
