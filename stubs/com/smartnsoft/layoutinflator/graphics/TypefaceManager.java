// Stand-in for Smart&Soft's layoutinflator TypefaceManager (the library is not served): loads and caches fonts.
package com.smartnsoft.layoutinflator.graphics;

import java.util.HashMap;
import java.util.Map;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

/**
 * Creates each typeface once, from the application assets, and then serves it from memory.
 */
public class TypefaceManager<TypefaceableClass extends TypefaceManager.Typefaceable>
{

  public enum TypefaceLocation
  {
    /**
     * The font file is an asset.
     */
    Assets
  }

  /**
   * Names a font file and where it lives.
   */
  public interface Typefaceable
  {

    TypefaceLocation getTypefaceLocation();

    String getTypefaceName();

  }

  public static class SimpleTypefaceable
      implements Typefaceable
  {

    private final TypefaceLocation typefaceLocation;

    private final String typefaceName;

    public SimpleTypefaceable(TypefaceLocation typefaceLocation, String typefaceName)
    {
      this.typefaceLocation = typefaceLocation;
      this.typefaceName = typefaceName;
    }

    @Override
    public TypefaceLocation getTypefaceLocation()
    {
      return typefaceLocation;
    }

    @Override
    public String getTypefaceName()
    {
      return typefaceName;
    }

  }

  private static final String TAG = "TypefaceManager";

  private final Map<String, Typeface> typefaces = new HashMap<>();

  /**
   * @return the typeface, or {@code null} when its file cannot be loaded (which is logged once)
   */
  public Typeface getTypeface(Context context, TypefaceableClass typefaceable)
  {
    final String key = typefaceable.getTypefaceLocation().name() + "/" + typefaceable.getTypefaceName();
    synchronized (typefaces)
    {
      if (typefaces.containsKey(key) == true)
      {
        return typefaces.get(key);
      }
      Typeface typeface;
      try
      {
        typeface = Typeface.createFromAsset(context.getAssets(), typefaceable.getTypefaceName());
      }
      catch (RuntimeException exception)
      {
        Log.w(TAG, "Cannot load the typeface '" + typefaceable.getTypefaceName() + "' from the assets", exception);
        typeface = null;
      }
      typefaces.put(key, typeface);
      return typeface;
    }
  }

}
