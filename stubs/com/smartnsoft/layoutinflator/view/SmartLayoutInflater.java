// Stand-in for Smart&Soft's layoutinflator SmartLayoutInflater (the library is not served): a LayoutInflater that reports
// every view it creates.
package com.smartnsoft.layoutinflator.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.xmlpull.v1.XmlPullParser;

/**
 * Wraps a LayoutInflater and calls an {@link OnViewInflatedListener} with each view it creates, e.g. to set fonts.
 * <p>
 * Views are created through a factory: the one the owner installs (e.g. AppCompat's) is called first, then the
 * activity of the inflater (which Android makes the private factory of its inflaters), and when they give nothing the
 * view is created here. The factory is installed at the first inflation only, so that an owner can
 * still install its own before.
 * </p>
 */
public class SmartLayoutInflater
    extends LayoutInflater
{

  public interface OnViewInflatedListener
  {

    void onViewInflated(Context context, View view, AttributeSet attrs);

  }

  private static final String TAG = "SmartLayoutInflater";

  public static boolean DEBUG_LOG_ENABLED = false;

  private static final String[] CLASS_PREFIXES = { "android.widget.", "android.webkit.", "android.app." };

  /**
   * @return a wrapper of the inflater, or the inflater itself when it is already one
   */
  public static LayoutInflater getLayoutInflater(LayoutInflater layoutInflater, Context context, OnViewInflatedListener onViewInflatedListener)
  {
    return layoutInflater instanceof SmartLayoutInflater ? layoutInflater : new SmartLayoutInflater(layoutInflater, context, onViewInflatedListener);
  }

  private final LayoutInflater original;

  private final OnViewInflatedListener onViewInflatedListener;

  protected SmartLayoutInflater(LayoutInflater original, Context newContext, OnViewInflatedListener onViewInflatedListener)
  {
    super(original, newContext);
    this.original = original;
    this.onViewInflatedListener = onViewInflatedListener;
    // A factory copied from another SmartLayoutInflater already reports; one copied from a plain inflater keeps its
    // precedence, with reporting added.
    if (original instanceof SmartLayoutInflater == false && getFactory2() != null)
    {
      super.setFactory2(new ReportingFactory(getFactory2()));
    }
  }

  @Override
  public LayoutInflater cloneInContext(Context newContext)
  {
    return new SmartLayoutInflater(this, newContext, onViewInflatedListener);
  }

  /**
   * Also installs the factory on the wrapped inflater when it has none, so that the next wrappers of that inflater
   * (one is made per request of the system service) start with it.
   */
  @Override
  public void setFactory2(Factory2 factory)
  {
    if (original.getFactory() == null)
    {
      original.setFactory2(factory);
    }
    super.setFactory2(new ReportingFactory(factory));
  }

  @Override
  public View inflate(XmlPullParser parser, ViewGroup root, boolean attachToRoot)
  {
    if (getFactory2() == null)
    {
      super.setFactory2(new ReportingFactory(null));
    }
    return super.inflate(parser, root, attachToRoot);
  }

  @Override
  protected View onCreateView(String name, AttributeSet attrs)
      throws ClassNotFoundException
  {
    for (String prefix : CLASS_PREFIXES)
    {
      try
      {
        final View view = createView(name, prefix, attrs);
        if (view != null)
        {
          return view;
        }
      }
      catch (ClassNotFoundException exception)
      {
        // Tries the next package
      }
    }
    return super.onCreateView(name, attrs);
  }

  private View createOwnView(Context context, View parent, String name, AttributeSet attrs)
  {
    try
    {
      if (name.indexOf('.') >= 0)
      {
        return createView(context, name, null, attrs);
      }
      for (String prefix : CLASS_PREFIXES)
      {
        try
        {
          return createView(context, name, prefix, attrs);
        }
        catch (ClassNotFoundException exception)
        {
          // Tries the next package
        }
      }
      return createView(context, name, "android.view.", attrs);
    }
    catch (ClassNotFoundException exception)
    {
      // Not a view class (e.g. a <fragment> tag): left to the rest of the inflation
      return null;
    }
  }

  /**
   * Creates the views (through the owner's factory first) and reports them.
   */
  private final class ReportingFactory
      implements Factory2
  {

    private final Factory2 factory;

    ReportingFactory(Factory2 factory)
    {
      this.factory = factory;
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs)
    {
      View view = factory == null ? null : factory.onCreateView(parent, name, context, attrs);
      if (view == null && getContext() instanceof Factory2)
      {
        view = ((Factory2) getContext()).onCreateView(parent, name, context, attrs);
      }
      if (view == null)
      {
        view = createOwnView(context, parent, name, attrs);
      }
      if (view != null && onViewInflatedListener != null)
      {
        if (DEBUG_LOG_ENABLED == true)
        {
          Log.d(TAG, "Inflated a '" + name + "'");
        }
        onViewInflatedListener.onViewInflated(context, view, attrs);
      }
      return view;
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs)
    {
      return onCreateView(null, name, context, attrs);
    }

  }

}
