/*
 * A ViewPager whose drag paging can be switched off. While canSwipe is false, both touch hooks
 * return false, so the pager neither intercepts nor handles drags.
 */
package io.utk.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class SwipeControlViewPager extends ViewPager {

  private boolean canSwipe = true;

  public SwipeControlViewPager(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Takes effect from the next touch event. The default is true.
   */
  public void setCanSwipe(boolean canSwipe) {
    this.canSwipe = canSwipe;
  }

  @Override public boolean onInterceptTouchEvent(MotionEvent event) {
    if (canSwipe) {
      return super.onInterceptTouchEvent(event);
    }
    return false;
  }

  @Override public boolean onTouchEvent(MotionEvent event) {
    if (canSwipe) {
      return super.onTouchEvent(event);
    }
    return false;
  }
}
