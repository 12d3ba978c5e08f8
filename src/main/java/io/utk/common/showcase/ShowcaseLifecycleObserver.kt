/*
 * Stops a fragment's running showcase sequence when the fragment pauses, then drops its map entry
 * and detaches itself.
 */
package io.utk.common.showcase

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleObserver
import android.arch.lifecycle.OnLifecycleEvent
import android.support.v4.app.Fragment

import io.utk.util.LogUtils

import java.lang.ref.WeakReference

class ShowcaseLifecycleObserver : LifecycleObserver {
    /**
     * Must be set before the observer is registered; once the fragment is collected, onPause does
     * nothing.
     */
    lateinit var weakFragment: WeakReference<Fragment>

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    fun onPause() = weakFragment.get()?.let {
        LogUtils.log(ShowcaseOverlay::class.java, "onPause of Fragment called")

        ShowcaseOverlay.runningSequences[it]?.stop()
        ShowcaseOverlay.runningSequences.remove(it)
        it.lifecycle.removeObserver(this)
    }
}
