/*
 * Hosts the fragment named in its annotation inside a dragger layout pinned to the top edge, with
 * sliding switched off so the screen cannot be dragged away. Back, whether from the key or the
 * white-tinted toolbar arrow, goes through onBackPressed. That method asks the DraggerView to
 * close the activity and falls back to the default behaviour only when the layout has no such
 * view. The nested listener interface lets a caller react to a tapped action type or to its info
 * control.
 */
package com.evnerel.dieselist

import android.graphics.PorterDuff
import android.os.Bundle
import android.os.PersistableBundle
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.github.ppamorim.dragger.DraggerPosition
import com.evnerel.dieselist.app.DieselistActivityAggregate
import com.evnerel.dieselist.fragment.ActionFragment
import com.evnerel.dieselist.messaging.message.messageItem.action.ActionViewHolder
import com.evnerel.dieselist.widget.DraggerView
import com.smartnsoft.droid4me.ext.app.ActivityAnnotations
import com.smartnsoft.droid4me.support.v7.app.SmartAppCompatActivity

@ActivityAnnotations.ActivityAnnotation(contentViewIdentifier = R.layout.action_activity, fragmentClass = ActionFragment::class, fragmentContainerIdentifier = R.id.fragmentContainer, actionBarUpBehavior = ActivityAnnotations.ActionBarBehavior.ShowAsUp, actionBarTitleBehavior = ActivityAnnotations.ActionBarTitleBehavior.UseTitle)
class ActionActivity : SmartAppCompatActivity<DieselistActivityAggregate>() {

    override fun onCreate(savedInstanceState: Bundle?, persistentState: PersistableBundle?) {
        super.onCreate(savedInstanceState, persistentState)
        // Zero resource ids turn off the default enter transition for this activity.
        overridePendingTransition(0, 0)
        val draggerView: DraggerView? = findViewById(R.id.draggerView)
        if (draggerView != null) {
            // Skipped entirely when the layout has no draggerView, leaving the plain activity
            // behaviour.
            draggerView.setDraggerPosition(DraggerPosition.TOP)
            draggerView.setFriction(10f)
            draggerView.setSlideEnabled(false)
        }
    }

    /**
     * SRC_ATOP keeps the arrow's shape and turns its pixels white; tinting is skipped when the
     * drawable lookup returns null.
     */
    override fun onRetrieveDisplayObjects() {
        val upArrow = ContextCompat.getDrawable(this, R.drawable.ic_arrow_back)
        upArrow?.setColorFilter(ContextCompat.getColor(this, android.R.color.white), PorterDuff.Mode.SRC_ATOP)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.navigationIcon = upArrow

        // Routing the click through onBackPressed makes the arrow close the screen the same way
        // the back key does.
        toolbar.setNavigationOnClickListener { onBackPressed() }
    }

    /**
     * Left empty: this activity loads and binds nothing itself.
     */
    override fun onRetrieveBusinessObjects() {
    }

    override fun onFulfillDisplayObjects() {
    }

    override fun onSynchronizeDisplayObjects() {
    }

    override fun onBackPressed() {
        val draggerView: DraggerView? = findViewById(R.id.draggerView)
        if (draggerView != null) {
            draggerView.closeActivity()
        } else {
            super.onBackPressed()
        }
    }

    interface OnItemClickListener {
        fun onItemClicked(actionType: ActionViewHolder.ActionType)

        fun onItemInfoClicked(actionType: ActionViewHolder.ActionType)
    }
}
