/*
 * A search starts from the keyboard's search or Enter key with the trimmed text. An empty query is
 * ignored, and without a Facebook login a toast is shown instead. The Graph request runs
 * asynchronously; its callback replaces profiles, rebuilds the list adapter from their names and
 * toggles the empty view. A tap on row n hands profiles[n] back as the activity result and closes
 * the screen.
 */
package com.evnerel.dieselist.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import com.evnerel.dieselist.R
import com.evnerel.dieselist.viewmodel.FacebookSearch
import com.facebook.AccessToken
import com.facebook.GraphRequest
import com.smartnsoft.droid4me.app.Smartable
import com.smartnsoft.droid4me.ext.app.ActivityAnnotations

/**
 * Searches Facebook profiles by name (Graph "search" of type user) and returns the picked one to
 * the chat that started ShareProfileActivity for result: action SHARE_PROFILE_ACTION with the
 * FacebookSearch.ProfileFacebook under SHARE_PROFILE_EXTRA.
 */
@ActivityAnnotations.FragmentAnnotation(fragmentTitleIdentifier = R.string.ShareProfile_title, homeAsBack = true, layoutIdentifier = R.layout.share_profile_fragment)
class ShareProfileFragment : DieselistFragment(), TextView.OnEditorActionListener {

    /**
     * The views are null until onRetrieveDisplayObjects finds them; every use goes through ?., so
     * a missing view is skipped.
     */
    private var search: EditText? = null
    private var progressBar: ProgressBar? = null
    private var emptyView: View? = null
    private var list: ListView? = null
    /**
     * The list rows are built from this list in the same order, so a clicked position indexes
     * straight into it.
     */
    private val profiles = ArrayList<FacebookSearch.ProfileFacebook>()

    override fun onRetrieveDisplayObjects(view: View) {
        search = view.findViewById(R.id.search)
        progressBar = view.findViewById(R.id.progressBar)
        emptyView = view.findViewById(R.id.empty_view)
        list = view.findViewById(R.id.list)
        search?.setOnEditorActionListener(this)
        list?.setOnItemClickListener { _, _, position, _ ->
            activity?.apply {
                // The chosen profile goes back as the result extra of an intent whose action is
                // SHARE_PROFILE_ACTION.
                setResult(Activity.RESULT_OK, Intent(SHARE_PROFILE_ACTION).putExtra(SHARE_PROFILE_EXTRA, profiles[position]))
                finish()
            }
        }
    }

    /**
     * Empty: the list is filled only by a search.
     */
    override fun onFulfillDisplayObjects() {
    }

    override fun onEditorAction(textView: TextView, actionId: Int, event: KeyEvent?): Boolean {
        // Returning true consumes the key, so the keyboard does not act on it again; other actions
        // go on to the default handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH || event?.keyCode == KeyEvent.KEYCODE_ENTER) {
            searchProfiles(textView.text.toString().trim())
            return true
        }
        return false
    }

    private fun searchProfiles(query: String) {
        if (query.isEmpty()) {
            return
        }
        val accessToken = AccessToken.getCurrentAccessToken()
        if (accessToken == null) {
            Toast.makeText(activity, R.string.ShareProfile_not_connected, Toast.LENGTH_LONG).show()
            return
        }
        // The spinner shows while the request runs and is hidden again in the callback, on success
        // or error.
        progressBar?.visibility = View.VISIBLE
        val request = GraphRequest.newGraphPathRequest(accessToken, "search") { response ->
            progressBar?.visibility = View.INVISIBLE
            // Old results are cleared first, so a failed search shows an empty list and the error
            // is only logged.
            profiles.clear()
            val error = response.error
            if (error != null) {
                if (Smartable.log.isWarnEnabled) {
                    Smartable.log.warn("The Facebook profile search failed: " + error.errorMessage)
                }
            } else {
                // When "data" is missing, the length is taken as 0 and the loop does not run;
                // otherwise each entry is read by index.
                val data = response.jsonObject?.optJSONArray("data")
                for (index in 0 until (data?.length() ?: 0)) {
                    val json = data!!.getJSONObject(index)
                    profiles.add(FacebookSearch.ProfileFacebook().apply {
                        // optString gives "" for a missing id or name.
                        id = json.optString("id")
                        name = json.optString("name")
                    })
                }
            }
            // With the fragment detached, profiles is still updated but no adapter is set.
            val context = activity ?: return@newGraphPathRequest
            list?.adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, profiles.map { it.name })
            // For example, a search that returns no one shows the empty view and an empty list.
            emptyView?.visibility = if (profiles.isEmpty()) View.VISIBLE else View.GONE
        }
        // Asks the Graph "search" path for users matching q, and only for their id and name.
        request.parameters = Bundle().apply {
            putString("q", query)
            putString("type", "user")
            putString("fields", "id,name")
        }
        request.executeAsync()
    }

    companion object {
        const val SHARE_PROFILE_ACTION = "shareProfileAction"
        const val SHARE_PROFILE_EXTRA = "shareProfileExtra"
    }
}
