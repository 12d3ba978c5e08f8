/*
 * Base for loading more when a NestedScrollView reaches its end; subclasses supply onEndReached.
 */
package io.utk.common

import android.support.v4.widget.NestedScrollView

/**
 * Calls onEndReached whenever a downward scroll brings the bottom of the scroll view's content
 * into view.
 */
abstract class OnEndReachedScrollListener : NestedScrollView.OnScrollChangeListener {

    abstract fun onEndReached()

    override fun onScrollChange(view: NestedScrollView, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int) {
        val content = view.getChildAt(view.childCount - 1) ?: return
        // Only downward moves count. For example, with content 2000 high in a view 800 high, it
        // fires once scrollY reaches 1200, and on every downward change at or past it.
        if (scrollY > oldScrollY && scrollY >= content.measuredHeight - view.measuredHeight) {
            onEndReached()
        }
    }
}
