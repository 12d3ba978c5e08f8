package io.utk.common.showcase

import android.app.Activity

import com.wooplr.spotlight.SpotlightView

import io.utk.util.PreferenceUtils

import java.util.LinkedList
import java.util.Queue

class ShowcaseSequence {
    private lateinit var queue: Queue<ShowcaseOverlay.ShowcaseTarget>
    private var currentView: SpotlightView? = null
    companion object {
    }

    /**
     * Shows the targets one after another, each until it is tapped away; targets shown on this
     * device before, and those whose view isn't on screen when their turn comes, are skipped.
     */
    fun start(activity: Activity, targets: Array<out ShowcaseOverlay.ShowcaseTarget>) {
        queue = LinkedList(targets.filterNot { PreferenceUtils.getSavedBoolean(activity, it.shownKey) })
        showNext(activity)
    }

    private fun showNext(activity: Activity) {
        // A target whose view isn't on screen now is passed over and not remembered as shown.
        var next = queue.poll()
        while (next != null && !next.isShown) next = queue.poll()
        currentView = next?.let { target ->
            target.spotlight(activity) {
                PreferenceUtils.save(activity, target.shownKey, true)
                showNext(activity)
            }
        }
    }

    /**
     * Drops pending targets, then removes the spotlight currently shown, if any.
     */
    fun stop() {
        queue.clear()
        currentView?.removeSpotlightView(false)
    }
}
