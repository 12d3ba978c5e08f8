package io.utk.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;

import hugo.weaving.DebugLog;

import io.utk.creator.skin.R;
import io.utk.util.LogUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Pixel editor view. It shows a bitmap enlarged without filtering inside iv, maps touches back to
 * bitmap pixels, and keeps up to 50 pixel snapshots for undo.
 */
public class EaselView extends LinearLayout implements View.OnTouchListener {

    public interface Listener {
        void onBitmapChange(Bitmap bitmap);
        void onColorPicked(int color);
    }

    /******************************************** PRIVATE FIELDS ********************************************/

    private float factor;
    private Bitmap bitmap;
    private ImageView iv;
    private int viewWidth;
    private int viewHeight;
    private int targetBitmapWidth;
    private int targetBitmapHeight;
    private int color;
    private boolean isErasing, colorPicking;
    /**
     * Each entry is a full ARGB pixel array of the bitmap. The last entry is always the state
     * currently shown.
     */
    private ArrayList<int[]> historyStack;
    private boolean drawSinglePixel;
    private boolean drawGrid;
    private boolean fillBucket;
    private Listener listener;


    /******************************************** CONSTRUCTOR ********************************************/

    public EaselView(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);

        setFocusable(false);
        setOrientation(LinearLayout.VERTICAL);
        setErasing(false);
        setBackgroundResource(R.drawable.transparentbackrepeat);
        historyStack = new ArrayList<>();

        iv = new ImageView(context);
        iv.setOnTouchListener(this);

        if (isInEditMode()) {
            iv.setImageResource(R.drawable.transparentbackrepeat);
        }


        addView(iv);
    }


    /******************************************** PUBLIC API ********************************************/

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setBitmap(final Bitmap bitmap) {
        // History from a bitmap of another size cannot be restored into this one.
        if (this.bitmap != null && bitmap != null
                && (this.bitmap.getWidth() != bitmap.getWidth() || this.bitmap.getHeight() != bitmap.getHeight())) {
            historyStack.clear();
        }
        this.bitmap = bitmap;

        // Once sizes are known, this redraws right away and notifies the listener. Otherwise it
        // waits for the first layout, which redraws without notifying.
        if (viewWidth > 0 && viewHeight > 0 && targetBitmapWidth > 0 && targetBitmapHeight > 0) {
            update(true);
        } else {
            getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    // Returning here leaves the listener attached, so it runs again on the next
                    // layout pass.
                    if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
                        return;
                    }

                    viewWidth = getWidth();
                    viewHeight = getHeight();

                    // This is integer division. For example, a view 1000 x 800 with a 64 x 64
                    // bitmap gives 1000 / 64 = 15, for a target of 960 x 960.
                    factor = viewWidth / bitmap.getWidth();

                    targetBitmapWidth = (int) Math.floor(bitmap.getWidth() * factor);
                    targetBitmapHeight = (int) Math.floor(bitmap.getHeight() * factor);

                    // This shrinks or grows the target to fit both sides. In that example,
                    // min(1000/960, 800/960) = 0.8333, so the target becomes 800 x 800 and factor
                    // becomes 15 * 0.8333 = 12.5.
                    float differenceFactor = Math.min(viewWidth / (float) targetBitmapWidth, viewHeight / (float) targetBitmapHeight);

                    targetBitmapWidth = Math.round(targetBitmapWidth * differenceFactor);
                    targetBitmapHeight = Math.round(targetBitmapHeight * differenceFactor);
                    factor = factor / (1f / differenceFactor);

                    LinearLayout.LayoutParams lp = (LayoutParams) iv.getLayoutParams();
                    lp.width = targetBitmapWidth;
                    lp.height = targetBitmapHeight;
                    lp.gravity = Gravity.CENTER;

                    iv.setLayoutParams(lp);

                    requestLayout();

                    // The listener is removed so that it runs only once. The older method name is
                    // needed below API 16.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    } else {
                        getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }

                    update(false);
                }
            });
        }
    }

    public void setErasing(boolean isErasing) {
        this.isErasing = isErasing;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setDrawSinglePixel(boolean drawSinglePixel) {
        this.drawSinglePixel = drawSinglePixel;
    }

    public void setDrawGrid(boolean drawGrid) {
        this.drawGrid = drawGrid;
    }

    public void enableFillBucket(boolean enabled) {
        this.fillBucket = enabled;
    }

    public void enableColorPicker(boolean enabled) {
        this.colorPicking = enabled;
    }


    /******************************************** PUBLIC "REDO/UNDO" API ********************************************/

    public boolean canGoBack() {
        // More than one entry is required because the last entry is the current state.
        return historyStack != null && historyStack.size() > 1;
    }

    public boolean canGoForward() {
        return false;
    }

    public void goBack() {
        if (!canGoBack()) {
            throw new IllegalStateException("Can't go back 'cause the back stack is empty!");
        }

        // The last entry is the current state, so the one before it is the state to restore
        int[] newestBitmapPixels = historyStack.remove(historyStack.size() - 2);

        // The history stack is now one item shorter, so the last entry is still the current state; remove it too
        historyStack.remove(historyStack.size() - 1);

        // This sets the pixels of the bitmap to be the "newestBitmapPixels".
        bitmap.setPixels(newestBitmapPixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

        setBitmap(bitmap);
    }

    public void goForward() {

    }

    public void zoomIn() {

    }

    public void zoomOut() {

    }


    /******************************************** OVERRIDDEN METHODS ********************************************/

    /**
     * Draws on the bitmap (single pixels, bucket fill or color picking) when the iv is touched.
     */
    @Override
    @DebugLog
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() != iv.getId()) {
            return false;
        }

        // In single-pixel mode only the press draws; moving the finger draws no line.
        if (event.getAction() == MotionEvent.ACTION_MOVE && drawSinglePixel) {
            return false;
        }

        // ImageView is scaled, so we compute the real bitmap x/y coordinates here.
        // REGARDING "factor"!!! read: "view pixel" = "a pixel on the device", "bitmap pixel" = "a pixel on the bitmap" (is always one single color)
        float vx = event.getX();
        float vy = event.getY();
        // Maps a view coordinate to a zero-based bitmap pixel. With factor 12.5, x = 30 gives
        // ceil(2.4) - 1 = 2, and x = 0 gives -1, which the bounds check below rejects.
        int bx = (int) (Math.ceil(vx / factor)) - 1;
        int by = (int) (Math.ceil(vy / factor)) - 1;

        if (bx < 0 || by < 0 || bx >= bitmap.getWidth() || by >= bitmap.getHeight()) {
            LogUtils.log(EaselView.class, "Real pixels are soo wrong. (x: " + vx + " y: " + vy + " realX: " + bx + " realY: " + by);
            return false;
        }

        // Erasing writes fully transparent pixels.
        int setColor = color;
        if (isErasing) {
            setColor = Color.TRANSPARENT;
        }

        int pixel = bitmap.getPixel(bx, by);

        // Handles color picker
        if (colorPicking && listener != null) {
            listener.onColorPicked(pixel);
            return true;
        }

        // Nothing is drawn, and no history entry is added, when the pixel already has the target
        // colour.
        if (pixel == setColor) {
            // Setting the color we should set isn't needed: It's already set!
            return false;
        }

        // Handle bucket fill
        if (fillBucket) {
            // Replaces every pixel of the touched colour across the whole bitmap, not only the
            // connected area.
            alternativeFloodFill(bitmap, bx, by, pixel, setColor);
        } else {
            if (checkIfWeCanDrawOnThisBitmap(bitmap, bx, by)) {
                bitmap.setPixel(bx, by, setColor);
            } else {
                LogUtils.log(EaselView.class, "Didn't draw on bitmap because we can't :(");
            }
        }

        // Redraws the view, records the result in history and notifies the listener.
        setBitmap(bitmap);

        return true;
    }


    /******************************************** PRIVATE API ********************************************/

    /**
     * Runs checks to see if we are allowed to contine drawing on the bitmap.
     * (1) The bitmap is recycled
     * (2) The bitmap isn't mutable
     * (3) x/y are beyond the bitmap's last column/row
     * @param bitmap The bitmap we want to draw on
     * @param x The x coord
     * @param y The y coord
     * @return true if the pixel may be set
     */
    private static boolean checkIfWeCanDrawOnThisBitmap(final Bitmap bitmap, final int x, final int y) {
        int maxX = bitmap.getWidth() - 1;
        int maxY = bitmap.getHeight() - 1;

        if (bitmap == null || bitmap.isRecycled() || !bitmap.isMutable()) {
            LogUtils.log(EaselView.class, "Can't call setPixel() on a Bitmap that is a) recycled  -  b) not mutable");
            return false;
        }

        if (x > maxX || y > maxY) {
            LogUtils.log(EaselView.class, "x/y has to be smaller than bitmap width-1/height-1. Current x is " + x + " and current y is " + y + " and max x is " + maxX + " and max y is " + maxY);
            return false;
        }

        return true;
    }

    /**
     * Updates the bitmap, and is called each time we want to display an updated bitmap, such as when setting a new one (or the same again).
     *
     * @param actuallyUpdateBitmapOnCreatorActivity Set to true if the listener should be notified of the bitmap change.
     */
    private void update(boolean actuallyUpdateBitmapOnCreatorActivity) {

        // Remove older if needed
        if (historyStack.size() >= 50) {
            historyStack.remove(0);
        }

        // Add bitmap to history stack
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // A snapshot identical to the current state is not stored, so redraws without changes do
        // not fill the history.
        if (historyStack.isEmpty() || !Arrays.equals(historyStack.get(historyStack.size() - 1), pixels)) {
            historyStack.add(pixels);
        }

        // Create a scaled bitmap without filtering from the one we were passed in
        if (bitmap == null) {
            return;
        }

        if (targetBitmapWidth <= 0 || targetBitmapHeight <= 0) {
            return;
        }

        // Filtering is off, so every bitmap pixel stays a solid block of colour.
        Bitmap realFactorBitmap = Bitmap.createScaledBitmap(bitmap, targetBitmapWidth, targetBitmapHeight, false);
        iv.setImageBitmap(realFactorBitmap);

        if (drawGrid) {
            drawGrid();
        }

        if (actuallyUpdateBitmapOnCreatorActivity) {
            if (listener != null) {
                listener.onBitmapChange(bitmap);
            }
        }
    }

    /**
     * Draws a simple, black grid between the pixels of the displayed bitmap.
     */
    private void drawGrid() {
        // These are the sizes of the source bitmap. The local bitmap below is the enlarged copy
        // shown in iv.
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();

        Bitmap bitmap = ((BitmapDrawable) iv.getDrawable()).getBitmap();
        Canvas c = new Canvas(bitmap);
        iv.draw(c);

        Paint p = new Paint();
        p.setColor(Color.BLACK);

        // x
        for (int x = 1; x < bitmapWidth; x++) {
            c.drawLine(x * factor, 0, x * factor, bitmap.getHeight(), p);
        }

        // y
        for (int y = 1; y < bitmapHeight; y++) {
            c.drawLine(0, y * factor, bitmap.getWidth(), y * factor, p);
        }

        iv.setImageBitmap(bitmap);
    }

    /**
     * Replaces every pixel of the clicked color in the whole bitmap with the new color.
     *
     * @param bmp           Bitmap to work on
     * @param pixelX        X of the clicked pixel
     * @param pixelY        Y of the clicked pixel
     * @param clickedColor  Color to replace
     * @param newColor      Color to set
     */
    private void alternativeFloodFill(Bitmap bmp, int pixelX, int pixelY, int clickedColor, int newColor) {

        // The corners of the bitmap
        int ly = bmp.getHeight() - 1;
        int lx = bmp.getWidth() - 1;

        if (!checkIfWeCanDrawOnThisBitmap(bmp, pixelX, pixelY)) {
            return;
        }

        // Methods X / Y
        for (int x = 0; x <= lx; ++x) {
            for (int y = 0; y <= ly; ++y) {

                // If the current pixel is the previously "clicked" color, we set it to be the new color (only to that specific pixel!)!
                // Otherwise we're leaving the pixel unchanged!
                if (bmp.getPixel(x, y) ==  clickedColor) {
                    bmp.setPixel(x, y, newColor);
                }
            }
        }

    }
}
