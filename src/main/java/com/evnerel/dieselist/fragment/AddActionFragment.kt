/*
 * Builds the form for recording or editing one action inside a folder, and writes the user's
 * choices into the ActionViewModel that arrives in the activity intent. retrieveDisplayObject
 * binds the views and reads both models from the intent. onFulfillDisplayObjects then fills the
 * views from the model, and their listeners copy each later change back into it. A location comes
 * either from a city autocomplete prediction, resolved through GeoDataClient, or from the fused
 * last known position, which FetchAddressIntentService turns into an address for
 * AddressResultReceiver. Place, position and other extras are chosen in three child activities;
 * onActivityResult merges their results into extraObjects and redraws the matching sections.
 * Location access goes through the PermissionsDispatcher-generated WithPermissionCheck functions,
 * which run the annotated methods only once the permission is granted.
 */
package com.evnerel.dieselist.fragment

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.ResultReceiver
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.text.format.DateUtils
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RadioGroup
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.common.api.ResultCallback
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.libraries.places.compat.AutocompleteFilter
import com.google.android.libraries.places.compat.AutocompletePrediction
import com.google.android.libraries.places.compat.GeoDataClient
import com.google.android.libraries.places.compat.Place
import com.google.android.libraries.places.compat.PlaceBuffer
import com.google.android.libraries.places.compat.PlaceBufferResponse
import com.google.android.libraries.places.compat.PlaceDetectionClient
import com.google.android.libraries.places.compat.Places
import com.evnerel.dieselist.AddExtraActivity
import com.evnerel.dieselist.AddPlaceTypeActivity
import com.evnerel.dieselist.AddPositionActivity
import com.evnerel.dieselist.DieselistActivity
import com.evnerel.dieselist.DieselistApplication
import com.evnerel.dieselist.R
import com.evnerel.dieselist.firebase.FirebaseController
import com.evnerel.dieselist.messaging.message.messageItem.action.ActionViewHolder
import com.evnerel.dieselist.services.FetchAddressIntentService
import com.evnerel.dieselist.viewmodel.ActionViewModel
import com.evnerel.dieselist.viewmodel.Diese
import com.evnerel.dieselist.viewmodel.Extras
import com.evnerel.dieselist.viewmodel.FolderViewModel
import com.evnerel.dieselist.widget.DieselistRadioButton
import com.evnerel.dieselist.widget.PlaceAutocompleteAdapter
import com.evnerel.dieselist.ws.DieselistServices
import com.smartnsoft.droid4me.LifeCycle
import com.smartnsoft.droid4me.app.Smartable
import com.smartnsoft.droid4me.cache.Values
import com.smartnsoft.droid4me.ext.app.ActivityAnnotations
import com.smartnsoft.layoutinflator.graphics.TypefaceManager
import com.smartnsoft.recyclerview.SmartRecyclerAdapter
import com.smartnsoft.recyclerview.SmartRecyclerViewWrapper

import java.io.IOException
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale

import permissions.dispatcher.NeedsPermission
import permissions.dispatcher.OnNeverAskAgain
import permissions.dispatcher.OnPermissionDenied
import permissions.dispatcher.OnShowRationale
import permissions.dispatcher.PermissionRequest
import permissions.dispatcher.RuntimePermissions

import rx.Subscriber

/**
 * The annotation supplies the layout and the title resource, and makes the home button act as
 * back. The class itself is the click listener for most buttons, the map-ready callback and the
 * Google API connection failure listener.
 */
@ActivityAnnotations.FragmentAnnotation(fragmentTitleIdentifier = R.string.applicationName, layoutIdentifier = R.layout.add_action_fragment, homeAsBack = true)
@SuppressLint("MissingPermission")
@RuntimePermissions
class AddActionFragment : DieselistFragment(), View.OnClickListener, OnMapReadyCallback, GoogleApiClient.OnConnectionFailedListener, ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Intent keys and request codes shared with the child activities that edit places, positions
     * and extras.
     */
    companion object {

        /**
         * The key under which the action model is sent to each child activity;
         * retrieveDisplayObject also reads this fragment's own model from the activity intent
         * under the same key.
         */
        const val ACTION_EXTRA = "actionExtra"
        /**
         * The three request codes are matched in onActivityResult, so they must stay distinct from
         * each other and from any other code this fragment starts an activity with.
         */
        const val ADD_DIESE_PLACE_REQUEST_CODE: Int = 3
        const val ADD_DIESE_POSITION_REQUEST_CODE: Int = 4
        const val ADD_EXTRAS_REQUEST_CODE: Int = 5
        const val UPDATE_DIESE_DATA_ACTION = "updateDieseDataAction"
        /**
         * The place-type screen returns its list under this key, while the position and extras
         * screens use EXTRAS_EXTRA below, so onActivityResult reads a different key per request
         * code.
         */
        const val EXTRAS = "extras"
        const val EXTRAS_EXTRA = "extraObject"

        /**
         * The zoom used when one concrete place or address is shown. Overview moves toward the
         * last known position use zoom 1 instead.
         */
        const val MAP_ZOOM = 4

        /**
         * Used by getLastLocation. It is called with the last known position, or with null when
         * none has ever been obtained.
         */
        interface OnLastKnowLocationListener {
            fun onLatLngFound(latLng: LatLng?)
        }
    }

    /**
     * Created in retrieveDisplayObject and put into the R.id.map container. Its getMapAsync call
     * leads to onMapReady.
     */
    private var mapFragment: SupportMapFragment? = null
    private var placeLabel: TextView? = null
    private var supportLayout: View? = null
    private var accessoriesLayout: View? = null
    private var foodLayout: View? = null
    private var costumeLayout: View? = null
    private var supportLabel: TextView? = null
    private var accessoriesLabel: TextView? = null
    private var foodLabel: TextView? = null
    private var costumeLabel: TextView? = null
    private var supportIcon: TextView? = null
    private var houseIcon: TextView? = null
    private var accessoriesIcon: TextView? = null
    private var foodIcon: TextView? = null
    private var costumeIcon: TextView? = null
    private var supportClose: View? = null
    private var accessoriesClose: View? = null
    private var foodClose: View? = null
    private var costumeClose: View? = null
    private var placeClose: View? = null
    /**
     * The address text last returned by FetchAddressIntentService. It serves as the marker title
     * both in AddressResultReceiver and in onMapReady.
     */
    private var addressOutput: String? = null
    internal var progressBar: ProgressBar? = null
    /**
     * Handles a tap on a city suggestion in the location field. It takes the prediction at the
     * tapped position from mAdapter, hides the keyboard and asks GeoDataClient for the place
     * details. The map and coordinates are updated later, in mUpdatePlaceDetailsCompleteListener.
     */
    private val mAutocompleteClickListener = object : AdapterView.OnItemClickListener {
        override fun onItemClick(p0: AdapterView<*>?, view: View?, position: Int, id: Long) {
            val item: AutocompletePrediction? = mAdapter?.getItem(position)
            val placeId = item?.placeId
            val primaryText = item?.getPrimaryText(null)
            if (Smartable.log.isInfoEnabled) {
                Smartable.log.info("Autocomplete item selected: $primaryText")
            }
            (activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(location?.windowToken, 0)
            // The lookup is asynchronous. When either the client or the prediction is missing,
            // nothing is requested and the map keeps its current state.
            mGeoDataClient?.getPlaceById(placeId)?.addOnCompleteListener(mUpdatePlaceDetailsCompleteListener)
            if (Smartable.log.isInfoEnabled) {
                Smartable.log.info("Called getPlaceById to get Place details for $placeId")
            }
        }
    }

    /**
     * Receives the details of a chosen prediction. On success it recentres the map on the first
     * place at MAP_ZOOM with a single marker, reverse-geocodes that point to fill city and
     * country, and stores the coordinates in actionViewModel.
     */
    private val mUpdatePlaceDetailsCompleteListener = object : OnCompleteListener<PlaceBufferResponse> {
        override fun onComplete(task: Task<PlaceBufferResponse>) {
            // On failure the user gets a toast and the model keeps its previous location values.
            if (!task.isSuccessful) {
                if (Smartable.log.isErrorEnabled) {
                    Smartable.log.error("Place query did not complete. Error: ${task.exception?.message}")
                }
                Toast.makeText(activity, R.string.no_address_found, Toast.LENGTH_SHORT).show()
                return
            }
            val places = task.result
            // Only the first place in the buffer is used.
            val place: Place? = places?.get(0)

            if (Smartable.log.isInfoEnabled) {
                Smartable.log.info("Place details received: ${place?.name}")
            }
            // Clearing first leaves exactly one marker: the one for the new place.
            googleMap?.clear()
            val center = place?.latLng
            googleMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(center, MAP_ZOOM.toFloat()))

            // No marker is added when the place has no coordinates, although the camera call above
            // has already run.
            if (center != null) {
                val options = MarkerOptions()
                        .position(center)
                        .title(place?.name?.toString())
                googleMap?.addMarker(options)
            }
            val geocoder = Geocoder(activity, Locale.getDefault())
            var addressList: List<Address>? = null
            try {
                // Geocoder.getFromLocation blocks until it answers and asks for one result here.
                // When there is no centre, the point 0.0, 0.0 is looked up.
                addressList = geocoder.getFromLocation(center?.latitude ?: 0.0, center?.longitude
                        ?: 0.0, 1)
            } catch (e: IOException) {
                if (Smartable.log.isErrorEnabled) {
                    Smartable.log.error("An error is raised while try to get the addresses from the location latitude :${center?.latitude ?: 0.0} and longitude : ${center?.longitude ?: 0.0}'")
                }
            }
            if (addressList != null && addressList.isNotEmpty()) {
                // City and country are written only as a pair. A result that lacks either one
                // leaves both unchanged.
                if (addressList[0].locality != null && addressList[0].countryCode != null) {
                    actionViewModel?.city = addressList[0].locality
                    actionViewModel?.country = addressList[0].countryCode
                }
            }
            // In effect this stores the coordinates only when a centre was obtained, because a
            // LatLng's fields are non-null doubles.
            if (center?.latitude != null && center.longitude != null) {
                actionViewModel?.latitude = center.latitude
                actionViewModel?.longitude = center.longitude
            }
            // The buffer is released after every value has been read from it. The failure branch
            // returns before reaching this line.
            places?.release()
        }
    }
    /**
     * Both Places clients are created in retrieveDisplayObject, and only when a context is
     * available. Until then they stay null and the safe calls skip any lookup.
     */
    private var mPlaceDetectionClient: PlaceDetectionClient? = null
    private var mGeoDataClient: GeoDataClient? = null
    /**
     * Rebuilt on every onFulfillDisplayObjects call, and shown by the date button in onClick.
     */
    private var datePickerDialog: DatePickerDialog? = null
    /**
     * Sent to FetchAddressIntentService with each request. Its Handler decides which thread runs
     * onReceiveResult.
     */
    private var resultReceiver: AddressResultReceiver? = null
    /**
     * A buffer-based version of the place-details handler above, with the same map, marker,
     * geocoding and coordinate steps. Unlike the task version, it also releases the buffer when
     * the query fails.
     */
    private val mUpdatePlaceDetailsCallback = object : ResultCallback<PlaceBuffer> {
        override fun onResult(places: PlaceBuffer) {
            if (!places.status.isSuccess) {
                if (Smartable.log.isErrorEnabled) {
                    Smartable.log.error("Place query did not complete. Error: " + places.status.toString())
                }
                        places.release()
                return
            }
            // Get the Place object from the buffer.
            val place = places.get(0)

            if (Smartable.log.isInfoEnabled) {
                Smartable.log.info("Place details received: ${place.name}")
            }
            googleMap?.clear()
            // Here the place is taken as non-null, so the marker is added without a coordinate
            // check.
            val center = place.latLng
            googleMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(center, MAP_ZOOM.toFloat()))
            val options = MarkerOptions()
                    .position(center)
                    .title(place.name.toString())
            googleMap?.addMarker(options)
            val geocoder = Geocoder(activity, Locale.getDefault())
            var addressList: List<Address>? = null
            try {
                addressList = geocoder.getFromLocation(center.latitude, center.longitude, 1)
            } catch (e: IOException) {
                if (Smartable.log.isErrorEnabled) {
                    Smartable.log.error("An error is raised while try to get the addresses from the location latitude :${center.latitude} and longitude : ${center.longitude}'")
                }
            }
            // Same rule as the task version: city and country change only when both are present.
            if (addressList != null && addressList.isNotEmpty()) {
                if (addressList[0].locality != null && addressList[0].countryCode != null) {
                    actionViewModel?.city = addressList[0].locality
                    actionViewModel?.country = addressList[0].countryCode
                }
            }
            val lat = center.latitude
            val long = center.longitude
            actionViewModel?.latitude = center.latitude
            actionViewModel?.longitude = center.longitude
            places.release()
        }
    }
    /**
     * The action being created or edited. Every form listener writes into it, and its key decides
     * edit mode.
     */
    internal var actionViewModel: ActionViewModel? = null
    /**
     * The folder that owns the action, read from the intent under "folderExtra". For a Confirm
     * action, the fresh copy loaded from Firebase replaces it.
     */
    internal var folderViewModel: FolderViewModel? = null
    private var dieseLayout: View? = null
    internal var clear: ImageButton? = null
    private var date: Button? = null
    internal var location: AutoCompleteTextView? = null
    private var locationMe: ImageButton? = null
    internal var style: Button? = null
    private var expectation: Button? = null
    private var addExtras: View? = null
    private var addPosition: View? = null
    private var addPlace: View? = null
    private var validate: View? = null
    private var like: RadioGroup? = null
    private var longTime: DieselistRadioButton? = null
    private var normalTime: DieselistRadioButton? = null
    private var shortTime: DieselistRadioButton? = null
    private var morning: DieselistRadioButton? = null
    private var daytime: DieselistRadioButton? = null
    private var evening: DieselistRadioButton? = null
    private var night: DieselistRadioButton? = null
    private var noCondom: TextView? = null
    private var yesCondom: TextView? = null
    private var orgasm: TextView? = null
    private var orgasmIcon: TextView? = null
    private var roundIcon: TextView? = null
    private var extraIcon: TextView? = null
    private var positionIcon: TextView? = null
    private var placeIcon: TextView? = null

    private var round: TextView? = null
    private var who: View? = null
    private var expectations: Array<String>? = null
    /**
     * The index that the style dialog shows as selected. At -1, no item starts checked.
     */
    internal var styleChosen = -1
    /**
     * Stays false until the user picks a date. While false, a newly built picker opens on
     * dieseCalendar; afterwards it opens on dieseDate.
     */
    private var isDateSet = false
    private var pickedDateMillis: Long? = null
    /**
     * Set to the current time at creation, then overwritten by a positive model timestamp or by
     * the picker.
     */
    internal val dieseDate = GregorianCalendar()
    /**
     * Keeps the fragment's creation time. The date label and the picker fall back to it when
     * neither the model nor the user has supplied a date.
     */
    private val dieseCalendar = GregorianCalendar()
    /**
     * The catalogue of extras for the current locale. Edit mode uses it to turn stored ids back
     * into extra objects, and the style dialog takes its choices from it.
     */
    private var extras: Extras? = null
    private var googleMap: GoogleMap? = null
    /**
     * Updated only when the fused provider returns a position, so a failed lookup keeps the
     * previous value, which may still be null.
     */
    internal var lastKnownLocation: LatLng? = null
    private var mAdapter: PlaceAutocompleteAdapter? = null
    private var smartRecyclerAdapter: SmartRecyclerAdapter? = null
    /**
     * Rebuilt by computePositions and handed to smartRecyclerAdapter as its full item list.
     */
    private val wrappers = mutableListOf<SmartRecyclerViewWrapper<*>>()
    private var positionRecyclerView: RecyclerView? = null
    private var linearLayoutManager: LinearLayoutManager? = null
    private var zodiacTypes: Array<String>? = null
    private var emojiFolder: TextView? = null
    /**
     * Kept between 0 and 20 by the increment and decrement buttons in onFulfillDisplayObjects.
     */
    internal var orgasmCount: Long = 0
    /**
     * Kept between 1 and 20 by its buttons. A stored value of 0 is shown as 1.
     */
    internal var roundCount: Long = 1
    private var duration: RadioGroup? = null
    private var moment: RadioGroup? = null
    private var folderNickname: TextView? = null
    internal var comment: EditText? = null
    /**
     * Set in retrieveDisplayObject when the incoming action already has a key. It makes
     * onFulfillDisplayObjects rebuild extraObjects from the stored ids.
     */
    internal var isEditMode: Boolean = false
    @Throws(LifeCycle.BusinessObjectUnavailableException::class)
    override fun onRetrieveBusinessObjects() {
        super.onRetrieveBusinessObjects()
        try {
            extras = DieselistServices.getInstance().getExtras(resources.configuration.locale)
        } catch (e: Values.CacheException) {
            throw LifeCycle.BusinessObjectUnavailableException(e)
        }
    }
    private var placeIconText: TextView? = null

    private fun showToast(text: String) {
        Toast.makeText(activity, text, Toast.LENGTH_SHORT).show()
    }

    /**
     * Merges what a child screen returns. Each branch ignores cancelled results and results
     * without data. It removes from extraObjects only the raw types that screen edits, then
     * appends the returned list. For example, with a place a and a position b stored, a place
     * result holding c leaves position b and place c.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        when (requestCode) {
            ADD_DIESE_PLACE_REQUEST_CODE -> if (resultCode == Activity.RESULT_OK && data != null) {
                val extras = data.getSerializableExtra(EXTRAS) as ArrayList<Extras.Extra>
                // Guards against a null list so that the later addAll has something to add to.
                if (actionViewModel?.extraObjects == null) {
                    actionViewModel?.extraObjects = arrayListOf()
                }
                actionViewModel?.extraObjects = ActionViewModel.clear(Extras.ExtraRawType.PLACE, actionViewModel?.extraObjects)
                actionViewModel?.extraObjects?.addAll(extras)
                // Redraws the place row from the returned list alone, not from the whole
                // extraObjects.
                computePlaceType(extras)
            }
            ADD_DIESE_POSITION_REQUEST_CODE ->
                if (resultCode == Activity.RESULT_OK && data != null) {
                    val extras = data.getSerializableExtra(EXTRAS_EXTRA) as ArrayList<Extras.Extra>
                    // Here the clear runs before the null check, so a null result from clear is
                    // replaced by an empty list before addAll.
                    actionViewModel?.extraObjects = ActionViewModel.clear(Extras.ExtraRawType.POSITION, actionViewModel?.extraObjects)
                    if (actionViewModel?.extraObjects == null) {
                        actionViewModel?.extraObjects = arrayListOf()
                    }
                    actionViewModel?.extraObjects?.addAll(extras)

                    computePositions(extras)
                }
            // The extras screen edits accessories, food, support and costume together, so all four
            // raw types are cleared before its result is added.
            ADD_EXTRAS_REQUEST_CODE ->
                if (resultCode == Activity.RESULT_OK && data != null) {
                    val extras = data.getSerializableExtra(EXTRAS_EXTRA) as ArrayList<Extras.Extra>
                    if (actionViewModel?.extraObjects == null) {
                        actionViewModel?.extraObjects = arrayListOf()
                    }
                    actionViewModel?.extraObjects = ActionViewModel.clear(Extras.ExtraRawType.ACCESSORIES, actionViewModel?.extraObjects)
                    actionViewModel?.extraObjects = ActionViewModel.clear(Extras.ExtraRawType.FOOD, actionViewModel?.extraObjects)
                    actionViewModel?.extraObjects = ActionViewModel.clear(Extras.ExtraRawType.SUPPORT, actionViewModel?.extraObjects)
                    actionViewModel?.extraObjects = ActionViewModel.clear(Extras.ExtraRawType.COSTUME, actionViewModel?.extraObjects)
                    actionViewModel?.extraObjects?.addAll(extras)

                    // Reads back from extraObjects rather than from the returned list. It only
                    // reveals sections; the close buttons in onClick hide them.
                    computeExtras()
                }
            else -> {
            }
        }
    }

    /**
     * Sets the place icon from the first extra's type, builds the label from the whole list and
     * shows the place row. A null or empty list returns at once and leaves the row as it was. A
     * type with no branch keeps the current icon.
     */
    private fun computePlaceType(extras: ArrayList<Extras.Extra>?) {
        if (extras.isNullOrEmpty()) return
        val extra = extras!![0]

        when (extra.type) {
            Extras.ExtraType.ONLINE -> {
                placeIconText?.text = DieselistApplication.getEmojiCompat("\uD83C\uDF10")
            }
            Extras.ExtraType.DATING -> {
                placeIconText?.text = DieselistApplication.getEmojiCompat("\uD83D\uDCF1")
            }
            Extras.ExtraType.HOME -> {
                placeIconText?.text = DieselistApplication.getEmojiCompat("\uD83C\uDFE1")
            }
            Extras.ExtraType.BUILDING -> {
                placeIconText?.text = DieselistApplication.getEmojiCompat("\uD83C\uDFE2")
            }
            Extras.ExtraType.PUBLIC_PLACE -> {
                placeIconText?.text = DieselistApplication.getEmojiCompat("\uD83C\uDFDE")
            }
            Extras.ExtraType.TRANSPORT -> {
                placeIconText?.text = DieselistApplication.getEmojiCompat("\uD83D\uDE8C")
            }
            Extras.ExtraType.INCREDIBLE -> {
                placeIconText?.text = DieselistApplication.getEmojiCompat("\uD83D\uDE80")
            }
            else -> {}
        }
        // The label text comes from the helper on AddExtraFragment, given every extra in the list.
        AddExtraFragment.computeLabelExtra(placeLabel, extras)
        // requireView throws if called before the view exists or after it is destroyed. It is
        // reached here from onActivityResult and onFulfillDisplayObjects.
        val layout = (requireView().findViewById(R.id.place_layout) as RelativeLayout)
        layout.visibility = View.VISIBLE
    }

    /**
     * Replaces the horizontal position list with one wrapper per extra, passed with isEnabled
     * false and isLight true, and hides the list when there is nothing to show.
     */
    private fun computePositions(extras: List<Extras.Extra>) {
        wrappers.clear()
        extras.forEach {
            wrappers.add(AddPositionFragment.PositionWrappers(AddPositionFragment.ExtraWrapper(it, true, isEnabled = false, isLight = true), 1))
        }

        // The adapter receives the same list instance each time, so notifyDataSetChanged is what
        // makes it redraw the new contents.
        smartRecyclerAdapter?.wrappers = wrappers
        smartRecyclerAdapter?.notifyDataSetChanged()

        positionRecyclerView?.visibility = if (extras.isEmpty()) View.GONE else View.VISIBLE
    }

    /**
     * Splits extraObjects by type into the four extra sections. Each section with at least one
     * entry is made visible and labelled through AddExtraFragment.computeLabelExtra.
     */
    private fun computeExtras() {
        val accessories = ActionViewModel.getExtrasFromType(Extras.ExtraType.ACCESSORIES, actionViewModel?.extraObjects)
        val support = ActionViewModel.getExtrasFromType(Extras.ExtraType.SUPPORT, actionViewModel?.extraObjects)
        val food = ActionViewModel.getExtrasFromType(Extras.ExtraType.FOOD, actionViewModel?.extraObjects)
        val costume = ActionViewModel.getExtrasFromType(Extras.ExtraType.COSTUME, actionViewModel?.extraObjects)

        // An empty group neither changes its section's visibility nor rewrites its label.
        if (accessories.size > 0) {
            var layout = (requireView().findViewById(R.id.accessories_layout) as RelativeLayout)
            layout.visibility = View.VISIBLE
            AddExtraFragment.computeLabelExtra(accessoriesLabel, accessories)
        }
        if (support.size > 0) {
            var layout = (requireView().findViewById(R.id.support_layout) as RelativeLayout)
            layout.visibility = View.VISIBLE
            AddExtraFragment.computeLabelExtra(supportLabel, support)
        }
        if (food.size > 0) {
            var layout = (requireView().findViewById(R.id.food_layout) as RelativeLayout)
            layout.visibility = View.VISIBLE
            AddExtraFragment.computeLabelExtra(foodLabel, food)
        }
        if (costume.size > 0) {
            var layout = (requireView().findViewById(R.id.costume_layout) as RelativeLayout)
            layout.visibility = View.VISIBLE
            AddExtraFragment.computeLabelExtra(costumeLabel, costume)
        }
    }

    @SuppressLint("NeedOnRequestPermissionsResult")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        onRequestPermissionsResult(requestCode, grantResults)
    }

    override fun onRetrieveDisplayObjects(view: View) {
        // All view binding happens in retrieveDisplayObject, which must run before
        // onFulfillDisplayObjects touches the fields.
        retrieveDisplayObject(view)
    }

    /**
     * Fills the form from actionViewModel. It rebuilds the extras in edit mode, hides the rows the
     * action type does not use, and builds the date picker. It then sets the counters, switches
     * and radio groups, attaches the listeners that write back to the model, and finally asks for
     * the last known position.
     */
    override fun onFulfillDisplayObjects() {
        // In edit mode the model keeps extras as ids. Each catalogue entry is added once for every
        // stored id equal to its own id, across all values of the extras map. An id that matches
        // nothing in the catalogue adds nothing.
        if (isEditMode) {
            if (actionViewModel?.extraObjects == null) {
                actionViewModel?.extraObjects = arrayListOf()
            } else {
                actionViewModel?.extraObjects?.clear()
            }
            extras?.all?.forEach { extra ->
                actionViewModel?.extras?.forEach {
                    it.value.forEach { value ->
                        if (value != null && value == extra.id) {
                            actionViewModel?.extraObjects?.add(extra)
                        }
                    }
                }
            }
            // Draws positions, the place row and the other sections from the rebuilt list. The
            // list holds extra objects from here on.
            actionViewModel?.extraObjects?.let {
                computePositions(ActionViewModel.getExtraFromRawType(Extras.ExtraRawType.POSITION, it))
                computePlaceType(ActionViewModel.getExtraFromRawType(Extras.ExtraRawType.PLACE, it))
                computeExtras()
            }
        }
        val action = actionViewModel?.action
        // Date hides style, extras, positions, duration and the how, orgasm, round and condom
        // rows. Crush and FolderArchived also hide the like group. FolderOpenning keeps style but
        // hides like. Kiss keeps both. Any other action shows every row.
        when (action) {
            ActionViewHolder.ActionType.Date.value -> {
                style?.visibility = View.GONE
                addExtras?.visibility = View.GONE
                addPosition?.visibility = View.GONE
                duration?.visibility = View.GONE

                (requireView().findViewById(R.id.how) as TextView).visibility = View.GONE
                (requireView().findViewById(R.id.orgasmLayout) as LinearLayout).visibility = View.GONE
                (requireView().findViewById(R.id.roundLayout) as LinearLayout).visibility = View.GONE
                (requireView().findViewById(R.id.condomLayout) as LinearLayout).visibility = View.GONE
            }
            ActionViewHolder.ActionType.Crush.value, ActionViewHolder.ActionType.FolderArchived.value -> {
                style?.visibility = View.GONE
                like?.visibility = View.GONE
                addExtras?.visibility = View.GONE
                addPosition?.visibility = View.GONE
                duration?.visibility = View.GONE

                (requireView().findViewById(R.id.how) as TextView).visibility = View.GONE
                (requireView().findViewById(R.id.orgasmLayout) as LinearLayout).visibility = View.GONE
                (requireView().findViewById(R.id.roundLayout) as LinearLayout).visibility = View.GONE
                (requireView().findViewById(R.id.condomLayout) as LinearLayout).visibility = View.GONE
            }
            ActionViewHolder.ActionType.FolderOpenning.value -> {
                like?.visibility = View.GONE
                addExtras?.visibility = View.GONE
                addPosition?.visibility = View.GONE
                duration?.visibility = View.GONE

                (requireView().findViewById(R.id.how) as TextView).visibility = View.GONE
                (requireView().findViewById(R.id.orgasmLayout) as LinearLayout).visibility = View.GONE
                (requireView().findViewById(R.id.roundLayout) as LinearLayout).visibility = View.GONE
                (requireView().findViewById(R.id.condomLayout) as LinearLayout).visibility = View.GONE
            }
            ActionViewHolder.ActionType.Kiss.value -> {
                addExtras?.visibility = View.GONE
                addPosition?.visibility = View.GONE
                duration?.visibility = View.GONE

                (requireView().findViewById(R.id.how) as TextView).visibility = View.GONE
                (requireView().findViewById(R.id.orgasmLayout) as LinearLayout).visibility = View.GONE
                (requireView().findViewById(R.id.roundLayout) as LinearLayout).visibility = View.GONE
                (requireView().findViewById(R.id.condomLayout) as LinearLayout).visibility = View.GONE
            }
        }
        actionViewModel?.let {
            // The icon is set only when the model has an action. Otherwise the layout's own image
            // stays.
            if (it.action != null) {
                (requireView().findViewById(R.id.actionIcon) as ImageView)
                        .setImageResource(DieselistApplication.getIconResourceFromAction(it.action!!))
            }
        }
        folderViewModel?.let {
            emojiFolder?.text = it.emoji.toString()
        }
        // The custom dialog style applies only from API 21 up to, but not including, API 24;
        // elsewhere theme 0 gives the default. The picker opens on dieseCalendar until a date has
        // been picked, and on dieseDate after that.
        datePickerDialog = DatePickerDialog(activity!!, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) R.style.styleDatePickerDialog else 0, DatePickerDialog.OnDateSetListener { view, year, month, dayOfMonth ->
            val cal = Calendar.getInstance()
            cal.set(Calendar.YEAR, year)
            cal.set(Calendar.MONTH, month)
            cal.set(Calendar.DAY_OF_MONTH, dayOfMonth)
            val timeNow = Date()
            // The picked day gets the current wall-clock time with milliseconds zeroed. A pick of
            // 3 March made at 14:05:09 gives 3 March 14:05:09.000.
            cal.set(Calendar.HOUR_OF_DAY, timeNow.hours)
            cal.set(Calendar.MINUTE, timeNow.minutes)
            cal.set(Calendar.SECOND, timeNow.seconds)
            cal.set(Calendar.MILLISECOND, 0)
            pickedDateMillis = cal.timeInMillis
            // Both fields are kept in step. pickedDateMillis holds the raw pick, and dieseDate
            // is what the label and the validate handler read. The 0L fallback cannot be taken
            // here, because the value was assigned on the line above.
            dieseDate.timeInMillis = pickedDateMillis ?: 0L
            isDateSet = true
            date?.text = DateUtils.formatDateTime(activity, dieseDate.timeInMillis, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR)
        }, if (dieseCalendar != null && !isDateSet) dieseCalendar.get(Calendar.YEAR) else dieseDate.get(Calendar.YEAR), if (dieseCalendar != null && !isDateSet) dieseCalendar.get(Calendar.MONTH) else dieseDate.get(Calendar.MONTH), if (dieseCalendar != null && !isDateSet) dieseCalendar.get(Calendar.DAY_OF_MONTH) else dieseDate.get(Calendar.DAY_OF_MONTH))
        // Days after the current moment cannot be chosen.
        datePickerDialog?.datePicker?.maxDate = Date().time
        // For a Confirm action, the folder is reloaded from Firebase so the earliest allowed date
        // is the timestamp of its first Diese action. Without actions the minimum falls to 0.
        // Errors are ignored and leave the minimum unset.
        if (actionViewModel?.action == ActionViewHolder.ActionType.Confirm.value) {
            FirebaseController.getFolderFromKey(folderViewModel?.key).subscribe(object : Subscriber<FolderViewModel>() {
                override fun onCompleted() {

                }

                override fun onError(e: Throwable?) {

                }

                override fun onNext(newfolder: FolderViewModel?) {
                    folderViewModel = newfolder
                    val actions = folderViewModel?.actions
                    var diese: ActionViewModel? = null
                    if (actions != null) {
                        diese = actions.filter {
                            it.action == ActionViewHolder.ActionType.Diese.value
                        }[0]
                    }
                    datePickerDialog?.datePicker?.minDate = diese?.timestamp ?: 0
                }
            })
        }

        // Missing model values default to 0 orgasms and 1 round. The listeners below change only
        // these fields and the labels, not actionViewModel.
        orgasmCount = actionViewModel?.orgasm ?: 0
        roundCount = (actionViewModel?.round ?: 1)

        // A stored 0 round is shown as 1, and decrementing is disabled at the floor of 1.
        if (roundCount == 0.toLong() || roundCount == 1.toLong()) {
            roundCount = 1
            val decrement = (requireView().findViewById(R.id.decrementRound) as ImageView)
            decrement.isEnabled = false
        }
        if (orgasmCount == 0.toLong()) {
            val decrement = (requireView().findViewById(R.id.decrementOrgasm) as ImageView)
            decrement.isEnabled = false
        }
        // The trailing space is part of the displayed text; every later update writes it the same
        // way.
        orgasm?.text = "$orgasmCount "
        round?.text = "$roundCount "

        (requireView().findViewById(R.id.decrementOrgasm) as ImageView).setOnClickListener {
            orgasmCount--
            orgasm?.text = "$orgasmCount "
            if (orgasmCount == 0.toLong()) {
                val decrement = (requireView().findViewById(R.id.decrementOrgasm) as ImageView)
                decrement.isEnabled = false
            }
            // Going down from the cap of 20 to 19 re-enables the increment button that the cap had
            // disabled.
            if (orgasmCount == 19.toLong()) {
                val increment = (requireView().findViewById(R.id.incrementOrgasm) as ImageView)
                increment.isEnabled = true
            }
        }
        (requireView().findViewById(R.id.incrementOrgasm) as ImageView).setOnClickListener {
            orgasmCount++
            orgasm?.text = "$orgasmCount "
            // Reaching 1 from 0 re-enables the decrement button that was disabled at zero.
            if (orgasmCount == 1.toLong()) {
                val decrement = (requireView().findViewById(R.id.decrementOrgasm) as ImageView)
                decrement.isEnabled = true
            }
            // 20 is the cap: the increment button turns off here and comes back only through the
            // decrement handler.
            if (orgasmCount == 20.toLong()) {
                val increment = (requireView().findViewById(R.id.incrementOrgasm) as ImageView)
                increment.isEnabled = false
            }
        }
        (requireView().findViewById(R.id.decrementRound) as ImageView).setOnClickListener {
            roundCount--
            round?.text = "$roundCount "
            // 1 is the floor for rounds, so the decrement button turns off here rather than at 0.
            if (roundCount == 1.toLong()) {
                val decrement = (requireView().findViewById(R.id.decrementRound) as ImageView)
                decrement.isEnabled = false
            }
            if (roundCount == 19.toLong()) {
                val increment = (requireView().findViewById(R.id.incrementRound) as ImageView)
                increment.isEnabled = true
            }
        }
        (requireView().findViewById(R.id.incrementRound) as ImageView).setOnClickListener {
            roundCount++
            round?.text = "$roundCount "
            // Any count above 1 enables decrement, so the first increment from 1 to 2 restores it.
            if (roundCount > 1.toLong()) {
                val decrement = (requireView().findViewById(R.id.decrementRound) as ImageView)
                decrement.isEnabled = true
            }
            if (roundCount == 20.toLong()) {
                val increment = (requireView().findViewById(R.id.incrementRound) as ImageView)
                increment.isEnabled = false
            }
        }

        (requireView().findViewById(R.id.condom) as SwitchCompat).isChecked = actionViewModel?.condom ?: false;
        // The icon colours follow the initial switch state at once. The listener attached next
        // keeps the model and the colours in step.
        context?.let { setCondomSwitchIconColor(((requireView().findViewById(R.id.condom) as SwitchCompat)).isChecked, it) }
        (requireView().findViewById(R.id.condom) as SwitchCompat).setOnCheckedChangeListener { buttonView, isChecked ->
            actionViewModel?.condom = isChecked
            context?.let { setCondomSwitchIconColor(isChecked, it) }
        }

        // Loaded here but not read anywhere in this class.
        zodiacTypes = context?.resources?.getStringArray(R.array.zodiacTypes)

        // With no stored moment, one is picked from the current hour. The first matching branch
        // wins at a shared boundary, so 12 gives MORNING, 18 gives DAYTIME and 0 to 5 give NIGHT.
        if (TextUtils.isEmpty(actionViewModel?.moment)) {
            val hourOfDay = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
            actionViewModel?.moment = when {
                6 <= hourOfDay && 12 >= hourOfDay -> Diese.WhenType.MORNING.name
                12 <= hourOfDay && 18 >= hourOfDay -> Diese.WhenType.DAYTIME.name
                18 <= hourOfDay && 24 >= hourOfDay -> Diese.WhenType.EVENING.name
                0 <= hourOfDay && 6 >= hourOfDay -> Diese.WhenType.NIGHT.name
                else -> Diese.WhenType.DAYTIME.name
            }
        }
        // These checks run before the moment listener is attached below, so setting the initial
        // state writes nothing back through it.
        when (actionViewModel?.moment) {
            Diese.WhenType.MORNING.name -> moment?.check(R.id.morning)
            Diese.WhenType.DAYTIME.name -> moment?.check(R.id.daytime)
            Diese.WhenType.EVENING.name -> moment?.check(R.id.evening)
            Diese.WhenType.NIGHT.name -> moment?.check(R.id.night)
        }

        // Duration defaults to NORMAL and, like moment, is written into the model even when the
        // user changes nothing.
        if (TextUtils.isEmpty(actionViewModel?.duration)) {
            actionViewModel?.duration = Diese.DurationType.NORMAL.name
        }
        when (actionViewModel?.duration) {
            Diese.DurationType.SHORT.name -> duration?.check(R.id.shortTime)
            Diese.DurationType.NORMAL.name -> duration?.check(R.id.normalTime)
            Diese.DurationType.LONG.name -> duration?.check(R.id.longTime)
        }

        // Only a positive stored timestamp replaces dieseDate. Otherwise the label shows the
        // creation time held in dieseCalendar, while dieseDate keeps its own initial value.
        if (actionViewModel?.timestamp != null && (actionViewModel?.timestamp ?: 0) > 0) {
            dieseDate.timeInMillis = actionViewModel?.timestamp ?: 0
            date?.text = DateUtils.formatDateTime(activity, dieseDate.timeInMillis, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR)
        } else {
            date?.text = DateUtils.formatDateTime(activity, dieseCalendar.timeInMillis, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_YEAR)
        }
        // Finds the position in the full style list of the first style whose label equals that of
        // the stored style id. The button shows that label, or nothing when the id is unknown.
        if (!TextUtils.isEmpty(actionViewModel?.style)) {
            extras?.styles?.let { styles ->
                for ((index, extra) in styles.withIndex()) {
                    if (extra.label == ActionViewModel.getExtraFromId(actionViewModel?.style ?: "", extras?.styles)?.label) {
                        styleChosen = index
                        break
                    }
                }
                style?.text = ActionViewModel.getExtraFromId(actionViewModel?.style ?: "", extras?.styles)?.label
            }
        }
        if (!TextUtils.isEmpty(actionViewModel?.comment)) {
            comment?.setText(actionViewModel?.comment)
        }
        // count is the number of characters that this change inserted, not the field's length.
        // After any typing or paste, the clear button is shown; after a deletion, the locate
        // button is shown.
        location?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                clear?.visibility = if (count > 0) View.VISIBLE else View.GONE
                locationMe?.visibility = if (count > 0) View.GONE else View.VISIBLE
            }
        })
        // The like group is checked before its listener is attached, so restoring the stored value
        // does not trigger a write back.
        if (!TextUtils.isEmpty(actionViewModel?.like)) {
            when (actionViewModel?.like) {
                Diese.LikeType.VERY_BAD.value -> like?.check(R.id.very_bad)
                Diese.LikeType.BAD.value -> like?.check(R.id.bad)
                Diese.LikeType.NORMAL.value -> like?.check(R.id.normal)
                Diese.LikeType.GOOD.value -> like?.check(R.id.good)
                Diese.LikeType.VERY_GOOD.value -> like?.check(R.id.very_good)
            }
        }
        // Each radio id maps to one LikeType value. An id with no branch leaves the model
        // unchanged.
        like?.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.very_bad -> actionViewModel?.like = Diese.LikeType.VERY_BAD.value
                R.id.bad -> actionViewModel?.like = Diese.LikeType.BAD.value
                R.id.normal -> actionViewModel?.like = Diese.LikeType.NORMAL.value
                R.id.good -> actionViewModel?.like = Diese.LikeType.GOOD.value
                R.id.very_good -> actionViewModel?.like = Diese.LikeType.VERY_GOOD.value
            }
        }
        // The duration and moment listeners store the enum name, the same string the restore code
        // above compares against.
        duration?.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.longTime -> actionViewModel?.duration = Diese.DurationType.LONG.name
                R.id.normalTime -> actionViewModel?.duration = Diese.DurationType.NORMAL.name
                R.id.shortTime -> actionViewModel?.duration = Diese.DurationType.SHORT.name
            }
        }
        moment?.setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.morning -> actionViewModel?.moment = Diese.WhenType.MORNING.name
                R.id.daytime -> actionViewModel?.moment = Diese.WhenType.DAYTIME.name
                R.id.evening -> actionViewModel?.moment = Diese.WhenType.EVENING.name
                R.id.night -> actionViewModel?.moment = Diese.WhenType.NIGHT.name
            }
        }
        // On first display, the progress bar is hidden whether or not a position was found, and
        // the map zooms out to the last known position (zoom 1) only when one was found.
        getLastLocationWithPermissionCheck(object : OnLastKnowLocationListener {
            override fun onLatLngFound(latlng: LatLng?) {
                progressBar?.visibility = View.INVISIBLE
                latlng?.let { googleMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(it, 1.0f)) }
            }
        })
    }

    /**
     * Shows the chosen side of the condom switch in solid black and the other side in
     * half-transparent black.
     */
    private fun setCondomSwitchIconColor(it: Boolean, context: Context) {
        noCondom?.setTextColor(if (!it) ContextCompat.getColor(context, android.R.color.black) else ContextCompat.getColor(context, R.color.black_half_transparent))
        yesCondom?.setTextColor(if (it) ContextCompat.getColor(context, android.R.color.black) else ContextCompat.getColor(context, R.color.black_half_transparent))
    }

    /**
     * Stores the map and enables the my-location layer once permission allows. It turns off
     * gestures, compass, toolbar and my-location button so the map is a fixed preview. A model
     * that already has a location is shown with its text, at MAP_ZOOM, with one marker.
     */
    override fun onMapReady(map: GoogleMap) {
        googleMap = map
        setMyLocationEnabledWithPermissionCheck(map)
        // The property was assigned on the previous line, so the assertions cannot fail here.
        googleMap!!.uiSettings.setAllGesturesEnabled(false)
        googleMap!!.uiSettings.isCompassEnabled = false
        googleMap!!.uiSettings.isMapToolbarEnabled = false
        googleMap!!.uiSettings.isMyLocationButtonEnabled = false

        if (actionViewModel != null && actionViewModel!!.hasLocation()) {
            location?.setText(actionViewModel?.location)
            // Setting text on an AutoCompleteTextView starts filtering, so the suggestion list is
            // closed straight away.
            location?.dismissDropDown()
            googleMap?.clear()
            val center = LatLng(actionViewModel?.latitude ?: 0.0,
                    actionViewModel?.longitude ?: 0.0)
            googleMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(center, MAP_ZOOM.toFloat()))
            googleMap?.addMarker(MarkerOptions().position(center).title(addressOutput))
        }
    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        if (Smartable.log.isErrorEnabled) {
            Smartable.log.error("onConnectionFailed: ConnectionResult.getErrorCode() = ${connectionResult.errorCode}")
        }
        // The message text is not localised, unlike the other toasts, which use string resources.
        Toast.makeText(activity, "Could not connect to Google API Client: Error " + connectionResult.errorCode, Toast.LENGTH_SHORT).show()
    }

    override fun onClick(view: View) {
        // Gives the tapped view focus first, so an open text field, such as the comment, loses it.
        view.requestFocusFromTouch()

        when (view) {
            // The style choices depend on the action. Confirm offers CONFIRM and ALL styles, Kiss
            // only KISS, FolderOpenning only OPEN_FOLDER, and any other action DIESE and ALL.
            style -> {
                extras?.styles?.let { styles ->
                    val styleName = arrayListOf<String>()
                    styles.forEach {
                        if (actionViewModel?.action == ActionViewHolder.ActionType.Confirm.value) {
                            if (it.type == Extras.ExtraType.CONFIRM || it.type == Extras.ExtraType.ALL) styleName.add(it.label)
                        } else if (actionViewModel?.action == ActionViewHolder.ActionType.Kiss.value) {
                            if (it.type == Extras.ExtraType.KISS) styleName.add(it.label)
                        } else if (actionViewModel?.action == ActionViewHolder.ActionType.FolderOpenning.value) {
                            if (it.type == Extras.ExtraType.OPEN_FOLDER) styleName.add(it.label)
                        } else if (it.type == Extras.ExtraType.DIESE || it.type == Extras.ExtraType.ALL) styleName.add(it.label)
                    }
                    if (context != null) {
                        AlertDialog.Builder(context!!).setSingleChoiceItems(
                                ArrayAdapter<String>(activity, R.layout.select_origins_dialog_singlechoice, styleName),
                                styleChosen) { dialog, which ->
                            // Store the picked style and show its label on the button
                            styleChosen = which
                            style?.text = styleName[which]
                            // The id is found again by label, so when two styles share a label the
                            // first one in the catalogue is stored.
                            styles.firstOrNull { extra -> extra.label == styleName[which] }?.let { extra ->
                                actionViewModel?.style = extra.id
                            }
                            dialog.dismiss()
                        }
                                .show()
                    }
                }
            }
            // Empties the location and resets coordinates, city and location text. The country is
            // left as it was. When a position is known, the map zooms out to it at level 1 without
            // a marker.
            clear -> {
                clear?.visibility = View.GONE
                locationMe?.visibility = View.VISIBLE
                location?.setText("")
                actionViewModel?.latitude = 0.0
                actionViewModel?.longitude = 0.0
                actionViewModel?.city = ""
                actionViewModel?.location = ""
                if (lastKnownLocation != null) {
                    googleMap?.clear()
                    googleMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(lastKnownLocation, 1.0f))
                }
            }
            // Swaps the buttons at once, then fetches the last position and passes it to the
            // address service. When no position is known, null is passed on.
            locationMe -> {
                locationMe?.visibility = View.GONE
                clear?.visibility = View.VISIBLE
                getLastLocationWithPermissionCheck(object : OnLastKnowLocationListener {
                    override fun onLatLngFound(latlng: LatLng?) {
                        startIntentService(latlng)
                    }
                })
            }
            // Each close button removes one raw type from extraObjects and hides only its own
            // section; the other extras are kept.
            supportClose -> {
                actionViewModel?.extraObjects = ActionViewModel.clear(Extras.ExtraRawType.SUPPORT, actionViewModel?.extraObjects)
                supportLayout?.visibility = View.GONE
            }
            accessoriesClose -> {
                actionViewModel?.extraObjects = ActionViewModel.clear(Extras.ExtraRawType.ACCESSORIES, actionViewModel?.extraObjects)
                accessoriesLayout?.visibility = View.GONE
            }
            foodClose -> {
                actionViewModel?.extraObjects = ActionViewModel.clear(Extras.ExtraRawType.FOOD, actionViewModel?.extraObjects)
                foodLayout?.visibility = View.GONE
            }
            costumeClose -> {
                actionViewModel?.extraObjects = ActionViewModel.clear(Extras.ExtraRawType.COSTUME, actionViewModel?.extraObjects)
                costumeLayout?.visibility = View.GONE
            }
            placeClose -> {
                actionViewModel?.extraObjects = ActionViewModel.clear(Extras.ExtraRawType.PLACE, actionViewModel?.extraObjects)
                val layout = (requireView().findViewById(R.id.place_layout) as RelativeLayout)
                layout.visibility = View.GONE
            }
            date -> {
                datePickerDialog?.show()
            }
            // Each child activity receives the current model. Its result comes back in
            // onActivityResult under the matching request code.
            addExtras -> {
                startActivityForResult(Intent(activity, AddExtraActivity::class.java)
                        .putExtra(ACTION_EXTRA, actionViewModel), ADD_EXTRAS_REQUEST_CODE)
            }
            addPosition -> {
                startActivityForResult(Intent(activity, AddPositionActivity::class.java)
                        .putExtra(ACTION_EXTRA, actionViewModel), ADD_DIESE_POSITION_REQUEST_CODE)
            }
            addPlace -> {
                startActivityForResult(Intent(activity, AddPlaceTypeActivity::class.java)
                        .putExtra(ACTION_EXTRA, actionViewModel), ADD_DIESE_PLACE_REQUEST_CODE)
            }
        }
    }

    /**
     * Called only through setMyLocationEnabledWithPermissionCheck, which runs it once the location
     * permission is granted.
     */
    @NeedsPermission(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
    fun setMyLocationEnabled(map: GoogleMap) {
        map.isMyLocationEnabled = true
    }

    @NeedsPermission(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
    fun getLastLocation(onLastKnowLocationListener: OnLastKnowLocationListener) {
        if (context != null) {
            val permissionCheck = ContextCompat.checkSelfPermission(context!!, Manifest.permission.ACCESS_FINE_LOCATION);
            val fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context!!);
            val lastLocation = fusedLocationProviderClient.lastLocation
            lastLocation.addOnCompleteListener {
                if (lastLocation.isSuccessful) {
                    lastLocation.result?.let { found ->
                        lastKnownLocation = LatLng(found.latitude, found.longitude)
                    }
                }
                onLastKnowLocationListener.onLatLngFound(lastKnownLocation)
            }
        }
    }
    /**
     * The receiver is always attached. The coordinates are added and the service started only when
     * a context is available. FetchAddressIntentService must read both extras under these exact
     * keys.
     */
    fun startIntentService(latlng: LatLng?) {
        val intent = Intent(activity, FetchAddressIntentService::class.java)
        intent.putExtra("com.evnerel.dieselist.fragment.RECEIVER", resultReceiver)
        if (context != null) {
            intent.putExtra("com.evnerel.dieselist.fragment.LOCATION_DATA_EXTRA", latlng)
            activity?.startService(intent)
        }
    }

    /**
     * Binds every view used by the fragment and gives the icon views their text through
     * getEmojiCompat. It registers the click listeners, sets up the horizontal position list, and
     * reads the action and folder from the intent. It also adds the map and creates the Places
     * clients, the address receiver and the city autocomplete adapter.
     */
    private fun retrieveDisplayObject(view: View) {
        toolbar = (activity as DieselistActivity).getToolbar()
        date = view.findViewById(R.id.date) as Button
        style = view.findViewById(R.id.styles) as Button
        expectation = view.findViewById(R.id.expectation) as Button
        addExtras = view.findViewById(R.id.extra)
        addPlace = view.findViewById(R.id.place)
        addPosition = view.findViewById(R.id.position)
        validate = view.findViewById(fr.evnerel.dieselist.R.id.validate)
        comment = view.findViewById(R.id.comment)
        duration = view.findViewById(R.id.duration) as RadioGroup
        moment = view.findViewById(R.id.moment) as RadioGroup

        setDisplayHomeAsUpEnabled(true)
        // The title colour is set only when both a toolbar and a context exist.
        if (toolbar != null && context != null) {
            toolbar?.setTitleTextColor(ContextCompat.getColor(context!!, android.R.color.white))
        }
        placeLabel = view.findViewById(R.id.placelabel) as TextView
        location = view.findViewById(R.id.location) as AutoCompleteTextView
        like = view.findViewById(R.id.like) as RadioGroup
        longTime = view.findViewById(R.id.longTime) as DieselistRadioButton
        normalTime = view.findViewById(R.id.normalTime) as DieselistRadioButton
        shortTime = view.findViewById(R.id.shortTime) as DieselistRadioButton
        morning = view.findViewById(R.id.morning) as DieselistRadioButton
        daytime = view.findViewById(R.id.daytime) as DieselistRadioButton
        evening = view.findViewById(R.id.evening) as DieselistRadioButton
        night = view.findViewById(R.id.night) as DieselistRadioButton

        longTime?.text = DieselistApplication.getEmojiCompat("\uD83D\uDC22")
        normalTime?.text = DieselistApplication.getEmojiCompat("\uD83C\uDFC3")
        shortTime?.text = DieselistApplication.getEmojiCompat("\uD83D\uDC30")
        morning?.text = DieselistApplication.getEmojiCompat("\u23F0")
        daytime?.text = DieselistApplication.getEmojiCompat("\u2600\uFE0F")
        evening?.text = DieselistApplication.getEmojiCompat("\uD83C\uDF07")
        night?.text = DieselistApplication.getEmojiCompat("\uD83C\uDF1C")

        // The seven duration and moment buttons use the NotoColorEmoji typeface from the
        // application's TypefaceManager, so their texts draw with that font.
        morning?.typeface = (DieselistApplication.getTypefaceManager() as TypefaceManager<DieselistApplication.Typefaces>).getTypeface(context, DieselistApplication.Typefaces.NotoColorEmoji)
        daytime?.typeface = (DieselistApplication.getTypefaceManager() as TypefaceManager<DieselistApplication.Typefaces>).getTypeface(context, DieselistApplication.Typefaces.NotoColorEmoji)
        evening?.typeface = (DieselistApplication.getTypefaceManager() as TypefaceManager<DieselistApplication.Typefaces>).getTypeface(context, DieselistApplication.Typefaces.NotoColorEmoji)
        night?.typeface = (DieselistApplication.getTypefaceManager() as TypefaceManager<DieselistApplication.Typefaces>).getTypeface(context, DieselistApplication.Typefaces.NotoColorEmoji)
        longTime?.typeface = (DieselistApplication.getTypefaceManager() as TypefaceManager<DieselistApplication.Typefaces>).getTypeface(context, DieselistApplication.Typefaces.NotoColorEmoji)
        normalTime?.typeface = (DieselistApplication.getTypefaceManager() as TypefaceManager<DieselistApplication.Typefaces>).getTypeface(context, DieselistApplication.Typefaces.NotoColorEmoji)
        shortTime?.typeface = (DieselistApplication.getTypefaceManager() as TypefaceManager<DieselistApplication.Typefaces>).getTypeface(context, DieselistApplication.Typefaces.NotoColorEmoji)

        dieseLayout = view.findViewById(R.id.diese)
        folderNickname = view.findViewById(R.id.dieseNickname) as TextView
        who = view.findViewById(R.id.who)
        clear = view.findViewById(R.id.clear) as ImageButton
        locationMe = view.findViewById(R.id.locationMe) as ImageButton
        supportLayout = view.findViewById(fr.evnerel.dieselist.R.id.support_layout)
        supportLabel = (view.findViewById<View>(R.id.support_label) as TextView?)
        supportClose = view.findViewById(R.id.support_close)
        accessoriesLayout = view.findViewById(fr.evnerel.dieselist.R.id.accessories_layout)
        accessoriesLabel = (view.findViewById<View>(R.id.accessories_label) as TextView?)
        accessoriesClose = view.findViewById(R.id.accessories_close)
        foodLayout = view.findViewById(fr.evnerel.dieselist.R.id.food_layout)
        foodLabel = (view.findViewById<View>(R.id.food_label) as TextView?)
        foodClose = view.findViewById(R.id.food_close)
        costumeLayout = view.findViewById(fr.evnerel.dieselist.R.id.costume_layout)
        costumeLabel = (view.findViewById<View>(R.id.costume_label) as TextView?)
        costumeClose = view.findViewById(R.id.costume_close)
        supportIcon = (view.findViewById<View>(R.id.support_icon) as TextView?)
        accessoriesIcon = (view.findViewById<View>(R.id.accessories_icon) as TextView?)
        foodIcon = (view.findViewById<View>(R.id.food_icon) as TextView?)
        costumeIcon = (view.findViewById<View>(R.id.costume_icon) as TextView?)
        supportIcon?.text = DieselistApplication.getEmojiCompat("\uD83D\uDECF\uFE0F")
        accessoriesIcon?.text = DieselistApplication.getEmojiCompat("⛓️")
        foodIcon?.text = DieselistApplication.getEmojiCompat("\uD83C\uDF82")
        costumeIcon?.text = DieselistApplication.getEmojiCompat("\uD83C\uDF85")

        placeClose = view.findViewById(R.id.placeClose)
        positionRecyclerView = view.findViewById(R.id.positions_recycler)
        placeIconText = view.findViewById(R.id.placeIcon)
        round = view.findViewById(R.id.round)
        noCondom = view.findViewById(R.id.noCondom)
        yesCondom = view.findViewById(R.id.yesCondom)
        orgasm = view.findViewById(R.id.orgasm)
        orgasmIcon = view.findViewById(R.id.orgasmIcon)
        roundIcon = view.findViewById(R.id.roundIcon)
        extraIcon = view.findViewById(R.id.extraIcon)
        positionIcon = view.findViewById(R.id.positionIcon)
        emojiFolder = view.findViewById(R.id.emojiFolder)
        placeIcon = view.findViewById(R.id.placeIcon)
        houseIcon = view.findViewById(R.id.houseIcon)
        orgasmIcon?.text = DieselistApplication.getEmojiCompat("\uD83D\uDCA6")
        roundIcon?.text = DieselistApplication.getEmojiCompat("\uD83E\uDD4A")
        extraIcon?.text = DieselistApplication.getEmojiCompat("\uD83D\uDECB\uFE0F")
        positionIcon?.text = DieselistApplication.getEmojiCompat("\uD83D\uDC91")
        placeIcon?.text = DieselistApplication.getEmojiCompat("\uD83C\uDFE1")
        noCondom?.text = DieselistApplication.getEmojiCompat("\uD83C\uDF02")
        yesCondom?.text = DieselistApplication.getEmojiCompat("\u2614")
        houseIcon?.text = DieselistApplication.getEmojiCompat("\uD83C\uDFE1")
        progressBar = view.findViewById(fr.evnerel.dieselist.R.id.progressBar) as ProgressBar
        // Every listener registered here goes to this fragment's onClick, which tells the views
        // apart by identity.
        clear?.setOnClickListener(this)
        locationMe?.setOnClickListener(this)
        style?.setOnClickListener(this)
        date?.setOnClickListener(this)
        addPlace?.setOnClickListener(this)
        addPosition?.setOnClickListener(this)
        addExtras?.setOnClickListener(this)
        placeClose?.setOnClickListener(this)
        placeClose?.setOnClickListener(this)
        supportClose?.setOnClickListener(this)
        accessoriesClose?.setOnClickListener(this)
        foodClose?.setOnClickListener(this)
        costumeClose?.setOnClickListener(this)
        positionRecyclerView?.setHasFixedSize(true)
        // Positions scroll horizontally. setHasFixedSize lets the list skip relayout when only its
        // items change.
        linearLayoutManager = LinearLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false)
        positionRecyclerView?.setLayoutManager(linearLayoutManager)
        positionRecyclerView?.setItemAnimator(DefaultItemAnimator())
        smartRecyclerAdapter = SmartRecyclerAdapter(activity,
                inflater)
        positionRecyclerView?.setAdapter(smartRecyclerAdapter)
        // A missing or foreign extra leaves the model null. Every later use goes through safe
        // calls, so the form still opens but stores nothing.
        actionViewModel = activity?.intent?.getSerializableExtra(ACTION_EXTRA) as ActionViewModel?
        folderViewModel = activity?.intent?.getSerializableExtra("folderExtra") as FolderViewModel?
        folderNickname?.text = folderViewModel?.nickname
        // A key means the action already exists. onFulfillDisplayObjects then rebuilds its extras,
        // and the validate handler treats the save as an update.
        if (actionViewModel?.key != null) {
            isEditMode = true
        }
        // The map fragment goes into the activity's R.id.map container under the tag "MAP" and
        // onto the back stack. getMapAsync leads to onMapReady once the map exists.
        mapFragment = SupportMapFragment()
        mapFragment?.let {
            activity?.supportFragmentManager?.beginTransaction()?.replace(R.id.map, it as Fragment, "MAP")?.addToBackStack(null)?.commit()
            it.getMapAsync(this)
        }
        if (context != null) {
            mGeoDataClient = Places.getGeoDataClient(context!!)
            mPlaceDetectionClient = Places.getPlaceDetectionClient(context!!)
        }
        // Handler() binds to the looper of the thread running this setup, so onReceiveResult is
        // delivered on that thread.
        resultReceiver = AddressResultReceiver(Handler())
        location?.onItemClickListener = mAutocompleteClickListener
        // TYPE_FILTER_CITIES limits the suggestions to cities. Choosing one goes through
        // mAutocompleteClickListener.
        mAdapter = PlaceAutocompleteAdapter(activity,
                null, AutocompleteFilter.Builder()
                .setTypeFilter(AutocompleteFilter.TYPE_FILTER_CITIES)
                .build())
        location?.setAdapter(mAdapter)
        expectations = view.context.resources.getStringArray(R.array.expectation)
        // Validate saves the action: an update in edit mode, else the "share with" step that adds it.
        validate?.setOnClickListener(DieseClickListener(this))
    }

    /**
     * Shows the explanation as a one-button dialog that continues the permission request. It is
     * skipped when the fragment is no longer attached.
     */
    @OnShowRationale(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
    fun showRationaleForLocation(request: PermissionRequest) {
        if (context != null && activity != null && isAdded) {
            AlertDialog.Builder(activity!!)
                    .setMessage(getString(R.string.AddDiese_location_authorization))
                    .setPositiveButton(getString(R.string.AddDiese_next)) { _, button -> request.proceed() }
                    .show()
        }
    }

    /**
     * A denial shows nothing here, and the method that needed the permission does not run.
     */
    @OnPermissionDenied(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
    fun showDeniedForLocation() {
    }

    @OnNeverAskAgain(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
    fun showNeverAskForLocation() {
    }

    /**
     * Handles the answer from FetchAddressIntentService. Result code 1 is treated as failure: it
     * restores the locate button and shows a toast. Any other code shows the returned address and
     * marks lastKnownLocation on the map. It then reverse-geocodes that point for city and country
     * and stores its coordinates in actionViewModel.
     */
    @SuppressLint("ParcelCreator")
    private inner class AddressResultReceiver
    /**
     * Create a new ResultReceive to receive results.  Your
     * [.onReceiveResult] method will be called from the thread running
     * `[handler] if given, or from an arbitrary thread if null.
     */
    internal constructor(handler: Handler) : ResultReceiver(handler) {

        override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
            // The buttons are first set for the success case; the failure branch then reverses
            // them.
            progressBar?.visibility = View.INVISIBLE
            clear?.visibility = View.VISIBLE
            locationMe?.visibility = View.GONE
            if (resultCode == 1) {
                clear?.visibility = View.GONE
                locationMe?.visibility = View.VISIBLE
                showToast(getString(R.string.no_address_found))
                return
            }
            // Display the address string
            addressOutput = resultData.getString("com.evnerel.dieselist.fragment.RESULT_DATA_KEY")
            location?.setText(addressOutput)
            (activity?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(location?.windowToken, 0)
            location?.dismissDropDown()
            googleMap?.clear()
            // The camera and marker use lastKnownLocation, the position sent to the service, not
            // any coordinate from the result bundle.
            googleMap?.animateCamera(CameraUpdateFactory.newLatLngZoom(lastKnownLocation, MAP_ZOOM.toFloat()))
            lastKnownLocation?.let {
                val options = MarkerOptions()
                        .position(it)
                        .title(addressOutput)
                googleMap?.addMarker(options)
                val geocoder = Geocoder(activity, Locale.getDefault())
                var addressList: List<Address>? = null
                try {
                    // A blocking lookup for one address; an I/O failure is only logged.
                    addressList = geocoder.getFromLocation(it.latitude, it.longitude, 1)
                } catch (e: IOException) {
                    if (Smartable.log.isErrorEnabled) {
                        Smartable.log.error("An error is raised while try to get the addresses from the location latitude :${it.latitude} and longitude : ${it.longitude}'")
                    }
                }
                addressList?.let {
                    if (!it.isEmpty() && it.get(0) != null) {
                        val locality = it.get(0).locality
                        // City and country are written only when a non-empty locality exists. A
                        // missing country code is stored as "".
                        if (locality != null && locality.isNotEmpty()) {
                            actionViewModel?.city = it.get(0).locality ?: ""
                            actionViewModel?.country = it.get(0).countryCode ?: ""
                        }
                    }
                }
                // The coordinates are stored even when geocoding failed, so the model keeps the
                // position without a city.
                actionViewModel?.latitude = it.latitude
                actionViewModel?.longitude = it.longitude
            }
        }
    }
}
