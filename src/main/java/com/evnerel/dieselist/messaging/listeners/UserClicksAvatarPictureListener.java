/*
 * Callback that receives the user ID string tied to a clicked avatar photo.
 */
package com.evnerel.dieselist.messaging.listeners;

public interface UserClicksAvatarPictureListener {
    void userClicksAvatarPhoto(String userID);
}
