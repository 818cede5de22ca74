/*
 * Shows the tones read by a cursor loader, grouped by folder. onCreate starts the loader with a
 * callbacks object that parses and groups the rows into a map. Between onStart and onStop the
 * fragment observes that map and passes each value to the view holder built in onCreateView.
 */
package com.mitarel.randomringtonesmanager.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import com.google.android.gms.ads.AdView
import com.mitarel.randomringtonesmanager.R

class ToneFragmentRedesign : AdFragment() {

    private val TAG = ToneFragmentRedesign::class.java.name
    private val loaderId = 1
    /**
     * One callbacks instance both serves the loader and holds the LiveData, so the last map is
     * redelivered when onStart observes again.
     */
    private val loaderCallbacks = ToneFragmentRedesignCoroutine()

    /**
     * Stays null until onCreateView, which is why callers use safe calls.
     */
    private var viewHolder : TonesRedesignView? = null

    fun currentViewHolder() = viewHolder

    companion object {

        @JvmStatic
        fun createFragment() : ToneFragmentRedesign {
            return ToneFragmentRedesign()
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The finished cursor goes to loaderCallbacks.onLoadFinished, not to this fragment.
        loaderManager.initLoader(loaderId, null, this.loaderCallbacks)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.frag_tones_redesign, container, false)
        viewHolder = TonesRedesignView(view)
        return view
    }

    override fun onStart() {
        super.onStart()
        this.loaderCallbacks.getTones().observe(this, Observer {
            currentViewHolder()?.populate(it)
        })
    }

    override fun onStop() {
        super.onStop()
        // The next onStart observes again, so one observer is kept.
        this.loaderCallbacks.getTones().removeObservers(this)
    }

    /**
     * Returns null before onCreateView, since the ad view comes from the view holder.
     */
    override fun getAdView(): AdView? = viewHolder?.adView

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
