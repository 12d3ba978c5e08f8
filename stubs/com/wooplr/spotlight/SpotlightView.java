// Stand-in for SpotlightView (com.wooplr.spotlight): the overlay that highlights a view during a
// showcase; removeSpotlightView takes it off the screen.
package com.wooplr.spotlight;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SpotlightView extends FrameLayout {

    public SpotlightView(Context context) {
        super(context);
    }

    public void removeSpotlightView(boolean animated) {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
