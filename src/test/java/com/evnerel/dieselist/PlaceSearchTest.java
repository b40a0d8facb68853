/*
 * Tests two things: picking a place while recording an action, and the map on an action's detail
 * screen. The first test walks the screens in order: the action list, the folder picker and the
 * add-action form. Typing in the form's location field brings suggestions from WorldGeocoder, and
 * the test then checks the place that is saved under the folder in the database. WorldGeocoder and
 * DeviceFilter replace Robolectric's shadows of Geocoder and Filter for every test here, so
 * suggestions come from a fixed list of three places. The second test writes a place straight into
 * a stored action, then opens its detail screen.
 */
package com.evnerel.dieselist;

import static com.evnerel.dieselist.Screens.clickRow;
import static com.evnerel.dieselist.RecordActionTest.next;
import static com.evnerel.dieselist.RecordActionTest.waitForNext;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Filter;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.evnerel.dieselist.fragment.ActionDetailFragment;
import com.evnerel.dieselist.viewmodel.ActionViewModel;
import com.google.firebase.database.FirebaseDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The place of an action, searched by city name while recording it; the map of the action's detail.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp", shadows = { PlaceSearchTest.DeviceFilter.class, PlaceSearchTest.WorldGeocoder.class })
public class PlaceSearchTest
{

  // Id of the user logged in by setUp, used to create the folder and to read the user's folders
  // back.
  private long dieserId;

  @Before
  public void setUp()
      throws Exception
  {
    dieserId = CalendarTest.logIn();
  }

  @Test
  public void typingACityAndPickingItsSuggestionSetsThePlaceOfTheAction()
      throws Exception
  {
    // Creates a folder for the logged-in user; its key is how the saved action is found at the
    // end.
    final String folderKey = CalendarTest.addFolder(dieserId, "Max", "max");
    final Activity actions = Screens.open(new Intent(RuntimeEnvironment.getApplication(), ActionActivity.class));
    // Tapping the row labelled with the Action_date string leads to the folder picker, whose "max"
    // row leads to the add-action form.
    clickRow(actions.findViewById(R.id.recyclerView), actions.getString(R.string.Action_date));
    final Activity picker = Screens.open(next(actions));
    clickRow(picker.findViewById(R.id.folderPickerRecyclerView), "max");
    // The form must be a visible, focused window, or the suggestion drop-down would never show.
    final Activity addAction = inFront(next(picker));

    // The suggestions come while the user types, from the filter's worker thread
    final AutoCompleteTextView location = addAction.findViewById(R.id.location);
    location.requestFocus();
    // "Par" is a prefix of Paris and of Parma but not of Lyon, so the drop-down settles on exactly
    // two rows.
    location.setText("Par");
    Screens.waitUntil(location::isPopupShowing);
    // The popup's list is reached through AutoCompleteTextView's private mPopup field, which has
    // no public getter.
    final ListView suggestions = ((ListPopupWindow) ReflectionHelpers.getField(location, "mPopup")).getListView();
    // Rows appear only after the filter's worker thread has answered, hence the wait rather than a
    // single idle.
    Screens.waitUntil(() -> suggestions.getChildCount() == 2);
    final List<String> rows = new ArrayList<>();
    for (int index = 0; index < suggestions.getChildCount(); index++)
    {
      // Each row's texts are joined with " / " only to make one comparable string, such as "Paris
      // / Ile-de-France, France".
      rows.add(String.join(" / ", Screens.texts(suggestions.getChildAt(index))));
    }
    assertTrue(rows.toString(), rows.contains("Paris / Ile-de-France, France"));
    final int paris = rows.indexOf("Paris / Ile-de-France, France");
    // Passes the row's view, position and adapter id, as a tap on the row would.
    suggestions.performItemClick(suggestions.getChildAt(paris), paris, suggestions.getItemIdAtPosition(paris));
    ShadowLooper.idleMainLooper();
    // The field gets the place written with commas, which is not the " / " form this test built
    // from the row.
    assertEquals("Paris, Ile-de-France, France", location.getText().toString());

    addAction.findViewById(R.id.validate).performClick();
    // The form goes behind the next screen
    windowVisible(addAction, false);
    final Activity share = Screens.open(next(addAction));
    Screens.click(share.findViewById(R.id.slyce_messaging_image_view_send));
    waitForNext(share);
    // The folder holds only this action, so the first value of its "actions" map is the one just
    // saved.
    final Map<?, ?> action = (Map<?, ?>) ((Map<?, ?>) CalendarTest.folders(dieserId).get(folderKey).get("actions")).values().iterator().next();
    assertEquals("Paris, Ile-de-France, France", action.get("location"));
    assertEquals("FR", action.get("country"));
    // The coordinates are those of Paris in WorldGeocoder, so they come from the picked Address;
    // 1e-6 absorbs double rounding.
    assertEquals(48.8566, ((Number) action.get("latitude")).doubleValue(), 1e-6);
    assertEquals(2.3522, ((Number) action.get("longitude")).doubleValue(), 1e-6);
  }

  @Test
  public void theDetailOfAnActionWithAPlaceShowsItsMapAndAllItsSections()
      throws Exception
  {
    // The folder starts with one "action_kiss" action stamped now; its generated key is read back
    // on the next two lines.
    final String folderKey = CalendarTest.addFolder(dieserId, "Alice", "ali", new Object[] { "action_kiss", System.currentTimeMillis() });
    final Map<?, ?> stored = (Map<?, ?>) CalendarTest.folders(dieserId).get(folderKey).get("actions");
    final String actionKey = (String) stored.keySet().iterator().next();
    final Map<String, Object> place = new HashMap<>();
    place.put("latitude", 48.8566);
    place.put("longitude", 2.3522);
    place.put("location", "Paris, Ile-de-France, France");
    place.put("comment", "by the river");
    // updateChildren merges these four fields into the stored action and leaves its other fields
    // as they were.
    FirebaseDatabase.getInstance().getReference().child("chat").child("folders").child(folderKey).child("actions").child(actionKey).updateChildren(place);
    // Lets the database callbacks posted to the main thread run before the detail screen reads the
    // action.
    ShadowLooper.idleMainLooper();

    final ActionViewModel action = new ActionViewModel();
    action.setKey(actionKey);
    action.setFolderKey(folderKey);
    action.setAction("action_kiss");
    // The map is not ready yet (here it never is, without Play services): the detail fills its sections all the same
    final Activity detail = Screens.open(new Intent(RuntimeEnvironment.getApplication(), ActionDetailActivity.class).putExtra(ActionDetailFragment.ACTION_EXTRA, action));
    // The comment is shown between quotes with a non-breaking space before the closing one.
    Screens.waitUntil(() -> Screens.texts(detail.findViewById(R.id.commentDetails)).contains("\"by the river\u00A0\""));
    // The map is a child fragment of ActionDetailFragment, so it is found through that fragment's
    // child manager, not the activity's.
    final Fragment map = ((FragmentActivity) detail).getSupportFragmentManager().getFragments().stream()
        .filter(fragment -> fragment instanceof ActionDetailFragment).findFirst().get().getChildFragmentManager().findFragmentById(R.id.map);
    assertEquals(View.VISIBLE, map.getView().getVisibility());
  }

  /**
   * Shows the activity of the intent as the screen in front, its window visible and focused, as on a device (the
   * drop-down of suggestions only shows in such a window, while Robolectric leaves the window hidden and unfocused).
   */
  private static Activity inFront(Intent intent)
  {
    // Always builds AddActionActivity from the intent, whatever component the intent names;
    // setup() takes it through create, start and resume before focus is given.
    final Activity activity = Robolectric.buildActivity(AddActionActivity.class, intent).setup().windowFocusChanged(true).get();
    windowVisible(activity, true);
    return activity;
  }

  private static void windowVisible(Activity activity, boolean visible)
  {
    // handleAppVisibility is a hidden ViewRootImpl method, so it is called by reflection. Idling
    // the main looper then lets the visibility change take effect.
    ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getViewRootImpl(), "handleAppVisibility", ReflectionHelpers.ClassParameter.from(boolean.class, visible));
    ShadowLooper.idleMainLooper();
  }

  /**
   * The device's filters, which work as Android's: the filtering on a worker thread, the results on the thread that
   * asked for them (Robolectric's own shadow runs both on the calling thread).
   */
  @Implements(Filter.class)
  public static class DeviceFilter
  {
  }

  /**
   * The device's geocoder, over a few known places: names are looked up by their beginning, positions by the nearest
   * place.
   */
  @Implements(Geocoder.class)
  public static class WorldGeocoder
  {

    /**
     * Paris and Parma share the prefix "Par", which is what makes a name search return more than
     * one place.
     */
    private static final List<Address> PLACES = Arrays.asList(place("Paris", "Ile-de-France", "France", "FR", 48.8566, 2.3522),
        place("Parma", "Emilia-Romagna", "Italy", "IT", 44.8015, 10.3279), place("Lyon", "Auvergne-Rhone-Alpes", "France", "FR", 45.764, 4.8357));

    private static Address place(String locality, String adminArea, String country, String countryCode, double latitude, double longitude)
    {
      // Every place is built with Locale.FRANCE, whatever locale the app asks in.
      final Address address = new Address(Locale.FRANCE);
      address.setLocality(locality);
      address.setAdminArea(adminArea);
      address.setCountryName(country);
      address.setCountryCode(countryCode);
      address.setLatitude(latitude);
      address.setLongitude(longitude);
      return address;
    }

    @Implementation
    protected static boolean isPresent()
    {
      // Reports a geocoder as present, so code that checks Geocoder.isPresent() goes on to use it.
      return true;
    }

    @Implementation
    protected void getFromLocationName(String name, int maxResults, Geocoder.GeocodeListener listener)
    {
      final List<Address> found = new ArrayList<>();
      for (Address address : PLACES)
      {
        // Matches case-insensitively on the trimmed name's prefix and stops adding at maxResults:
        // " par" with maxResults 1 gives only Paris, the first in list order.
        if (found.size() < maxResults && address.getLocality().toLowerCase(Locale.ROOT).startsWith(name.trim().toLowerCase(Locale.ROOT)))
        {
          found.add(address);
        }
      }
      // The listener is called on the calling thread, with an empty list when nothing matches.
      listener.onGeocode(found);
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults)
    {
      Address nearest = null;
      for (Address address : PLACES)
      {
        // Keeps the place closest in plain degrees. For (45.0, 5.0), Lyon is about 0.78 away,
        // Paris about 4.68 and Parma about 5.33, so Lyon is returned.
        if (nearest == null || distance(address, latitude, longitude) < distance(nearest, latitude, longitude))
        {
          nearest = address;
        }
      }
      // Always one address, whatever maxResults is, since PLACES is never empty.
      return Arrays.asList(nearest);
    }

    private static double distance(Address address, double latitude, double longitude)
    {
      // A flat Euclidean distance over latitude and longitude degrees, enough to rank these three
      // places.
      return Math.hypot(address.getLatitude() - latitude, address.getLongitude() - longitude);
    }

  }

}
