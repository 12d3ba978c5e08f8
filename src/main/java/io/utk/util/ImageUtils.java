/*
 * Image helpers for files, bitmaps and URLs used across the app. saveBitmap and
 * getBitmapSizeFromFile send .tga names to TGAUtils and every other name through Android's
 * encoders. decodeBounds is the shared header-only probe behind size lookup and isValidImage. crop
 * and mirror build new ARGB_8888 bitmaps and leave the source as it is. getImageContentUri turns a
 * local file into a media-store Uri: before Android 10 it registers the file by its path, and from
 * Android 10 on it copies the bytes into a shared Pictures folder.
 */
package io.utk.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Pair;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class ImageUtils {

    /** The host of the app's images, which sends them at the size asked for. */
    private static final String IMAGE_HOST = "s.blockcdn.example";

    /**
     * The format follows the file name: ".tga" is written as TGA (texture-pack tiles and atlases
     * stay readable by TGAUtils.readTGA), ".jpg"/".jpeg" as JPEG, anything else as PNG. Missing
     * parent folders are created and an existing file is replaced.
     *
     * @throws IOException when bitmap is null or the file can't be written.
     */
    public static void saveBitmap(Bitmap bitmap, File file) throws IOException {
        // The null check comes first, so no file or folder is created when there is no bitmap.
        if (bitmap == null) throw new IOException("No bitmap to save to " + file);

        // Lower-casing with Locale.US keeps the extension match independent of the device
        // language.
        String name = file.getName().toLowerCase(Locale.US);
        if (name.endsWith(".tga")) {
            // TGAUtils creates the folders and writes the file itself, so the folder step below is
            // skipped for TGA.
            TGAUtils.saveBitmap(bitmap, file);
            return;
        }

        // getAbsoluteFile gives a bare relative name such as "a.png" its working-folder parent.
        // isDirectory is tested first because mkdirs returns false for a folder that already
        // exists.
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs())
            throw new IOException("Can't create folder " + parent);

        boolean jpeg = name.endsWith(".jpg") || name.endsWith(".jpeg");
        OutputStream out = new FileOutputStream(file);
        try {
            // JPEG is written at quality 90; PNG is lossless and ignores the quality argument.
            if (!bitmap.compress(jpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, jpeg ? 90 : 100, out))
                throw new IOException("Failed to encode bitmap for " + file);
        } finally {
            // Closing in finally means a failed or throwing compress doesn't leave the stream
            // open.
            out.close();
        }
    }

    /**
     * Copies the width x height area at (x, y) into a new mutable bitmap, so the pixel editor can
     * paint on the piece without touching the source.
     */
    public static Bitmap cropBitmap(Bitmap source, int x, int y, int width, int height) {
        // Using width as the stride packs the region row after row into width * height ints. The
        // area must lie inside source, or getPixels throws.
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, x, y, width, height);
        // ARGB_8888 is used whatever the source's config, so the copy is mutable and keeps alpha.
        Bitmap cropped = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        cropped.setPixels(pixels, 0, width, 0, 0, width, height);
        return cropped;
    }

    /**
     * A new mutable bitmap flipped left to right (the left limbs of a skin mirror the right ones).
     */
    public static Bitmap mirrorBitmap(Bitmap source) {
        int width = source.getWidth(), height = source.getHeight();
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        for (int row = 0; row < height; row++) {
            // left walks forward and right walks back from the row's last pixel until they meet.
            // With an odd width the middle pixel stays put; for example, width 5 swaps 0 with 4
            // and 1 with 3.
            for (int left = row * width, right = left + width - 1; left < right; left++, right--) {
                int swap = pixels[left];
                pixels[left] = pixels[right];
                pixels[right] = swap;
            }
        }
        Bitmap mirrored = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        mirrored.setPixels(pixels, 0, width, 0, 0, width, height);
        return mirrored;
    }

    /**
     * Scales without filtering, so every source pixel stays a sharp square.
     */
    public static Bitmap scaleBitmap(Bitmap source, int factor) {
        return scaleBitmap(source, (float) factor);
    }

    public static Bitmap scaleBitmap(Bitmap source, float factor) {
        // Each side is rounded and held at 1 or more. A 4 px side scaled by 0.1 gives round(0.4) =
        // 0, which becomes 1, so createScaledBitmap never gets a zero size.
        int width = Math.max(1, Math.round(source.getWidth() * factor));
        int height = Math.max(1, Math.round(source.getHeight() * factor));
        // filter false picks the nearest source pixel, so a 16 px texture scaled by 4 becomes 64
        // px with each pixel a 4x4 block.
        return Bitmap.createScaledBitmap(source, width, height, false);
    }

    /**
     * A drawable that enlarges small textures without smoothing them.
     */
    public static BitmapDrawable getPixelArtDrawable(Context context, Bitmap bitmap) {
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
        // Turning off bitmap filtering stops bilinear smoothing when the drawable is drawn larger
        // than its bitmap. Anti-alias and dither are also off, so edges and colours stay exact.
        drawable.setFilterBitmap(false);
        drawable.setAntiAlias(false);
        drawable.setDither(false);
        return drawable;
    }

    /**
     * Width and height read from the file's header without decoding the pixels; -1 each when the
     * file can't be decoded. TGA files are read through their own header.
     */
    public static Pair<Integer, Integer> getBitmapSizeFromFile(File file) {
        if (file.getName().toLowerCase(Locale.US).endsWith(".tga")) {
            // TGA is checked first because BitmapFactory doesn't decode TGA; decodeBounds would
            // leave -1 for such a file.
            int[] size = TGAUtils.readSize(file);
            return size == null ? new Pair<>(-1, -1) : new Pair<>(size[0], size[1]);
        }
        BitmapFactory.Options options = decodeBounds(file);
        return new Pair<>(options.outWidth, options.outHeight);
    }

    /**
     * True for a JPEG, PNG or GIF file whose width and height both lie between minSize and maxSize
     * (inclusive).
     */
    public static boolean isValidImage(Context context, File file, int minSize, int maxSize) {
        // A null file, a missing path or a directory is rejected before any decoding.
        if (file == null || !file.isFile()) return false;
        BitmapFactory.Options options = decodeBounds(file);
        // A file BitmapFactory can't decode leaves outMimeType null, which fails the type check
        // below.
        String mimeType = options.outMimeType;
        if (!"image/jpeg".equals(mimeType) && !"image/png".equals(mimeType) && !"image/gif".equals(mimeType))
            return false;
        // Both sides are checked against the same range: with minSize 16 and maxSize 1024, 16x1024
        // passes and 15x20 fails.
        return options.outWidth >= minSize && options.outWidth <= maxSize
                && options.outHeight >= minSize && options.outHeight <= maxSize;
    }

    /**
     * True when the URL's path (query and fragment ignored) ends with ".gif".
     */
    public static boolean isGif(String url) {
        if (url == null) return false;
        // split with limit 2 keeps what comes before the first ? or #. For example, "a/b.GIF?x=1"
        // gives "a/b.GIF", which matches after lower-casing.
        String path = url.split("[?#]", 2)[0];
        return path.toLowerCase(Locale.US).endsWith(".gif");
    }

    /**
     * The URL to load for an image shown width x height pixels (0 = not limited). An image on the
     * app's image host is asked for at that size by the query w and h (a width alone keeps the
     * proportions); any other URL, and null, comes back unchanged.
     */
    public static String getCroppedScreenieUrl(String url, int width, int height) {
        // When both sides are 0 or less there is no size to ask for, so the URL is returned as
        // given.
        if (url == null || (width <= 0 && height <= 0)) return url;
        Uri uri = Uri.parse(url);
        // getHost is null for a relative URL, and equalsIgnoreCase(null) is false, so such URLs
        // also come back unchanged.
        if (!IMAGE_HOST.equalsIgnoreCase(uri.getHost())) return url;
        Uri.Builder builder = uri.buildUpon();
        // appendQueryParameter adds to any existing query: "/a.png?v=2" with width 300 becomes
        // "/a.png?v=2&w=300".
        if (width > 0) builder.appendQueryParameter("w", Integer.toString(width));
        if (height > 0) builder.appendQueryParameter("h", Integer.toString(height));
        return builder.build().toString();
    }

    /**
     * The media-store content Uri of an image file, adding the file to the media store when it
     * isn't there yet. Null when the file doesn't exist or the media store has no entry for it.
     */
    public static Uri getImageContentUri(Context context, File imageFile) {
        String path = imageFile.getAbsolutePath();
        // First looks for an existing entry whose DATA column equals the file's absolute path.
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID},
                MediaStore.Images.Media.DATA + "=?", new String[]{path}, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                // Appending the row id to the images collection Uri gives a content Uri for that
                // single entry.
                long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
                return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.toString(id));
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        // Only a file that exists gets a new entry.
        if (!imageFile.exists()) return null;
        ContentValues values = new ContentValues();
        // Before Android 10 the new entry points at the file by its path, and nothing is copied.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            values.put(MediaStore.Images.Media.DATA, path);
            return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        // Since Android 10 an app can't name its own files to the media store: the image is copied
        // in (Pictures/UTK/, one entry per file name, its content replaced on the next call).
        String folder = Environment.DIRECTORY_PICTURES + "/UTK/";
        Uri uri = null;
        // Looks for the copy an earlier call made: the same display name in the same relative
        // folder.
        cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media._ID}, MediaStore.Images.Media.DISPLAY_NAME + "=? AND "
                        + MediaStore.Images.Media.RELATIVE_PATH + "=?", new String[]{imageFile.getName(), folder}, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                // Column 0 is _ID, the only column asked for.
                uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Long.toString(cursor.getLong(0)));
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        if (uri == null) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(imageFile).toString());
            // The extension is lower-cased before lookup. An extension the map doesn't know leaves
            // mimeType null, which falls back to image/png below.
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
            values.put(MediaStore.Images.Media.DISPLAY_NAME, imageFile.getName());
            values.put(MediaStore.Images.Media.MIME_TYPE, mimeType == null ? "image/png" : mimeType);
            values.put(MediaStore.Images.Media.RELATIVE_PATH, folder);
            uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        }
        // insert may return null, and then there is no entry to copy into.
        if (uri == null) return null;
        try (InputStream in = new FileInputStream(imageFile);
             OutputStream out = context.getContentResolver().openOutputStream(uri, "wt")) {
            byte[] buffer = new byte[8192];
            // Copies in 8 KB blocks until read reports end of file.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        } catch (IOException e) {
            // A failed copy is logged and reported to the caller as null.
            LogUtils.log(ImageUtils.class, "Failed to copy " + path + " to the media store", e);
            return null;
        }
        return uri;
    }

    /** The file's width, height and type read from its header; -1 each when it can't be decoded. */
    public static BitmapFactory.Options decodeBounds(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // inJustDecodeBounds makes decodeFile fill in only the out fields and return no bitmap.
        options.inJustDecodeBounds = true;
        // Presetting -1 means a file BitmapFactory can't open still yields -1 for each side.
        options.outWidth = -1;
        options.outHeight = -1;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return options;
    }
}
