/*
 * Writes a two-pixel TGA file, loads it as a Tile, changes one pixel of the texture and saves,
 * then loads a new Tile from the same file. The reload checks that the file is still read as a TGA
 * and that both pixels, transparency included, survived.
 */
package io.utk.tools.creator.texturepack.model;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A texture-pack tile kept as .tga is edited in the pixel editor and saved: it must stay a TGA
 * that the creator reads back, pixels and transparency intact.
 */
@RunWith(RobolectricTestRunner.class)
public class TgaTileTest {

    @Rule public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void editedTgaTileIsSavedAsTgaAndReadBack() throws Exception {
        // 2x1, 32-bit BGRA, bottom row first (one row): red then half-transparent blue
        byte[] tga = {0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 1, 0, 32, 8,
                0, 0, (byte) 255, (byte) 255, (byte) 255, 0, 0, (byte) 128};
        File file = folder.newFile("stone.tga");
        Files.write(file.toPath(), tga);

        // The 16x16 given to Tile does not size the texture: the reloaded texture keeps the file's
        // width of 2.
        Tile tile = new Tile("stone", file, 0, 0, 16, 16);
        Bitmap texture = tile.getTexture();
        assertEquals(0xFFFF0000, texture.getPixel(0, 0));
        // The 0x80 alpha checks that transparency is read in rather than forced to opaque.
        assertEquals(0x800000FF, texture.getPixel(1, 0));

        // Changing the bitmap from getTexture changes what save writes, so the tile saves that
        // same bitmap.
        texture.setPixel(0, 0, 0xFF00FF00);
        tile.save();

        Bitmap reloaded = new Tile("stone", file, 0, 0, 16, 16).getTexture();
        assertEquals(2, reloaded.getWidth());
        assertEquals(0xFF00FF00, reloaded.getPixel(0, 0));
        // The unedited, half-transparent blue is unchanged after the round trip.
        assertEquals(0x800000FF, reloaded.getPixel(1, 0));
    }
}
