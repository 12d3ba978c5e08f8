/*
 * Holds one named texture tile that is backed by an image file, plus four integer coordinates. The
 * bitmap is read from disk lazily on the first getTexture call and cached in a field. Later calls
 * reuse the cached bitmap until it is recycled or found immutable. save writes the cached bitmap
 * back to the same file. Equality and the hash are built only from the name and the four
 * coordinates, so list adapters can use them as stable ids.
 */
package io.utk.tools.creator.texturepack.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import io.utk.util.ImageUtils;
import io.utk.util.LogUtils;
import io.utk.util.TGAUtils;

import java.io.File;
import java.io.IOException;

public class Tile {

    private String name;
    private File path;
    /**
     * Cached decoded image. It stays null until getTexture loads it, and it is set to null again
     * after a failed TGA read.
     */
    private Bitmap texture;
    /**
     * The four coordinates take part in equals, hashCode and toString together with the name.
     */
    private int x1, y1, x2, y2;

    public Tile(String name, File path, int x1, int y1, int x2, int y2) {
        this.name = name;
        this.path = path;
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    public String getName() {
        return name;
    }

    public Bitmap getTexture() {
        // The texture is reloaded whenever it is missing, recycled or immutable. A PNG is decoded
        // with inMutable set, so callers can draw on the result. Any file ending in something
        // other than .png or .tga leaves the field as it was, and that value is returned.
        if ((texture == null || texture.isRecycled() || !texture.isMutable())) {
            BitmapFactory.Options mutableOptions = new BitmapFactory.Options();
            mutableOptions.inMutable = true;

            // The extension is checked case-insensitively, so "STONE.PNG" takes the PNG branch.
            if (getTextureFile().getName().toLowerCase().endsWith(".png")) {
                texture = BitmapFactory.decodeFile(getTextureFile().getAbsolutePath(), mutableOptions);
            } else if (getTextureFile().getName().toLowerCase().endsWith(".tga")) {
                try {
                    texture = TGAUtils.readTGA(getTextureFile());
                } catch (IOException e) {
                    LogUtils.log(Tile.class, "Failed to read tga texture (" + getTextureFile().getAbsolutePath() + ")", e);
                    texture = null;
                }
            }
        }

        return texture;
    }

    public File getTextureFile() {
        return path;
    }

    public void save() throws IOException {
        // If nothing has been loaded yet, save returns without writing, so it never triggers a
        // decode or overwrites the file with an empty image.
        if (texture == null || texture.isRecycled()) return;

        ImageUtils.saveBitmap(texture, getTextureFile());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Tile tile = (Tile) o;

        // The file path and the bitmap are ignored here. Two tiles with the same name and
        // coordinates compare equal even if they point at different files.
        return name.equals(tile.name)
                && x1 == tile.x1
                && x2 == tile.x2
                && y1 == tile.y1
                && y2 == tile.y2;
    }

    @Override
    public int hashCode() {
        // Worked example: if the name hash is h and (x1, y1, x2, y2) = (1, 2, 3, 4), the result is
        // (((h*31+1)*31+2)*31+3)*31+4, computed in int arithmetic that wraps on overflow.
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + x1;
        result = 31 * result + y1;
        result = 31 * result + x2;
        result = 31 * result + y2;
        return result;
    }

    @Override
    public String toString() {
        return "Tile{" +
                "name='" + name + '\'' +
                ", texture=" + texture +
                ", textureFile=" + getTextureFile().getAbsolutePath() +
                ", x1=" + x1 +
                ", y1=" + y1 +
                ", x2=" + x2 +
                ", y2=" + y2 +
                '}';
    }
}
