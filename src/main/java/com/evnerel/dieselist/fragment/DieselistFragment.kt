/*
 * Gives the app's fragments a common base on droid4me's SmartFragment, driven by a
 * DieselistFragmentAggregate. onCreateView restores the aggregate's saved state, inflates the
 * layout named by the fragment annotation and hands that view to the abstract
 * onRetrieveDisplayObjects(view), and onSaveInstanceState writes the aggregate state back. A fresh
 * Rx CompositeSubscription is created on each resume and cleared on pause, so subclasses add their
 * subscriptions to it to stop them when the fragment leaves the foreground. Toolbar setup, a
 * Snackbar helper and a case-insensitive prefix filter for sortable list wrappers are shared here
 * too.
 */
package com.evnerel.dieselist.fragment

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.CallSuper
import androidx.appcompat.widget.Toolbar
import com.evnerel.dieselist.R
import com.evnerel.dieselist.adapter.SmartSortRecyclerViewWrapper
import com.evnerel.dieselist.app.DieselistFragmentAggregate
import com.google.android.material.snackbar.Snackbar
import com.smartnsoft.droid4me.LifeCycle
import com.smartnsoft.droid4me.app.AppPublics
import com.smartnsoft.droid4me.ext.app.FragmentAggregate
import com.smartnsoft.droid4me.ext.app.LoadingAndErrorInterceptor
import com.smartnsoft.droid4me.support.v4.app.SmartFragment
import com.smartnsoft.droid4me.support.v7.app.SmartAppCompatActivity
import rx.subscriptions.CompositeSubscription
import java.util.Locale

@LifeCycle.BusinessObjectsRetrievalAsynchronousPolicyAnnotation
@AppPublics.SendLoadingIntentAnnotation
@LoadingAndErrorInterceptor.LoadingAndErrorAnnotation(enabled = true, loadingEnabled = false)
abstract class DieselistFragment : SmartFragment<DieselistFragmentAggregate>(), FragmentAggregate.OnBackPressedListener {

    /**
     * Null until the first onResume; replaced by a new set on every resume.
     */
    var subscriptions: CompositeSubscription? = null
    protected var inflater: LayoutInflater? = null
    protected var toolbar: Toolbar? = null

    @Throws(LifeCycle.BusinessObjectUnavailableException::class)
    override fun onRetrieveBusinessObjects() {
        // Lets the aggregate raise a pending failure as BusinessObjectUnavailableException, so the
        // loading and error interceptor can handle it.
        aggregate.checkException()
    }

    override fun onRetrieveDisplayObjects() {

    }

    override fun onSynchronizeDisplayObjects() {

    }

    /**
     * Called from onCreateView with the freshly inflated view before it is returned, so subclasses
     * should use the given view rather than requireView() here.
     */
    abstract fun onRetrieveDisplayObjects(view: View)

    protected fun displayErrorMessage(message: String, time: Int, gravity: Int, color: Int) {
        // Shows nothing if the fragment's view does not exist yet or is already gone.
        val view = view ?: return
        // The time is a Snackbar length: 0 is LENGTH_LONG.
        val snackbar = Snackbar.make(view, message, time)
        snackbar.view.setBackgroundColor(color)
        snackbar.show()
    }

    @CallSuper
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        this.inflater = inflater
        // The aggregate state is restored before inflating so that state is in place when
        // onRetrieveDisplayObjects runs.
        this.aggregate.onRestoreInstanceState(savedInstanceState)
        val view = inflater.inflate(aggregate.fragmentAnnotation.layoutIdentifier, container, false)
        onRetrieveDisplayObjects(view)
        return view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        this.aggregate.onSaveInstanceState(outState)
    }

    override fun onResume() {
        super.onResume()
        this.subscriptions = CompositeSubscription()
    }

    override fun onPause() {
        // clear() unsubscribes everything added while resumed; onResume then installs a new empty
        // set.
        super.onPause()
        if (subscriptions != null) {
            subscriptions!!.clear()
        }
    }

    override fun onBackPressed(): Boolean {
        // False means the back press is not consumed; subclasses override to intercept it.
        return false
    }

    /**
     * Allows to set the toolbar in the fragment.
     */
    protected fun setSupportActionBar(toolBar: Toolbar) {
        // The host activity must be a SmartAppCompatActivity, otherwise the cast throws.
        toolbar = toolBar
        (activity as SmartAppCompatActivity<*>).setSupportActionBar(toolbar)
    }

    protected fun setDisplayHomeAsUpEnabled(homeAsUpEnabled: Boolean) {
        // Does nothing when false or when setSupportActionBar has not been called yet, so call
        // that first.
        if (homeAsUpEnabled) {
            if (toolbar != null) {
                toolbar!!.setNavigationIcon(R.drawable.abc_ic_ab_back_material)
                toolbar!!.setNavigationOnClickListener { v -> activity?.onBackPressed() }
            }
        }
    }

    /**
     * Keeps wrappers, in their original order, where any sorted text starts with the query,
     * ignoring case; for query "Jo" and texts ["anna", "John"] the wrapper is kept once thanks to
     * the break. An empty query keeps every wrapper with at least one non-null text.
     */
    fun filter(context: Context, wrappers: List<SmartSortRecyclerViewWrapper<*>>, queryStr: String): List<SmartSortRecyclerViewWrapper<*>> {
        val query = queryStr.lowercase(Locale.getDefault())
        val filterWrappers: MutableList<SmartSortRecyclerViewWrapper<*>> = java.util.ArrayList()
        for (smartSortRecyclerViewWrapper in wrappers) {
            val sortedTexts = smartSortRecyclerViewWrapper.getSortedText(context)
            if (sortedTexts != null && sortedTexts.size > 0) {
                for (str in sortedTexts) {
                    if (str?.lowercase(Locale.getDefault())?.startsWith(query) == true) {
                        filterWrappers.add(smartSortRecyclerViewWrapper)
                        break
                    }
                }
            }
        }
        return filterWrappers
    }
}
