/*
 * Runs a slideshow on two stacked full-size ImageViews that take turns being in front. Each step
 * loads the next resource into the hidden view, starts a random slow zoom and pan on it, and
 * cross-fades it in while the other fades out. A Runnable posted on the view's handler repeats the
 * step every SHOW_MILLIS while more than one image is set. Attaching the view to a window restarts
 * the timer, and detaching it stops the timer. setResourceIds must be called before anything is
 * shown, because the views start fully transparent.
 */
package io.utk.widget;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.annotation.DrawableRes;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Random;

/**
 * A background that shows its images one after another, each slowly zooming and panning, with a
 * cross-fade from one to the next.
 */
public class KenBurnsView extends FrameLayout {

    /**
     * The timing is in milliseconds. Each image stays 10000 ms, and the 1500 ms cross-fade
     * overlaps the start of the next image's time.
     */
    private static final long SHOW_MILLIS = 10000, FADE_MILLIS = 1500;
    /**
     * Zooms are always above 1, so the scaled image overhangs the frame and there is room to pan.
     */
    private static final float MIN_SCALE = 1.1f, MAX_SCALE = 1.4f;

    /**
     * Two views are enough, because only the outgoing and incoming images are ever visible
     * together.
     */
    private final ImageView[] imageViews = new ImageView[2];
    private final Random random = new Random();
    private int[] resourceIds = new int[0];
    /**
     * nextIndex points into resourceIds for the next image to load. activeView is 0 or 1 and names
     * the view now in front.
     */
    private int nextIndex, activeView;

    private final Runnable showNextImage = new Runnable() {
        @Override
        public void run() {
            showNext();
        }
    };

    public KenBurnsView(Context context) {
        this(context, null);
    }

    public KenBurnsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public KenBurnsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Both views are added at full size. The first one added lies underneath, and alpha alone
        // decides which one is seen.
        for (int i = 0; i < imageViews.length; i++) {
            imageViews[i] = new ImageView(context);
            imageViews[i].setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageViews[i].setAlpha(0f);
            addView(imageViews[i], new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    /**
     * Starts the show over with these images, in this order, repeating.
     */
    public void setResourceIds(@DrawableRes int... resourceIds) {
        // A null argument becomes an empty array, so the length checks below never see null.
        this.resourceIds = resourceIds == null ? new int[0] : resourceIds;
        nextIndex = 0;
        // Drops any pending step from the old list, so two timers never run at once.
        removeCallbacks(showNextImage);
        if (this.resourceIds.length > 0) showNext();
    }

    private void showNext() {
        ImageView outgoing = imageViews[activeView];
        // Flips 0 to 1 or 1 to 0. The very first step therefore brings in imageViews[1].
        activeView = 1 - activeView;
        ImageView incoming = imageViews[activeView];

        incoming.setImageResource(resourceIds[nextIndex]);
        // The index wraps around. With three ids the order is 0, 1, 2, 0 and so on.
        nextIndex = (nextIndex + 1) % resourceIds.length;

        animateZoomAndPan(incoming);
        ObjectAnimator.ofFloat(incoming, View.ALPHA, 1f).setDuration(FADE_MILLIS).start();
        ObjectAnimator.ofFloat(outgoing, View.ALPHA, 0f).setDuration(FADE_MILLIS).start();

        // With a single image there is no timer, so that image keeps showing after its one zoom
        // and pan.
        if (resourceIds.length > 1) postDelayed(showNextImage, SHOW_MILLIS);
    }

    /**
     * Moves the image from one random zoom and offset to another over its whole showing time. The
     * offsets stay within the zoom's margin, so the edges of the image never come into view.
     */
    private void animateZoomAndPan(ImageView view) {
        float fromScale = randomScale(), toScale = randomScale();
        // Cancelling stops the view's previous zoom and pan, so it cannot go on moving the view
        // from the values set below.
        view.animate().cancel();
        view.setScaleX(fromScale);
        view.setScaleY(fromScale);
        // Offsets use the current size. Before the first layout the width and height are 0, so the
        // margin and the offsets are 0 too.
        view.setTranslationX(randomOffset(getWidth(), fromScale));
        view.setTranslationY(randomOffset(getHeight(), fromScale));
        view.animate()
                .scaleX(toScale).scaleY(toScale)
                .translationX(randomOffset(getWidth(), toScale))
                .translationY(randomOffset(getHeight(), toScale))
                .setDuration(SHOW_MILLIS + FADE_MILLIS)
                .start();
    }

    private float randomScale() {
        // nextFloat is in [0, 1), so the scale falls in [1.1, 1.4). For example, 0.5 gives 1.25.
        return MIN_SCALE + random.nextFloat() * (MAX_SCALE - MIN_SCALE);
    }

    private float randomOffset(int size, float scale) {
        // This is half of the extra size the zoom adds. A width of 1000 at scale 1.2 gives a
        // margin of 100, and the offset then lies in (-100, 100).
        float margin = size * (scale - 1f) / 2f;
        return (random.nextFloat() * 2f - 1f) * margin;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Clears the timer before posting, so attaching twice never leaves two timers queued.
        removeCallbacks(showNextImage);
        if (resourceIds.length > 1) postDelayed(showNextImage, SHOW_MILLIS);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Pending steps are removed before detaching, so no step runs while the view is off
        // screen.
        removeCallbacks(showNextImage);
        super.onDetachedFromWindow();
    }
}
