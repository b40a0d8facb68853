/*
 * Kinds of chat room: group rooms or rooms between exactly two users.
 */
package com.evnerel.dieselist.viewmodel;

public enum RoomType {
    GROUP,
    ONE_TO_ONE;
}
