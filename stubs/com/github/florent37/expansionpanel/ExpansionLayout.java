// Stand-in for ExpansionLayout (com.github.florent37.expansionpanel): a layout whose content is
// shown (expanded) or folded away to no height (collapsed), optionally animated; its listeners are
// told of each change. It starts collapsed.
package com.github.florent37.expansionpanel;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class ExpansionLayout extends FrameLayout {

    public interface Listener {
        void onExpansionChanged(ExpansionLayout expansionLayout, boolean expanded);
    }

    private final List<Listener> listeners = new ArrayList<>();
    private boolean expanded;
    /** How much of the content's height is shown: 0 collapsed, 1 expanded. */
    private float shown;
    private ValueAnimator animator;

    public ExpansionLayout(Context context) {
        super(context);
    }

    public ExpansionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addListener(Listener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void expand(boolean animated) {
        setExpanded(true, animated);
    }

    public void collapse(boolean animated) {
        setExpanded(false, animated);
    }

    private void setExpanded(boolean expand, boolean animated) {
        if (expand == expanded) {
            return;
        }
        expanded = expand;
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        float target = expand ? 1f : 0f;
        if (animated) {
            animator = ValueAnimator.ofFloat(shown, target).setDuration(200);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override public void onAnimationUpdate(ValueAnimator animation) {
                    shown = (float) animation.getAnimatedValue();
                    requestLayout();
                }
            });
            animator.start();
        } else {
            shown = target;
            requestLayout();
        }
        for (Listener listener : new ArrayList<>(listeners)) {
            listener.onExpansionChanged(this, expanded);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The content's full height, of which only the shown part is kept.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        setMeasuredDimension(getMeasuredWidth(), Math.round(getMeasuredHeight() * shown));
    }
}
