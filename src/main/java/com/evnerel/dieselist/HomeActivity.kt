/*
 * Hosts three tabs in a ViewPager, keeps an optional search field whose text is forwarded to the
 * resumed tab fragment, and routes launch intents to a tab, the calendar or a chat room. Setup
 * runs in the framework's life-cycle callbacks: views and receivers first, then the current dieser
 * is loaded, then Firebase listeners and the tutorial prompt. Intents go through handleIntent both
 * at creation and in onNewIntent. The search state is shared through showSearchView and
 * currentSearchListener, and every listener and receiver added here is removed in onDestroy.
 */
package com.evnerel.dieselist

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentPagerAdapter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager
import com.evnerel.dieselist.fragment.AddRoomFragment
import com.evnerel.dieselist.fragment.AskForTutorialFragment
import com.evnerel.dieselist.fragment.CalendarFragment
import com.evnerel.dieselist.fragment.ChatFragment
import com.evnerel.dieselist.fragment.DialogActionProvider
import com.evnerel.dieselist.fragment.DialogType
import com.evnerel.dieselist.fragment.DieseListBottomDialogFragment
import com.evnerel.dieselist.fragment.ProfileFragment
import com.evnerel.dieselist.services.ChatBackgroundService
import com.evnerel.dieselist.services.RegistrationIntentService
import com.evnerel.dieselist.viewmodel.ActionViewModel
import com.evnerel.dieselist.viewmodel.Dieser
import com.evnerel.dieselist.ws.DieselistServices
import com.google.android.material.tabs.TabLayout
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.smartnsoft.droid4me.LifeCycle
import com.smartnsoft.droid4me.cache.Values
import com.smartnsoft.droid4me.ext.app.ActivityAnnotations

/**
 * The home screen, the launcher: the calendar, chat and profile tabs, and a search whose text goes to the shown
 * fragment when it is an [onSearchListener].
 */
@ActivityAnnotations.ActivityAnnotation(contentViewIdentifier = R.layout.home_activity, actionBarTitleBehavior = ActivityAnnotations.ActionBarTitleBehavior.UseTitle)
class HomeActivity : DieselistActivity(), DieselistApplication.RequiresPinCode {

    companion object {
        /** The index of the tab to show, from the intent. */
        val FRAGMENT_INDEX_TO_SLIDE_EXTRA = "fragmentIndexToSlideExtra"
        /**
         * Matches the chat entry's index in the tabs list below: calendar 0, chat 1, profile 2.
         */
        val CHAT_FRAGMENT_INDEX = 1
        /** The broadcast action that closes the search view. */
        val CLOSE_SEARCH_VIEW = "closeSearchViewAction"
        /** The Firebase node holding the availability of an update. */
        private const val VERSION_NODE = "version"
    }

    /**
     * A fragment that filters what it shows with the text of the home search.
     */
    interface onSearchListener {
        /**
         * Called on every keystroke with the trimmed text; the flag tells whether the field was
         * visible at that moment.
         */
        fun onSearchTextChanged(newText: String, searchViewVisible: Boolean)
        /**
         * Called by showSearchView each time the field is shown or hidden.
         */
        fun onSearchTextVisible(visible: Boolean)
    }

    var versionAlreadyChecked = false

    /**
     * Null until onRetrieveBusinessObjects has loaded the logged-in dieser.
     */
    var dieser: Dieser? = null

    private lateinit var viewPager: ViewPager

    private lateinit var searchView: EditText

    /**
     * Added to the version node in onFulfillDisplayObjects and removed in onDestroy, so the
     * Firebase listener does not outlive this activity.
     */
    private val updateAvailableListener = UpdateAvailableListener(this)

    /**
     * Registered for CLOSE_SEARCH_VIEW in onRetrieveDisplayObjects, so any component can hide and
     * clear the search with a local broadcast.
     */
    private val closeSearchViewReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            showSearchView(false)
        }
    }

    override fun onRetrieveDisplayObjects() {
        super.onRetrieveDisplayObjects()
        setSupportActionBar(toolbar)
        // Each pair holds the tab title resource and a factory; the list order fixes the tab
        // indices used by FRAGMENT_INDEX_TO_SLIDE_EXTRA and CHAT_FRAGMENT_INDEX.
        val tabs = listOf<Pair<Int, () -> Fragment>>(R.string.Home_tab_calendar to { CalendarFragment() },
                R.string.Home_tab_chat to { ChatFragment() }, R.string.Home_tab_profile to { ProfileFragment() })
        viewPager = findViewById(R.id.viewPager)
        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the shown page is resumed, which is what
        // lets currentSearchListener find the visible tab by isResumed.
        viewPager.adapter = object : FragmentPagerAdapter(supportFragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            override fun getCount() = tabs.size
            // FragmentPagerAdapter calls getItem only when the page's fragment is not already held
            // by the fragment manager, so the factory builds each tab once per fragment manager.
            override fun getItem(position: Int) = tabs[position].second()
            override fun getPageTitle(position: Int): CharSequence = getString(tabs[position].first)
        }
        findViewById<TabLayout>(R.id.tabLayout).setupWithViewPager(viewPager)
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                // Switching tabs hides and clears the search, so one tab's filter text never
                // reaches another tab.
                showSearchView(false)
            }
        })
        searchView = findViewById(R.id.search_view)
        searchView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(text: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) {
                // Trimmed, so "  ab " reaches the fragment as "ab"; nothing is sent when the shown
                // tab has no listener.
                currentSearchListener()?.onSearchTextChanged(text.toString().trim(), searchView.visibility == View.VISIBLE)
            }
            override fun afterTextChanged(editable: Editable) {}
        })
        LocalBroadcastManager.getInstance(this).registerReceiver(closeSearchViewReceiver, IntentFilter(CLOSE_SEARCH_VIEW))
        // The installation's token for the chat's pushes, and the chat's background service
        startService(Intent(this, RegistrationIntentService::class.java))
        startService(Intent(this, ChatBackgroundService::class.java))
        // Must come after viewPager is assigned above, because handleIntent reads and sets its
        // current item.
        handleIntent(intent)
    }

    override fun onRetrieveBusinessObjects() {
        try {
            // A cache failure is rethrown as BusinessObjectUnavailableException, the exception
            // this callback declares for a failed load.
            dieser = DieselistServices.getInstance().getDieser(true, LogInActivity.getCurrentDieserId(preferences).toString())
        } catch (exception: Values.CacheException) {
            throw LifeCycle.BusinessObjectUnavailableException(exception)
        }
    }

    override fun onFulfillDisplayObjects() {
        super.onFulfillDisplayObjects()
        // addValueEventListener keeps reporting changes of the version node until the listener is
        // removed in onDestroy.
        FirebaseDatabase.getInstance().reference.child(VERSION_NODE).addValueEventListener(updateAvailableListener)
        // The listeners are bound to this activity through the Task API's activity overloads, so
        // they are dropped when the activity stops.
        FirebaseDynamicLinks.getInstance().getDynamicLink(intent)
                .addOnSuccessListener(this, DynamicLinkSuccessListener<Any>(this))
                .addOnFailureListener(this, DeepLinkFailureListener)
        // The preference defaults to false, so a fresh install opens the tutorial prompt in
        // welcome mode.
        if (!preferences.getBoolean(AskForTutorialFragment.HAVE_SEEN_TUTORIALS, false)) {
            startActivity(Intent(this, AskForTutorialActivity::class.java).putExtra(AskForTutorialFragment.WELCOME_MODE_EXTRA, true))
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so that later reads of intent, such as the dynamic-link
        // lookup, see the new one.
        setIntent(intent)
        handleIntent(intent)
    }

    /**
     * Slides to the tab the intent names, shows on the calendar the action just recorded, and opens the chat room of
     * a notification.
     */
    private fun handleIntent(intent: Intent) {
        // Defaults to the current item, so an intent without the extra leaves the tab unchanged.
        viewPager.currentItem = intent.getIntExtra(FRAGMENT_INDEX_TO_SLIDE_EXTRA, viewPager.currentItem)
        val action = intent.getSerializableExtra("actionExtra") as ActionViewModel?
        if (action != null) {
            // Removed once consumed, so a later pass over the same intent does not refresh the
            // calendar again.
            intent.removeExtra("actionExtra")
            // Reaches only CalendarFragment instances already held by the fragment manager; if
            // none exists yet, the action is not applied.
            supportFragmentManager.fragments.filterIsInstance<CalendarFragment>().forEach { it.refreshCalendarFromAddNotification(action) }
        }
        val roomKey = intent.getStringExtra(ChatDetailActivity.ROOM_KEY_EXTRA)
        if (roomKey != null) {
            // Only the room key is removed, so the message id is still read from the same intent
            // on the next line.
            intent.removeExtra(ChatDetailActivity.ROOM_KEY_EXTRA)
            startActivity(Intent(this, ChatDetailActivity::class.java).putExtra(ChatDetailActivity.ROOM_KEY_EXTRA, roomKey)
                    .putExtra(ChatDetailActivity.MESSAGE_ID_EXTRA, intent.getStringExtra(ChatDetailActivity.MESSAGE_ID_EXTRA)))
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(Menu.NONE, R.id.search, Menu.NONE, R.string.search).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        menu.add(Menu.NONE, R.id.new_contact_or_group, Menu.NONE, R.string.Menu_new).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        menu.add(Menu.NONE, R.id.friends, Menu.NONE, R.string.Menu_friends)
        menu.add(Menu.NONE, R.id.settings, Menu.NONE, R.string.Menu_Settings)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * The search item opens the search of the shown tab when it has one, and the search of the users otherwise; the
     * new item shows the sheet that adds friends or creates a group; the friends item lists one's friends by score.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.search) {
            // Toggles the field: shown when hidden, hidden and cleared when shown.
            if (currentSearchListener() != null) {
                showSearchView(searchView.visibility != View.VISIBLE)
            } else {
                startActivity(Intent(this, SearchActivity::class.java))
            }
            return true
        }
        if (item.itemId == R.id.new_contact_or_group) {
            DieseListBottomDialogFragment().compute(DialogType.NewContactOrGroup, object : DialogActionProvider {
                override fun onButtonOneClick() {
                    startActivity(Intent(this@HomeActivity, AddFriendsActivity::class.java))
                }

                override fun onButtonTwoClick() {
                    startActivity(Intent(this@HomeActivity, AddRoomActivity::class.java).putExtra(AddRoomFragment.ROOM_MODE_EXTRA, AddRoomFragment.RoomModeType.CREATE_ROOM))
                }

                override fun onButtonThreeClick() {}

                override fun onButtonDeleteClick() {}
            }).show(supportFragmentManager, null)
            return true
        }
        if (item.itemId == R.id.friends) {
            startActivity(Intent(this, FriendsActivity::class.java))
            return true
        }
        if (item.itemId == R.id.settings) {
            startActivity(Intent(this, SettingsActivity::class.java))
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        // Back first closes the search; only a second press leaves the activity.
        if (searchView.visibility == View.VISIBLE) {
            showSearchView(false)
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        FirebaseDatabase.getInstance().reference.child(VERSION_NODE).removeEventListener(updateAvailableListener)
        LocalBroadcastManager.getInstance(this).unregisterReceiver(closeSearchViewReceiver)
        // isFinishing is false on a configuration change, so the chat service is told only when
        // the activity really goes away.
        if (isFinishing) {
            startService(Intent(this, ChatBackgroundService::class.java).setAction(ChatBackgroundService.HOME_ACTIVITY_FINISHED_ACTION))
        }
        super.onDestroy()
    }

    /**
     * Hiding clears the text first while the field is still visible, so the listener gets
     * onSearchTextChanged("", true) and then onSearchTextVisible(false).
     */
    private fun showSearchView(visible: Boolean) {
        if (!visible) {
            searchView.setText("")
        }
        searchView.visibility = if (visible) View.VISIBLE else View.GONE
        currentSearchListener()?.onSearchTextVisible(visible)
    }

    /**
     * Returns the first resumed fragment implementing the interface, which is the shown tab; null
     * when that tab has no search, and the search item then opens SearchActivity.
     */
    private fun currentSearchListener() = supportFragmentManager.fragments.firstOrNull { it.isResumed && it is onSearchListener } as onSearchListener?

}
