package io.utk.common.showcase

import com.wooplr.spotlight.SpotlightView

import java.util.Queue

class ShowcaseSequence {
    private lateinit var queue: Queue<ShowcaseOverlay.ShowcaseTarget>
    private var currentView: SpotlightView? = null
    companion object {
    }

    /**
     * Drops pending targets, then removes the spotlight currently shown, if any.
     */
    fun stop() {
        queue.clear()
        currentView?.removeSpotlightView(false)
    }
}
