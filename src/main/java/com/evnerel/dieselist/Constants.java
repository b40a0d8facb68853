/*
 * Compile-time switches and fixed values for the rest of the program: the framework debug switch,
 * feature flags, an idleness threshold of 5 * 60 * 1000 = 300000 ms (five minutes, computed in int
 * before widening to long), and the emoji pools a random pick is drawn from.
 */
package com.evnerel.dieselist;

/**
 * The build-time switches and constants of the application.
 */
public final class Constants
{

  /**
   * Turns on the debug logs of the framework.
   */
  public static final boolean DEVELOPMENT_MODE = false;

  public static final boolean ANALYTICS_ENABLED = true;

  /**
   * Whether the ranks and the badges are shown with the rewards.
   */
  public static final boolean RANK_BADGE_ENABLED = true;

  /**
   * After this long in the background, the application is considered idle.
   */
  public static final long IDLENESS_TIME_IN_MILLISECOND = 5 * 60 * 1000;

  /**
   * The emojis among which a random one is picked, always from the smileys and from the people of the user's sex.
   */
  public static final String[] emojiSmiley = { "😀", "😁", "😂", "😃", "😄", "😅", "😉", "😊", "😍", "😎" };

  public static final String[] emojiPeopleFemale = { "👩", "👧", "👵", "💃", "👸" };

  public static final String[] emojiPeopleMale = { "👨", "👦", "👴", "🕺", "🤴" };

  /**
   * Private and empty, so the class is never instantiated and only its static members are used.
   */
  private Constants()
  {
  }

}
