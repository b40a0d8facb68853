/*
 * Starts the app as a launcher would, with nobody logged in, and checks that the first screen is
 * DisclaimerActivity showing the terms label. Its texts are printed and its window is drawn to a
 * PNG file. Native graphics mode makes that drawing produce actual pixels.
 */
package com.evnerel.dieselist;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The start, as a launcher tap makes it: the README's start command runs this class, which prints the texts on the
 * screen and saves a screenshot to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest
{

  @Test
  public void aUserWhoHasNotLoggedInLandsOnTheWelcomeScreen()
      throws Exception
  {
    final Activity shown = Screens.start();
    assertTrue(shown instanceof DisclaimerActivity);
    final List<String> texts = Screens.texts(shown.getWindow().getDecorView());
    System.out.println("The screen " + shown.getClass().getSimpleName() + " shows: " + texts);
    saveScreenshot(shown, new File("target/start-screen.png"));
    assertTrue(texts.contains(shown.getString(R.string.Disclaimer_termsAndCondition)));
  }

  private static void saveScreenshot(Activity activity, File file)
      throws Exception
  {
    final View root = activity.getWindow().getDecorView();
    // createBitmap throws on a zero width or height, so a window that has not been measured still
    // gives a 1 by 1 image.
    final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    // FileOutputStream throws if the target folder does not exist.
    try (FileOutputStream output = new FileOutputStream(file))
    {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
    }
  }

}
