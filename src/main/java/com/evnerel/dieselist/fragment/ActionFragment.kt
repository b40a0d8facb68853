/*
 * Shows a fixed list of actions in a recycler view and routes taps on them. onViewCreated sets up
 * the list and creates the adapter, onRetrieveDisplayObjects builds one wrapper per action into
 * the shared wrappers list, and onFulfillDisplayObjects hands that list to the adapter and starts
 * listening to scrolls. Each row's ActionAttributes binds an ActionItemContainer and sends row and
 * info-icon taps back to this fragment through ActionActivity.OnItemClickListener. A row tap opens
 * FolderPickerActivity with the action type, and an info tap shows a dialog describing it.
 */
package com.evnerel.dieselist.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager

import com.github.ksoichiro.android.observablescrollview.ObservableRecyclerView
import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks
import com.github.ksoichiro.android.observablescrollview.ScrollState
import com.evnerel.dieselist.ActionActivity
import com.evnerel.dieselist.DieselistApplication
import com.evnerel.dieselist.FolderPickerActivity
import com.evnerel.dieselist.R
import com.evnerel.dieselist.messaging.message.messageItem.action.ActionViewHolder
import com.evnerel.dieselist.widget.DieseTextView
import com.evnerel.dieselist.widget.DraggerView
import com.smartnsoft.droid4me.ext.app.ActivityAnnotations
import com.smartnsoft.recyclerview.SmartRecyclerAdapter
import com.smartnsoft.recyclerview.SmartRecyclerAttributes
import com.smartnsoft.recyclerview.SmartRecyclerViewWrapper

/**
 * The layout named here must contain the recyclerView id that the methods below look up.
 */
@ActivityAnnotations.FragmentAnnotation(
    fragmentTitleIdentifier = R.string.Menu_Action,
    layoutIdentifier = R.layout.action_fragment,
    homeAsBack = true
)
/**
 * The fragment is its own item listener, so every row's callbacks land in onItemClicked or
 * onItemInfoClicked below.
 */
class ActionFragment : DieselistFragment(), ActionActivity.OnItemClickListener {

    /**
     * Assigned in onViewCreated; onFulfillDisplayObjects reads it, so that method needs
     * onViewCreated to have run first or the lateinit access throws.
     */
    private lateinit var smartRecyclerAdapter: SmartRecyclerAdapter

    /**
     * Only appended to in this class and never cleared, so each call to onRetrieveDisplayObjects
     * adds seven more rows to the same list.
     */
    private val wrappers: MutableList<SmartRecyclerViewWrapper<*>> = mutableListOf()

    // Slide-to-dismiss on the hosting activity is only enabled while the list is scrolled to the top
    private val onObservableScrollViewCallbacks = object : ObservableScrollViewCallbacks {
        // Enables sliding only at the very top of the list. For example, scrollY 0 turns sliding
        // on, while scrollY 120 turns it off. The check looks in the fragment's own view, but the
        // setter is called on the activity's DraggerView. The cast means the fragment must be
        // hosted by an ActionActivity.
        override fun onScrollChanged(
            scrollY: Int,
            firstScroll: Boolean,
            dragging: Boolean
        ) {
            if (view?.findViewById<DraggerView>(R.id.draggerView) != null) {
                (activity as ActionActivity).findViewById<DraggerView>(R.id.draggerView).setSlideEnabled(
                    scrollY == 0
                )
            }
        }

        // The interface requires these; touch down and up events do not change the slide state.
        override fun onDownMotionEvent() {
        }

        override fun onUpOrCancelMotionEvent(scrollState: ScrollState) {
        }
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(
            view,
            savedInstanceState
        )
        // All three settings go onto the same recyclerView, which is looked up by id each time.
        requireView().findViewById<ObservableRecyclerView>(R.id.recyclerView).setHasFixedSize(false)
        requireView().findViewById<ObservableRecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(context)
        requireView().findViewById<ObservableRecyclerView>(R.id.recyclerView).itemAnimator =
            DefaultItemAnimator()
        // The adapter is built here but only attached to the list and given rows in
        // onFulfillDisplayObjects.
        smartRecyclerAdapter = SmartRecyclerAdapter(
            activity,
            inflater
        )
    }

    /**
     * Rows appear in the order they are added: Crush, FolderOpenning, Date, Kiss, Diese, Confirm,
     * FolderArchived. Titles and subtitles are resolved to strings now, while logo and colour stay
     * as resource ids until binding. BlueBalls gets no row here, even though onItemInfoClicked has
     * text for it.
     */
    override fun onRetrieveDisplayObjects(view: View) {
        // Common objects
        val onItemClickListener: ActionActivity.OnItemClickListener = this

        // Actions
        wrappers.add(
            ActionWrapper(
                ActionItemContainer(
                    logoResourceId = R.drawable.ic_action_crush,
                    backgroundcolorResourceId = R.color.action_crush,
                    title = getString(R.string.Action_crush),
                    subtitle = getString(R.string.Action_crush_funny_description),
                    onItemClickListener = onItemClickListener,
                    type = ActionViewHolder.ActionType.Crush
                )
            )
        )
        wrappers.add(
            ActionWrapper(
                ActionItemContainer(
                    logoResourceId = R.drawable.ic_action_open_folder,
                    backgroundcolorResourceId = R.color.action_open_folder,
                    title = getString(R.string.Action_open_folder),
                    subtitle = getString(R.string.Action_open_funny_description),
                    onItemClickListener = onItemClickListener,
                    type = ActionViewHolder.ActionType.FolderOpenning
                )
            )
        )
        wrappers.add(
            ActionWrapper(
                ActionItemContainer(
                    logoResourceId = R.drawable.ic_action_date,
                    backgroundcolorResourceId = R.color.action_date,
                    title = getString(R.string.Action_date),
                    subtitle = getString(R.string.Action_date_funny_description),
                    onItemClickListener = onItemClickListener,
                    type = ActionViewHolder.ActionType.Date
                )
            )
        )
        wrappers.add(
            ActionWrapper(
                ActionItemContainer(
                    logoResourceId = R.drawable.ic_action_kiss,
                    backgroundcolorResourceId = R.color.action_kiss,
                    title = getString(R.string.Action_kiss),
                    subtitle = getString(R.string.Action_kiss_funny_description),
                    onItemClickListener = onItemClickListener,
                    type = ActionViewHolder.ActionType.Kiss
                )
            )
        )
        wrappers.add(
            ActionWrapper(
                ActionItemContainer(
                    logoResourceId = R.drawable.ic_action_diese,
                    backgroundcolorResourceId = R.color.action_first_diese,
                    title = getString(R.string.Action_diese),
                    subtitle = getString(R.string.Action_diese_funny_description),
                    onItemClickListener = onItemClickListener,
                    type = ActionViewHolder.ActionType.Diese
                )
            )
        )
        wrappers.add(
            ActionWrapper(
                ActionItemContainer(
                    logoResourceId = R.drawable.ic_action_confirm,
                    backgroundcolorResourceId = R.color.action_confirm,
                    title = getString(R.string.Action_confirm),
                    subtitle = getString(R.string.Action_confirm_funny_description),
                    onItemClickListener = onItemClickListener,
                    type = ActionViewHolder.ActionType.Confirm
                )
            )
        )
        wrappers.add(
            ActionWrapper(
                ActionItemContainer(
                    logoResourceId = R.drawable.ic_action_archived_folder,
                    backgroundcolorResourceId = R.color.action_archived,
                    title = getString(R.string.Action_folder_archived),
                    subtitle = getString(R.string.Action_closed_folder_funny_description),
                    onItemClickListener = onItemClickListener,
                    type = ActionViewHolder.ActionType.FolderArchived
                )
            )
        )
    }

    /**
     * The adapter is attached before the wrappers are set and the change notified. The scroll
     * callbacks go on last, once the list has content.
     */
    override fun onFulfillDisplayObjects() {
        requireView().findViewById<ObservableRecyclerView>(R.id.recyclerView).adapter =
            smartRecyclerAdapter
        smartRecyclerAdapter.setWrappers(wrappers)
        smartRecyclerAdapter.notifyDataSetChanged()
        requireView().findViewById<ObservableRecyclerView>(
            R.id.recyclerView
        ).setScrollViewCallbacks(onObservableScrollViewCallbacks)
    }

    /**
     * The action type travels under the "actionTypeExtra" key, so FolderPickerActivity must read
     * that same key. If the fragment is detached, activity is null and nothing starts.
     */
    override fun onItemClicked(actionType: ActionViewHolder.ActionType) {
        activity?.startActivity(
            Intent(
                activity,
                FolderPickerActivity::class.java
            ).putExtra(
                "actionTypeExtra",
                actionType
            )
        )
    }

    /**
     * Builds a one-button dialog each time it is called. With no context, nothing is shown.
     */
    override fun onItemInfoClicked(actionType: ActionViewHolder.ActionType) {
        context?.let {
            val simpleAlert = AlertDialog.Builder(it).create()
            simpleAlert.setTitle(getString(R.string.AddDiese_informations))
            // The title is always the same; only the message depends on the type. Each case sets
            // the serious description matching the row's type.
            when (actionType) {
                ActionViewHolder.ActionType.Crush -> simpleAlert.setMessage(
                    getString(
                        R.string.Action_crush_serious_description
                    )
                )
                ActionViewHolder.ActionType.BlueBalls -> simpleAlert.setMessage(
                    getString(
                        R.string.Action_blue_balls_serious_description
                    )
                )
                ActionViewHolder.ActionType.Date -> simpleAlert.setMessage(
                    getString(
                        R.string.Action_date_serious_description
                    )
                )
                ActionViewHolder.ActionType.Kiss -> simpleAlert.setMessage(
                    getString(
                        R.string.Action_kiss_serious_description
                    )
                )
                ActionViewHolder.ActionType.Diese -> simpleAlert.setMessage(
                    getString(
                        R.string.Action_diese_serious_description
                    )
                )
                ActionViewHolder.ActionType.FolderOpenning -> simpleAlert.setMessage(
                    getString(
                        R.string.Action_open_folder_serious_description
                    )
                )
                ActionViewHolder.ActionType.FolderArchived -> simpleAlert.setMessage(
                    getString(
                        R.string.Action_closed_folder_serious_description
                    )
                )
                ActionViewHolder.ActionType.Confirm -> simpleAlert.setMessage(
                    getString(
                        R.string.Action_confirm_serious_description
                    )
                )
                else -> {}
            }
            // The OK button only dismisses the dialog; no other action follows.
            simpleAlert.setButton(
                AlertDialog.BUTTON_POSITIVE,
                getString(android.R.string.ok)
            ) { _, _ -> simpleAlert.dismiss() }
            simpleAlert.show()
        }

    }

    /**
     * The title and subtitle are strings already resolved with getString; the logo and background
     * colour are resource ids.
     */
    internal class ActionItemContainer(
        val logoResourceId: Int,
        val backgroundcolorResourceId: Int,
        val title: String,
        val subtitle: String,
        val onItemClickListener: ActionActivity.OnItemClickListener,
        val type: ActionViewHolder.ActionType
    )

    /**
     * Ties each ActionItemContainer to the quick_action_item row layout. The adapter creates the
     * row view from that layout and asks extractNewViewAttributes for the holder that binds it.
     */
    private class ActionWrapper(businessObject: ActionItemContainer?) : SmartRecyclerViewWrapper<ActionItemContainer>(
        businessObject,
        0,
        R.layout.quick_action_item
    ) {

        /**
         * Creates one ActionAttributes per inflated row view, whatever the business object is.
         */
        override fun extractNewViewAttributes(
            activity: Activity?,
            view: View?,
            businessObjectClass: ActionItemContainer?
        ): Any {
            return ActionAttributes(view)
        }

    }

    /**
     * Binds an ActionItemContainer onto a row view. update runs on every bind, so each bind fully
     * rewrites the row's text, images, colours and listeners.
     */
    internal class ActionAttributes(view: View?) : SmartRecyclerAttributes<ActionItemContainer>(view) {

        override fun update(
            activity: Activity,
            businessObject: ActionItemContainer?,
            isSelected: Boolean
        ) {
            // The !! throws on a null item, so the later safe calls only ever run with a non-null
            // item.
            itemView.findViewById<ImageView>(R.id.logo).setImageResource(businessObject!!.logoResourceId)
            itemView.findViewById<DieseTextView>(R.id.title).text =
                businessObject?.title
            itemView.findViewById<DieseTextView>(R.id.title).text =
                businessObject?.title
            itemView.findViewById<TextView>(R.id.subtitle).text =
                businessObject?.subtitle

            // The colour is stored as a resource id, so it is resolved against the row's context
            // at bind time.
            itemView.findViewById<RelativeLayout>(R.id.container).setBackgroundColor(
                ContextCompat.getColor(
                    itemView.context,
                    businessObject!!.backgroundcolorResourceId
                )
            )
            // Setting the listener on each bind replaces the one from the row's previous item. A
            // recycled row therefore reports the type of the item it now shows.
            itemView.setOnClickListener {
                businessObject?.let { actionItemContainer ->
                    actionItemContainer.onItemClickListener.onItemClicked(
                        actionItemContainer.type
                    )
                }
            }
            // The info icon has its own listener, so tapping it calls onItemInfoClicked instead of
            // opening the folder picker.
            itemView.findViewById<ImageView>(R.id.info).setOnClickListener {
                businessObject?.let { actionItemContainer ->
                    actionItemContainer.onItemClickListener.onItemInfoClicked(
                        actionItemContainer.type
                    )
                }
            }
            // The title colour is forced to white on each bind, whatever the layout declares.
            itemView.findViewById<DieseTextView>(R.id.title).setTextColor(
                ContextCompat.getColor(
                itemView.context,
                android.R.color.white
            ))
            // The typeface is fetched from the application's typeface manager on every bind, using
            // the row's context.
            itemView.findViewById<DieseTextView>(R.id.title).typeface =
                DieselistApplication.getTypefaceManager().getTypeface(
                itemView.context,
                DieselistApplication.Typefaces.chatteaMaman
            )
        }

    }

}
