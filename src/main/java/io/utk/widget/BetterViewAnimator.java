/*
 * Lets callers switch this ViewAnimator to a child by passing the view itself instead of its
 * position. The view is mapped to its index, and the existing index-based switch does the rest.
 */
package io.utk.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ViewAnimator;

/**
 * A ViewAnimator whose shown child can be picked by the child view itself.
 */
public class BetterViewAnimator extends ViewAnimator {

    public BetterViewAnimator(Context context) {
        super(context);
    }

    public BetterViewAnimator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows child, which must be a direct child of this animator. Nothing changes when it is
     * already shown, so the in/out animations don't replay.
     */
    public void setDisplayedChild(View child) {
        int index = indexOfChild(child);
        // indexOfChild returns -1 for a view that is not a direct child. Failing here keeps that
        // -1 from ever reaching the index-based overload.
        if (index < 0) throw new IllegalArgumentException("No direct child of this animator: " + child);
        if (getDisplayedChild() != index) setDisplayedChild(index);
    }
}
