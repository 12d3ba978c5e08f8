package io.utk.common.showcase

import android.app.Activity
import android.support.v4.app.Fragment
import android.view.View

import com.wooplr.spotlight.SpotlightView

import java.lang.ref.WeakReference
import java.util.WeakHashMap

object ShowcaseOverlay {
    @JvmStatic
    fun show(fragment: Fragment,
             targets: List<ShowcaseTarget>) {
        // Spreads the list into the vararg overload.
        show(fragment, *targets.toTypedArray())
    }

    @JvmStatic
    fun show(fragment: Fragment,
             vararg targets: ShowcaseTarget) {
        val activity = fragment.activity ?: return
        // One sequence per fragment: a later call replaces the running one and keeps its observer.
        val running = runningSequences[fragment]
        running?.stop()
        runningSequences[fragment] = ShowcaseSequence().apply { start(activity, targets) }
        if (running == null) {
            fragment.lifecycle.addObserver(ShowcaseLifecycleObserver().apply {
                weakFragment = WeakReference(fragment)
            })
        }
    }

    data class ShowcaseTarget(private val id: Int,
                              private val view: View,
                              private val title: CharSequence,
                              private val subtitle: CharSequence) {
        /**
         * The preference that remembers that this target, told apart by its id, was shown on the
         * device.
         */
        internal val shownKey get() = "showcase_shown_$id"

        /** Whether the view is on screen: it and its ancestors visible, in a window. */
        internal val isShown get() = view.isShown

        /** Lays the spotlight over the view; [onTapped] hears the tap that removes it. */
        internal fun spotlight(activity: Activity, onTapped: () -> Unit) =
                SpotlightView(activity).apply { show(activity, view, title, subtitle) { onTapped() } }
    }

    /**
     * Weak keys let a Fragment be collected without first removing its sequence from this map.
     */
    internal val runningSequences = WeakHashMap<Fragment, ShowcaseSequence>()
}
