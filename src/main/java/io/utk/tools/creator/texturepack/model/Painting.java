/*
 * Holds where one painting sits on the sheet and hands out its texture, cutting it with
 * ImageUtils.cropBitmap only when loading is asked for and no live texture is held.
 */
package io.utk.tools.creator.texturepack.model;

import android.graphics.Bitmap;

import io.utk.util.ImageUtils;

/**
 * One painting of the paintings sheet (textures/painting/kz.png): the area at x, y of the given
 * size. Its texture is a mutable copy of that area, cut from the sheet up front or, in low memory
 * mode, when it's first asked for; CreateTexturePack.save draws it back into the sheet.
 */
public class Painting {

    private int id;
    private String name;
    /**
     * atlas is the sheet the area is cut from; texture may be null when built in low memory mode,
     * until getTexture(true) cuts it.
     */
    private Bitmap atlas, texture;
    private int x, y, width, height;

    public Painting(int id, String name, Bitmap atlas, Bitmap texture, int x, int y, int width, int height) {
        this.id = id;
        this.name = name;
        this.atlas = atlas;
        this.texture = texture;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public String getName() {
        return name;
    }

    /**
     * @param load whether to cut the texture from the sheet when it isn't held yet; without it
     *             null is returned for a texture that was never cut (low memory mode).
     */
    public Bitmap getTexture(boolean load) {
        // A recycled texture counts as missing and is cut again, but only when load is true and
        // the sheet itself is still alive; otherwise nothing is cut.
        if ((texture == null || texture.isRecycled()) && load && atlas != null && !atlas.isRecycled()) {
            texture = ImageUtils.cropBitmap(atlas, x, y, width, height);
        }
        // A recycled bitmap is never handed out: the caller gets null instead, e.g. when the sheet
        // was recycled before the texture was ever cut.
        return texture == null || texture.isRecycled() ? null : texture;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    @Override
    public String toString() {
        return "Painting{id=" + id + ", name='" + name + "', x=" + x + ", y=" + y
                + ", width=" + width + ", height=" + height + "}";
    }
}
