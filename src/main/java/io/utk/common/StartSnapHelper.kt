/*
 * Changes how a RecyclerView settles after a fling or drag. findSnapView picks the item to align,
 * and calculateDistanceToFinalSnap gives how far to scroll so that item's start meets the list's
 * start padding.
 */
package io.utk.common

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.LinearSnapHelper
import android.support.v7.widget.OrientationHelper
import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * Snaps a list so that an item lines up with its start edge (instead of the centre), except at
 * the end of the list, where the last item stays fully visible.
 */
class StartSnapHelper : LinearSnapHelper() {

    override fun calculateDistanceToFinalSnap(layoutManager: RecyclerView.LayoutManager, targetView: View): IntArray {
        val distance = IntArray(2)
        if (layoutManager.canScrollHorizontally()) {
            // Each axis the layout scrolls on gets its own distance; the other entry stays 0.
            distance[0] = distanceToStart(targetView, OrientationHelper.createHorizontalHelper(layoutManager))
        }
        if (layoutManager.canScrollVertically()) {
            distance[1] = distanceToStart(targetView, OrientationHelper.createVerticalHelper(layoutManager))
        }
        return distance
    }

    override fun findSnapView(layoutManager: RecyclerView.LayoutManager): View? {
        // Other layout managers keep the centre snapping of LinearSnapHelper.
        if (layoutManager !is LinearLayoutManager) return super.findSnapView(layoutManager)
        val helper = if (layoutManager.canScrollHorizontally())
            OrientationHelper.createHorizontalHelper(layoutManager)
        else OrientationHelper.createVerticalHelper(layoutManager)

        val firstPosition = layoutManager.findFirstVisibleItemPosition()
        // With no visible item there is nothing to snap to.
        if (firstPosition == RecyclerView.NO_POSITION) return null
        // The last item already fully shown: stay where the list is.
        if (layoutManager.findLastCompletelyVisibleItemPosition() == layoutManager.itemCount - 1) return null

        val first = layoutManager.findViewByPosition(firstPosition) ?: return null
        // Snap back to the first item if more than half of it shows, else on to the next one.
        return if (helper.getDecoratedEnd(first) >= helper.getDecoratedMeasurement(first) / 2)
            first
        else layoutManager.findViewByPosition(firstPosition + 1)
    }

    private fun distanceToStart(targetView: View, helper: OrientationHelper): Int =
            helper.getDecoratedStart(targetView) - helper.startAfterPadding
}
