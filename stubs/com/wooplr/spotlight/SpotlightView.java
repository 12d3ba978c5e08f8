// Stand-in for SpotlightView (com.wooplr.spotlight): the overlay that highlights a view during a
// showcase; removeSpotlightView takes it off the screen.
// show lays it over the activity's window: the window dimmed but for the target view, the title and
// subtitle beside it; a tap removes it and tells the caller.
package com.wooplr.spotlight;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SpotlightView extends FrameLayout {

    private final Paint dim = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /** The target's bounds in this view, with a margin: the part left undimmed. */
    private final Rect hole = new Rect();
    private View target;
    private LinearLayout texts;

    /** Lays the texts out again when a layout of the window moved the target. */
    private final ViewTreeObserver.OnGlobalLayoutListener follow = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (!targetBounds().equals(hole)) {
                requestLayout();
            }
        }
    };

    public SpotlightView(Context context) {
        super(context);
    }

    public void show(Activity activity, View target, CharSequence title, CharSequence subtitle,
                     final Runnable onTapped) {
        this.target = target;
        setWillNotDraw(false);
        dim.setColor(0xDD000000);
        path.setFillType(Path.FillType.EVEN_ODD);

        texts = new LinearLayout(getContext());
        texts.setOrientation(LinearLayout.VERTICAL);
        int padding = dp(24);
        texts.setPadding(padding, padding, padding, padding);
        texts.addView(text(title, 24, Typeface.BOLD));
        texts.addView(text(subtitle, 16, Typeface.NORMAL));
        addView(texts, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                removeSpotlightView(true);
                onTapped.run();
            }
        });
        ((ViewGroup) activity.getWindow().getDecorView()).addView(this,
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void removeSpotlightView(boolean animated) {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    private TextView text(CharSequence text, int sp, int style) {
        TextView view = new TextView(getContext());
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        view.setTypeface(Typeface.DEFAULT, style);
        return view;
    }

    private int dp(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    private Rect targetBounds() {
        int[] mine = new int[2];
        int[] theirs = new int[2];
        getLocationInWindow(mine);
        target.getLocationInWindow(theirs);
        int left = theirs[0] - mine[0];
        int top = theirs[1] - mine[1];
        Rect bounds = new Rect(left, top, left + target.getWidth(), top + target.getHeight());
        bounds.inset(-dp(8), -dp(8));
        return bounds;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnGlobalLayoutListener(follow);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnGlobalLayoutListener(follow);
        super.onDetachedFromWindow();
    }

    /** The texts go below the target when it is in the upper half, else above it. */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        hole.set(targetBounds());
        int height = texts.getMeasuredHeight();
        int textsTop = hole.centerY() < getHeight() / 2 ? hole.bottom : hole.top - height;
        textsTop = Math.max(0, Math.min(textsTop, getHeight() - height));
        texts.layout(0, textsTop, getWidth(), textsTop + height);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        path.reset();
        path.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        path.addRoundRect(new RectF(hole), dp(8), dp(8), Path.Direction.CW);
        canvas.drawPath(path, dim);
        super.onDraw(canvas);
    }
}
