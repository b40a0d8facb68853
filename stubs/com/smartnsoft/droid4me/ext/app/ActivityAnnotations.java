// Stand-in for droid4me's ActivityAnnotations (the library is not served): only what the app calls.
package com.smartnsoft.droid4me.ext.app;

import androidx.fragment.app.Fragment;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The annotations which describe a screen; the {@link ActivityAggregate} and the {@link FragmentAggregate} apply them.
 */
public final class ActivityAnnotations
{

  /**
   * What the up button of the action bar does.
   */
  public enum ActionBarBehavior
  {
    None, ShowAsUp
  }

  /**
   * What the action bar shows as its title.
   */
  public enum ActionBarTitleBehavior
  {
    None, UseTitle
  }

  /**
   * Describes an activity: its content view, the fragment put into its fragment container, its action bar and whether it may rotate.
   */
  @Inherited
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  public @interface ActivityAnnotation
  {

    /**
     * @return the layout set as the content view, or -1 for none
     */
    int contentViewIdentifier() default -1;

    /**
     * @return the view which hosts {@link #fragmentClass()}, or -1 for none
     */
    int fragmentContainerIdentifier() default -1;

    /**
     * @return the fragment put into {@link #fragmentContainerIdentifier()}; {@link Fragment} itself means none
     */
    Class<? extends Fragment> fragmentClass() default Fragment.class;

    boolean addFragmentToBackStack() default false;

    String fragmentBackStackName() default "";

    /**
     * @return the toolbar set as the support action bar, or -1 for none
     */
    int toolbarIdentifier() default -1;

    ActionBarBehavior actionBarUpBehavior() default ActionBarBehavior.None;

    ActionBarTitleBehavior actionBarTitleBehavior() default ActionBarTitleBehavior.UseTitle;

    /**
     * @return when {@code false}, the activity stays in portrait
     */
    boolean canRotate() default true;

  }

  /**
   * Describes a fragment: its layout, its title and whether its home button goes back.
   */
  @Inherited
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  public @interface FragmentAnnotation
  {

    /**
     * @return the layout of the fragment, or -1 for none
     */
    int layoutIdentifier() default -1;

    /**
     * @return the string shown as the title of the activity while the fragment is resumed, or -1 for none
     */
    int fragmentTitleIdentifier() default -1;

    /**
     * @return whether the action bar shows the up button while the fragment is resumed
     */
    boolean homeAsBack() default false;

    /**
     * @return whether the fragment is kept as it is when the configuration changes
     */
    boolean surviveOnConfigurationChanged() default false;

  }

  private ActivityAnnotations()
  {
  }

}
