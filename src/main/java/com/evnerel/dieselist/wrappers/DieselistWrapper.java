/*
 * Keeps the recycler view types in one enum so that every row kind gets its own number.
 */
package com.evnerel.dieselist.wrappers;

/**
 * Holds the view types of the app's recycler rows.
 */
public final class DieselistWrapper {

  /**
   * A row's view type is the ordinal of its constant. Rows that share one adapter must have
   * different view types: DieserFragment, for instance, mixes Counter with rows of type 0, so
   * Counter must not come first.
   */
  public enum WrapperType {
    /**
     * Appending a constant keeps the earlier ordinals; reordering changes them all.
     */
    Action, ChatButton, ChatDieser, Counter, FriendDieser, GroupName, MemberDieser, ProfileSortAction, Room, SectionSend
  }

  private DieselistWrapper() {
  }

}
