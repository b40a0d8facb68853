// Stand-in for droid4me's FragmentAggregate (the library is not served): only what the app calls.
package com.smartnsoft.droid4me.ext.app;

import android.app.Activity;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.smartnsoft.droid4me.app.SmartApplication;
import com.smartnsoft.droid4me.app.Smartable;

/**
 * What a fragment carries beside itself: its {@link ActivityAnnotations.FragmentAnnotation}, whose title and up button {@link #onResume()}
 * applies to the hosting activity.
 */
public abstract class FragmentAggregate<SmartApplicationClass extends SmartApplication, ActivityClass extends Activity>
{

  /**
   * Implemented by a fragment which handles the back key itself.
   */
  public interface OnBackPressedListener
  {

    /**
     * @return whether the back key has been consumed
     */
    boolean onBackPressed();

  }

  protected final Fragment fragment;

  protected final Smartable<?> smartable;

  protected final ActivityAnnotations.FragmentAnnotation fragmentAnnotation;

  /**
   * @param smartable the fragment
   */
  public FragmentAggregate(Smartable<?> smartable, ActivityAnnotations.FragmentAnnotation fragmentAnnotation)
  {
    this.fragment = (Fragment) smartable;
    this.smartable = smartable;
    this.fragmentAnnotation = fragmentAnnotation;
  }

  /**
   * @return the annotation of the fragment, or {@code null} when it has none
   */
  public ActivityAnnotations.FragmentAnnotation getFragmentAnnotation()
  {
    return fragmentAnnotation;
  }

  @SuppressWarnings("unchecked")
  public ActivityClass getActivity()
  {
    return (ActivityClass) fragment.getActivity();
  }

  @SuppressWarnings("unchecked")
  public SmartApplicationClass getApplication()
  {
    return (SmartApplicationClass) fragment.requireActivity().getApplication();
  }

  /**
   * Lets the aggregate save its state with the state of the fragment; there is nothing to save here.
   */
  public void onSaveInstanceState(Bundle outState)
  {
  }

  /**
   * Lets the aggregate restore the state saved by {@link #onSaveInstanceState(Bundle)}; {@code savedInstanceState} may be {@code null}.
   */
  public void onRestoreInstanceState(Bundle savedInstanceState)
  {
  }

  /**
   * Applies the title and the up button of the annotation to the hosting activity.
   */
  public void onResume()
  {
    final Activity activity = fragment.getActivity();
    if (fragmentAnnotation == null || activity == null)
    {
      return;
    }
    if (fragmentAnnotation.fragmentTitleIdentifier() != -1)
    {
      activity.setTitle(fragmentAnnotation.fragmentTitleIdentifier());
    }
    if (fragmentAnnotation.homeAsBack() == true && activity instanceof AppCompatActivity)
    {
      final ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
      if (actionBar != null)
      {
        actionBar.setDisplayHomeAsUpEnabled(true);
      }
    }
  }

}
