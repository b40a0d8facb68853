/*
 * Tests the profile screen, both for the logged-in user and for another user. Each test logs in a
 * fresh account through AccountTest, opens a screen, then waits for data loaded in the background
 * to show. openMyProfile and openFromMyProfile reach the profile through the home screen's tab;
 * animateUntil moves the main looper's clock as it waits, so delayed frames and animations
 * advance. The small helpers read which action type the picker has selected and how many items a
 * list holds. Firebase is signed out after every test, so no session leaks into the next.
 */
package com.evnerel.dieselist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evnerel.dieselist.firebase.FirebaseController;
import com.evnerel.dieselist.messaging.message.messageItem.action.ActionViewHolder;
import com.evnerel.dieselist.viewmodel.ActionViewModel;
import com.evnerel.dieselist.viewmodel.FolderViewModel;
import com.evnerel.dieselist.ws.DieselistServices;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * My profile and someone else's. The logged-in user is made as AccountTest makes it.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest
{

  /**
   * Opens the home screen as the launcher does, then its profile tab.
   */
  static Activity openMyProfile()
      throws Exception
  {
    // Screens.start launches as the launcher would; the assertion checks that a logged-in user
    // lands on HomeActivity.
    final Activity home = Screens.start();
    assertTrue(home instanceof HomeActivity);
    ((TabLayout) home.findViewById(R.id.tabLayout)).getTabAt(2).select();
    ShadowLooper.idleMainLooper();
    return home;
  }

  /**
   * Taps the item of my profile's toolbar once my profile shows it, and opens the screen that it starts, of that class.
   */
  static Activity openFromMyProfile(int item, Class<? extends Activity> screen)
      throws Exception
  {
    final Activity home = openMyProfile();
    // The toolbar item exists only once the profile has shown it, so the test waits before
    // clicking.
    Screens.waitUntil(() -> home.findViewById(item) != null);
    home.findViewById(item).performClick();
    // The screen the click started is taken from the home activity's shadow, then opened and
    // checked against the expected class.
    final Activity activity = Screens.open(shadowOf(home).getNextStartedActivity());
    assertEquals(screen, activity.getClass());
    return activity;
  }

  /**
   * Runs the main looper, its clock going forward as frames and animations need, until the condition holds.
   */
  private static void animateUntil(BooleanSupplier condition)
      throws InterruptedException
  {
    // A real-time limit of 15 seconds, since the looper clock is moved by hand and cannot serve as
    // the deadline.
    final long end = System.currentTimeMillis() + 15000;
    while (!condition.getAsBoolean())
    {
      assertTrue("The condition was not met in time", System.currentTimeMillis() < end);
      // Each round moves the main looper clock 50 ms, running the frame and animation callbacks
      // that fall due.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      // The short real sleep gives background threads time to deliver their results between
      // rounds.
      Thread.sleep(10);
    }
  }

  private static View selectedItem(RecyclerView picker)
  {
    // Only children currently laid out are checked; the first selected one is returned, or null
    // when none is.
    for (int index = 0; index < picker.getChildCount(); index++)
    {
      if (picker.getChildAt(index).isSelected())
      {
        return picker.getChildAt(index);
      }
    }
    return null;
  }

  private static ActionViewHolder.ActionType selectedType(RecyclerView picker)
  {
    final View selected = selectedItem(picker);
    // Each picker item carries its ActionType as its view tag.
    return selected == null ? null : (ActionViewHolder.ActionType) selected.getTag();
  }

  private static int itemCount(Activity activity, int recyclerView)
  {
    final RecyclerView.Adapter<?> adapter = ((RecyclerView) activity.findViewById(recyclerView)).getAdapter();
    // Returns -1 when no adapter is set yet, so a list not yet bound is not mistaken for an empty
    // one.
    return adapter == null ? -1 : adapter.getItemCount();
  }

  @After
  public void signOut()
  {
    // Signing out after each test keeps one test's Firebase session from reaching the next.
    FirebaseAuth.getInstance().signOut();
    ShadowLooper.idleMainLooper();
  }

  @Test
  public void myProfileShowsMeMyFoldersAndTheActionTypePicker()
      throws Exception
  {
    final DieselistServices.DieserResponse me = AccountTest.logIn(AccountTest.newAccount("secret1"), "secret1");
    // a kiss with Alice, in her folder
    final FolderViewModel folder = new FolderViewModel();
    folder.setFirstname("Alice");
    folder.setTimestamp(System.currentTimeMillis());
    final ActionViewModel kiss = new ActionViewModel();
    kiss.setAction(ActionViewHolder.ActionType.Kiss.getValue());
    kiss.setTimestamp(System.currentTimeMillis());
    // subscribe() starts the write; the profile later finds the action's folder by polling, not by
    // waiting on this call.
    FirebaseController.Companion.addAction(me.content.getId(), kiss, folder).subscribe();

    final Activity home = openMyProfile();
    final TextView nickname = home.findViewById(fr.evnerel.dieselist.R.id.nickname);
    // Both the nickname and the single folder load asynchronously, so they are awaited together.
    animateUntil(() -> me.content.getNickName().equals(nickname.getText().toString()) && itemCount(home, R.id.folderRecyclerView) == 1);
    assertEquals(View.VISIBLE, home.findViewById(R.id.folderRecyclerView).getVisibility());
    // The picker always lists eight action types.
    assertEquals(8, itemCount(home, R.id.sortRecyclerView));

    // the picker starts on the repertory: the folders
    final RecyclerView picker = home.findViewById(R.id.sortRecyclerView);
    // With nothing chosen, the picker selects Repertory, and its label matches that type's label
    // string.
    assertEquals(ActionViewHolder.ActionType.Repertory, selectedType(picker));
    assertEquals(home.getString(ActionViewHolder.ActionType.Repertory.getLabelFromAction()), ((TextView) selectedItem(picker).findViewById(R.id.label)).getText().toString());
  }

  @Test
  public void someoneElsesProfileShowsHimWithoutFolders()
      throws Exception
  {
    final DieselistServices.DieserResponse other = AccountTest.newAccount("secret1");
    // Writes the other user's nickname under chat/users, where the profile screen reads it.
    FirebaseDatabase.getInstance().getReference().getRoot().child("chat").child("users").child(String.valueOf(other.content.getId())).child("nickname").setValue(other.content.getNickName());
    AccountTest.logIn(AccountTest.newAccount("secret1"), "secret1");

    final Activity profile = Screens.open(new Intent(RuntimeEnvironment.getApplication(), ProfileActivity.class)
        .putExtra("dieserExtra", DieselistServices.getInstance().search(other.content.getNickName(), false).get(0)));
    final TextView nickname = profile.findViewById(fr.evnerel.dieselist.R.id.nickname);
    Screens.waitUntil(() -> other.content.getNickName().equals(nickname.getText().toString()));
    // For someone else's profile, both the folder list and the action type picker are hidden.
    assertEquals(View.GONE, profile.findViewById(R.id.folderRecyclerView).getVisibility());
    assertEquals(View.GONE, profile.findViewById(R.id.sortRecyclerView).getVisibility());
  }

}
