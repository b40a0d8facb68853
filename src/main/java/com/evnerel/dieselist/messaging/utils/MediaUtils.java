/*
 * Measures an image's width-to-height ratio by having Glide load it as a bitmap and blocking until
 * the load finishes. Any failure returns 1.0, so callers fall back to a square layout.
 */
package com.evnerel.dieselist.messaging.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;

public class MediaUtils
{
    public static float getWidthToHeightRatio(String url, Context context)
    {
        // A null context only prints a warning and the method goes on; any exception from Glide
        // lands in the catch and yields 1.0.
        if (context == null)
        {
            System.err.println("WARNING: You should call MediaMessage.setContext(Context) before you pass the object to the fragment.");
        }
        try
        {
            FutureTarget<Bitmap> futureTarget = Glide.with(context)
                    .load(url)
                    .asBitmap()
                    .into(-1, -1); // width and height
            
            Bitmap bitmap = futureTarget.get();
            
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            
            float width = bitmap.getWidth();
            float height = bitmap.getHeight();
            
            // For example, an 800x600 image gives 1.333.
            return width / height;
        }
        catch (Exception e)
        {
            return 1.0f; // fall back on square
        }
        
    }
}
