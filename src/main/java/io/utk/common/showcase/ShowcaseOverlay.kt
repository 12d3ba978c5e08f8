package io.utk.common.showcase

import android.support.v4.app.Fragment
import android.view.View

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
    }

    data class ShowcaseTarget(private val id: Int,
                              private val view: View,
                              private val title: CharSequence,
                              private val subtitle: CharSequence)

    /**
     * Weak keys let a Fragment be collected without first removing its sequence from this map.
     */
    internal val runningSequences = WeakHashMap<Fragment, ShowcaseSequence>()
}
