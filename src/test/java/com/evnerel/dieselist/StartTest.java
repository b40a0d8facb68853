package com.evnerel.dieselist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import backend.DieselistBackend;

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
    final Activity shown = start();
    assertTrue(shown instanceof DisclaimerActivity);
    final List<String> texts = new ArrayList<>();
    collectTexts(shown.getWindow().getDecorView(), texts);
    System.out.println("The screen " + shown.getClass().getSimpleName() + " shows: " + texts);
    saveScreenshot(shown, new File("target/start-screen.png"));
    assertTrue(texts.contains(shown.getString(R.string.Disclaimer_termsAndCondition)));
  }

  /**
   * Starts the launcher activity of the manifest, then follows the activities that it starts until one stays.
   */
  static Activity start()
      throws Exception
  {
    DieselistBackend.start(8642);
    final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
    final ResolveInfo resolveInfo = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
    assertEquals(HomeActivity.class.getName(), resolveInfo.activityInfo.name);
    Activity activity = Robolectric.buildActivity(Class.forName(resolveInfo.activityInfo.name).asSubclass(Activity.class), launcher).setup().get();
    ShadowLooper.idleMainLooper();
    Intent next;
    while (activity.isFinishing() && (next = shadowOf(activity).getNextStartedActivity()) != null)
    {
      activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
      ShadowLooper.idleMainLooper();
    }
    return activity;
  }

  private static void collectTexts(View view, List<String> texts)
  {
    if (view.getVisibility() != View.VISIBLE)
    {
      return;
    }
    if (view instanceof TextView && ((TextView) view).getText().length() > 0)
    {
      texts.add(((TextView) view).getText().toString());
    }
    if (view instanceof ViewGroup)
    {
      for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++)
      {
        collectTexts(((ViewGroup) view).getChildAt(index), texts);
      }
    }
  }

  private static void saveScreenshot(Activity activity, File file)
      throws Exception
  {
    final View root = activity.getWindow().getDecorView();
    final Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    try (FileOutputStream output = new FileOutputStream(file))
    {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
    }
  }

}
