/*
 * Drives the action-recording flow end to end under Robolectric, one screen at a time. Each screen
 * only starts the next, so a test takes that intent with next, launches it through Screens.open
 * and then taps or clicks as a user would. Backend data is seeded and read back through
 * CalendarTest helpers for the user logged in before each test. The tests cover folder-picker
 * refusals, matched through the dialog's message, the date limits and counter bounds of the
 * add-action screen, and the location flow. In that flow the address lookup comes from a shadow
 * Geocoder whose answer the test sets in a static list, and the address service is run by hand.
 */
package com.evnerel.dieselist;

import static com.evnerel.dieselist.Screens.clickRow;
import static com.evnerel.dieselist.Screens.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import androidx.recyclerview.widget.RecyclerView;

import com.evnerel.dieselist.services.FetchAddressIntentService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Recording an action, from the "+" of the calendar to the "share with" step that saves it, and the rules of
 * its screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class RecordActionTest
{

  /**
   * Id of the user logged in for the current test; CalendarTest.addFolder and CalendarTest.folders
   * use it to seed and read that user's data.
   */
  private long dieserId;

  @Before
  public void setUp()
      throws Exception
  {
    // Runs before every test, so each test starts logged in with its own id.
    dieserId = CalendarTest.logIn();
  }

  @Test
  public void aKissInANewFolderIsSavedAndShownOnTheCalendar()
      throws Exception
  {
    // setup() takes HomeActivity through create, start and resume so its views exist; the
    // controller is kept so the return intent can be delivered to this same activity later.
    final ActivityController<HomeActivity> homeController = Robolectric.buildActivity(HomeActivity.class).setup();
    final HomeActivity home = homeController.get();
    final RecyclerView calendarRows = home.findViewById(R.id.actionRecyclerView);
    Screens.click(home.findViewById(R.id.addAction));

    // The chain must be followed in this order, because next pops the intent that the given screen
    // started and fails if there is none.
    final Activity actions = Screens.open(next(home));
    clickRow(actions.findViewById(R.id.recyclerView), actions.getString(R.string.Action_kiss));
    final Activity picker = Screens.open(next(actions));
    clickRow(picker.findViewById(R.id.folderPickerRecyclerView), picker.getString(R.string.FolderPicker_new_folder));
    final Activity addFolder = Screens.open(next(picker));
    tap(addFolder.findViewById(R.id.female));
    ((EditText) addFolder.findViewById(R.id.nickname)).setText("lea");
    Screens.click(addFolder.findViewById(R.id.validate));
    final Activity addAction = Screens.open(next(addFolder));
    ((EditText) addAction.findViewById(R.id.comment)).setText("on the bridge");
    Screens.click(addAction.findViewById(R.id.validate));
    final Activity share = Screens.open(next(addAction));
    Screens.click(share.findViewById(R.id.slyce_messaging_image_view_send));

    // The save finishes asynchronously, so the intent back home is polled for rather than read
    // once.
    final Intent backHome = waitForNext(share);
    assertEquals(HomeActivity.class.getName(), backHome.getComponent().getClassName());
    // The user is fresh and only one folder was created, so the first value is that folder.
    final Map<String, Object> folder = CalendarTest.folders(dieserId).values().iterator().next();
    assertEquals("lea", folder.get("nickname"));
    assertEquals("FEMALE", folder.get("sex"));
    // The folder's actions map holds exactly one entry here, the kiss just saved.
    final Map<?, ?> action = (Map<?, ?>) ((Map<?, ?>) folder.get("actions")).values().iterator().next();
    assertEquals("action_kiss", action.get("action"));
    assertEquals("on the bridge", action.get("comment"));

    // Delivers the return intent to the existing HomeActivity; the calendar fills asynchronously,
    // so its row count is polled.
    homeController.newIntent(backHome);
    Screens.waitUntil(() -> calendarRows.getChildCount() == 1);
    assertEquals(home.getString(R.string.Action_kiss), texts(calendarRows.getChildAt(0)).get(0));
  }

  @Test
  public void theFolderPickerRefusesAConfirmWithoutDieseAndASecondDieseOrOpeningInOneFolder()
      throws Exception
  {
    // One day in milliseconds: Zoe's folder has an opening three days ago, and Max's has a diese
    // two days ago.
    final long day = 86_400_000L;
    CalendarTest.addFolder(dieserId, "Zoe", "zoe", new Object[] { "action_open_folder", System.currentTimeMillis() - 3 * day });
    CalendarTest.addFolder(dieserId, "Max", "max", new Object[] { "action_diese", System.currentTimeMillis() - 2 * day });

    // Each check pairs an action type with a folder whose history forbids it, for example a
    // confirm on zoe, which has an opening but no diese, and expects the id of the refusal
    // message.
    assertEquals(R.string.FolderPicker_diese_before_confirm, pickFolder(R.string.Action_confirm, "zoe"));
    assertEquals(R.string.FolderPicker_already_open_folder, pickFolder(R.string.Action_open_folder, "zoe"));
    assertEquals(R.string.FolderPicker_already_diese_folder, pickFolder(R.string.Action_diese, "max"));
  }

  @Test
  public void theDateCantBeInTheFutureNorAConfirmBeforeItsDieseAndTheCountersKeepToTheirRanges()
      throws Exception
  {
    // Ten days before now; the date dialog's minimum must equal this exact value.
    final long dieseDate = System.currentTimeMillis() - 10 * 86_400_000L;
    CalendarTest.addFolder(dieserId, "Max", "max", new Object[] { "action_diese", dieseDate });
    final Activity actions = Screens.open(new Intent(RuntimeEnvironment.getApplication(), ActionActivity.class));
    clickRow(actions.findViewById(R.id.recyclerView), actions.getString(R.string.Action_confirm));
    final Activity picker = Screens.open(next(actions));
    clickRow(picker.findViewById(R.id.folderPickerRecyclerView), "max");
    final Activity addAction = Screens.open(next(picker));

    Screens.click(addAction.findViewById(R.id.date));
    final DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
    // Polled because the minimum may be set after the dialog shows; the maximum is compared to now
    // with a one-minute margin for elapsed time.
    Screens.waitUntil(() -> dialog.getDatePicker().getMinDate() == dieseDate);
    assertTrue(Math.abs(dialog.getDatePicker().getMaxDate() - System.currentTimeMillis()) < 60_000);
    dialog.dismiss();

    final TextView orgasm = addAction.findViewById(R.id.orgasm);
    final TextView round = addAction.findViewById(R.id.round);
    // Decrementing at the start leaves orgasm at 0 and round at 1, so these are the lower bounds;
    // the shown text ends with a space.
    tap(addAction.findViewById(R.id.decrementOrgasm));
    tap(addAction.findViewById(R.id.decrementRound));
    assertEquals("0 ", orgasm.getText().toString());
    assertEquals("1 ", round.getText().toString());
    // Without an upper bound, 25 increments would reach 25 and 26; both stop at 20.
    for (int count = 0; count < 25; count++)
    {
      tap(addAction.findViewById(R.id.incrementOrgasm));
      tap(addAction.findViewById(R.id.incrementRound));
    }
    assertEquals("20 ", orgasm.getText().toString());
    assertEquals("20 ", round.getText().toString());
  }

  /**
   * The shadow replaces Geocoder for this test only.
   */
  @Test
  @Config(shadows = DeviceGeocoder.class)
  public void myLocationFillsThePlaceAfterThePermissionOrSaysNoAddressWasFound()
      throws Exception
  {
    CalendarTest.addFolder(dieserId, "Max", "max");
    final Activity actions = Screens.open(new Intent(RuntimeEnvironment.getApplication(), ActionActivity.class));
    clickRow(actions.findViewById(R.id.recyclerView), actions.getString(R.string.Action_date));
    final Activity picker = Screens.open(next(actions));
    clickRow(picker.findViewById(R.id.folderPickerRecyclerView), "max");
    final Activity addAction = Screens.open(next(picker));

    // The permission dispatcher asks for the location when the screen shows, and the user grants it
    final ShadowActivity.PermissionsRequest request = shadowOf(addAction).getLastRequestedPermission();
    assertNotNull(request);
    // The coordinates only feed the simulated fix; DeviceGeocoder ignores them and returns the
    // preset list.
    final Location here = new Location(LocationManager.GPS_PROVIDER);
    here.setLatitude(48.8566);
    here.setLongitude(2.3522);
    here.setTime(System.currentTimeMillis());
    shadowOf((LocationManager) addAction.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
    // The permissions are granted in the shadow application before the result is delivered, so
    // permission checks made while the result is handled succeed.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
    addAction.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
    // Runs the callbacks posted while the permission result was handled.
    ShadowLooper.idleMainLooper();

    final Address address = new Address(Locale.FRANCE);
    address.setLocality("Paris");
    address.setAdminArea("Ile-de-France");
    address.setCountryName("France");
    address.setCountryCode("FR");
    // Set before the tap, because the service reads the static list only when it runs.
    DeviceGeocoder.addresses = Collections.singletonList(address);
    tap(addAction.findViewById(R.id.locationMe));
    // Robolectric records started services without running them, so the address service is run by
    // hand.
    runAddressService(addAction);
    ShadowLooper.idleMainLooper();
    // The screen joins locality, admin area and country name with ", "; the country code does not
    // appear.
    assertEquals("Paris, Ile-de-France, France", ((TextView) addAction.findViewById(R.id.location)).getText().toString());

    // Clearing the field first means the later empty-text assertion shows that the failed lookup
    // wrote nothing.
    tap(addAction.findViewById(R.id.clear));
    DeviceGeocoder.addresses = Collections.emptyList();
    tap(addAction.findViewById(R.id.locationMe));
    runAddressService(addAction);
    ShadowLooper.idleMainLooper();
    assertEquals(addAction.getString(R.string.no_address_found), ShadowToast.getTextOfLatestToast());
    assertEquals("", ((TextView) addAction.findViewById(R.id.location)).getText().toString());
  }

  /**
   * Runs the address service that the screen started, as Android would.
   */
  private static void runAddressService(Activity activity)
  {
    // Drains the started-services queue until the address service's intent; skipped intents are
    // discarded, and if none matches, intent ends null and the assertion fails.
    Intent intent;
    while ((intent = shadowOf(activity).getNextStartedService()) != null
        && (intent.getComponent() == null || !FetchAddressIntentService.class.getName().equals(intent.getComponent().getClassName())))
    {
      // Other services (Play services' own) are left alone
    }
    assertNotNull(intent);
    // handleIntent runs the service's work synchronously on this thread; what it posts back is run
    // by the following idle.
    Robolectric.buildIntentService(FetchAddressIntentService.class, intent).handleIntent();
    ShadowLooper.idleMainLooper();
  }

  /**
   * Picks the folder for the action type as a user would from the "+" list, and returns the message of the dialog
   * that the picker shows instead of going on.
   */
  private int pickFolder(int actionLabel, String folder)
      throws Exception
  {
    // Opens a fresh action list on each call, so several calls in one test do not depend on each
    // other.
    final Activity actions = Screens.open(new Intent(RuntimeEnvironment.getApplication(), ActionActivity.class));
    clickRow(actions.findViewById(R.id.recyclerView), actions.getString(actionLabel));
    final Activity picker = Screens.open(next(actions));
    final RecyclerView folders = picker.findViewById(R.id.folderPickerRecyclerView);
    clickRow(folders, folder);
    // A refused pick starts no activity; the dialog takes its place.
    assertEquals(null, shadowOf(picker).getNextStartedActivity());
    final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    final String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    dialog.dismiss();
    // Maps the shown message back to its string id so callers compare ids; a message matching none
    // returns 0, which fails the caller's assertion.
    for (int id : new int[] { R.string.FolderPicker_diese_before_confirm, R.string.FolderPicker_already_open_folder, R.string.FolderPicker_already_diese_folder })
    {
      if (picker.getString(id).equals(message))
      {
        return id;
      }
    }
    return 0;
  }

  /**
   * The device's geocoder, which answers with the addresses that the test sets.
   */
  @Implements(Geocoder.class)
  public static class DeviceGeocoder
  {

    /**
     * Static, so a test can set it before Geocoder is created; it starts empty and is not reset
     * between tests.
     */
    static List<Address> addresses = Collections.emptyList();

    @Implementation
    protected static boolean isPresent()
    {
      // Reporting a geocoder as present lets the code go on to ask for addresses.
      return true;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults)
    {
      return addresses;
    }

  }

  /**
   * Pops the next started-activity intent, so each intent is returned once.
   */
  static Intent next(Activity activity)
  {
    final Intent intent = shadowOf(activity).getNextStartedActivity();
    assertNotNull("No activity was started by " + activity.getClass().getSimpleName(), intent);
    return intent;
  }

  /**
   * The one-element array lets the polling lambda keep the intent it popped.
   */
  static Intent waitForNext(Activity activity)
      throws InterruptedException
  {
    final Intent[] intent = new Intent[1];
    Screens.waitUntil(() -> (intent[0] = shadowOf(activity).getNextStartedActivity()) != null);
    return intent[0];
  }

  /**
   * A finger's tap in the middle of the view.
   */
  static void tap(View view)
  {
    // Both events share the down time and the view's centre, in view coordinates; the up event is
    // stamped 50 ms later.
    final long time = SystemClock.uptimeMillis();
    final float x = view.getWidth() / 2f;
    final float y = view.getHeight() / 2f;
    view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
    view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
    // Runs the handlers posted by the touch before the caller asserts.
    ShadowLooper.idleMainLooper();
  }

}
