/*
 * Plain holder whose constructor takes the id and all six faces at once, with one getter per face.
 * The bitmaps are held as given, so painting on them changes them for every holder of the part.
 */
package io.utk.tools.creator.skin.model;

import android.graphics.Bitmap;

/**
 * One body part of a skin layer: its six faces, each a bitmap cut from the 64x64 skin. The pixel
 * editor paints on these bitmaps and CreateSkin draws them back into the skin when exporting.
 */
public class Part {

    private int id;
    private Bitmap top, bottom, front, back, right, left;

    public Part(int id, Bitmap top, Bitmap bottom, Bitmap front, Bitmap back, Bitmap right, Bitmap left) {
        this.id = id;
        this.top = top;
        this.bottom = bottom;
        this.front = front;
        this.back = back;
        this.right = right;
        this.left = left;
    }

    public Bitmap getTop() {
        return top;
    }

    public Bitmap getBottom() {
        return bottom;
    }

    public Bitmap getFront() {
        return front;
    }

    public Bitmap getBack() {
        return back;
    }

    public Bitmap getRight() {
        return right;
    }

    public Bitmap getLeft() {
        return left;
    }
}
