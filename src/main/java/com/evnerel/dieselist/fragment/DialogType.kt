/*
 * Nine fixed constants that name the available dialog kinds.
 */
package com.evnerel.dieselist.fragment

enum class DialogType {
    BlockedContact, UnBlockContact, QuitOrDeleteGroup, InfoContact, NewContactOrGroup, Action, ActionSimple, QuitGroup, Folder
}
