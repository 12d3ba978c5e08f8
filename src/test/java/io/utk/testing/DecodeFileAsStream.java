/*
 * Routes every BitmapFactory.decodeFile call in a test through decodeStream on a buffered stream
 * of the same file, so the bitmap and the caller's Options come from the stream decoder.
 */
package io.utk.testing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * BitmapFactory.decodeFile as the device has it: the file opened and decoded as a stream. Under
 * Robolectric's legacy graphics decodeFile leaves Options.outMimeType unset, where decodeStream
 * sets it (the app tells images and skins apart by it).
 */
@Implements(BitmapFactory.class)
public class DecodeFileAsStream extends ShadowBitmapFactory {

    @Implementation
    protected static Bitmap decodeFile(String pathName, BitmapFactory.Options options) {
        // The try-with-resources block closes the file whether decoding returns a bitmap, returns
        // null or throws.
        try (InputStream in = new BufferedInputStream(new FileInputStream(pathName))) {
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException e) {
            // A file that can't be opened gives null, the same answer the caller gets for bytes
            // that don't decode.
            return null;
        }
    }
}
