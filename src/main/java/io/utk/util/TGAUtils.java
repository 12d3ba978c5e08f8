/*
 * Decodes TGA bytes held in memory into an ARGB_8888 bitmap and encodes bitmaps back to TGA;
 * ImageUtils sends .tga names here for saving and for size lookup. readTGA parses the 18-byte
 * header, skips the image id and colour map, and expands each pixel or run into an int array in
 * file order. It then places the rows top-first or bottom-first according to the header's origin
 * bit. readPixel, at and u16 do all the byte access, little-endian, and turn reads past the end
 * into EOFException.
 */
package io.utk.util;

import android.graphics.Bitmap;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Truevision TGA images, the format Minecraft PE keeps some of its textures in (terrain-atlas.tga
 * and its mips, .tga block and item tiles).
 * Reads uncompressed and run-length encoded true-colour (24/32 bit) and grey-scale (8 bit) images
 * with either row order; writes uncompressed 32-bit BGRA, bottom row first.
 */
public class TGAUtils {

    /**
     * Image-type codes from byte 2 of the header; the other TGA types are rejected.
     */
    private static final int TYPE_TRUE_COLOR = 2, TYPE_GREY = 3, TYPE_RLE_TRUE_COLOR = 10, TYPE_RLE_GREY = 11;

    /**
     * Returns a mutable ARGB_8888 bitmap.
     *
     * @throws IOException if the file can't be read, is cut short or uses another TGA variant.
     */
    public static Bitmap readTGA(File file) throws IOException {
        byte[] data = FileUtils.readBytes(file);
        // 18 bytes is the fixed TGA header, and anything shorter can't hold the fields read below.
        if (data.length < 18) throw new IOException("Not a TGA file (too short): " + file);

        int idLength = data[0] & 0xFF;
        int colorMapType = data[1] & 0xFF;
        int imageType = data[2] & 0xFF;
        int colorMapLength = u16(data, 5);
        int colorMapEntryBits = data[7] & 0xFF;
        int width = u16(data, 12);
        int height = u16(data, 14);
        int bitsPerPixel = data[16] & 0xFF;
        // Bit 5 of the descriptor byte marks the first stored row as the top one. When it is
        // clear, the file starts with the bottom row.
        boolean topToBottom = (data[17] & 0x20) != 0;

        boolean grey = imageType == TYPE_GREY || imageType == TYPE_RLE_GREY;
        boolean rle = imageType == TYPE_RLE_TRUE_COLOR || imageType == TYPE_RLE_GREY;
        // Accepted combinations are types 2 and 10 with 24 or 32 bits, and types 3 and 11 with 8
        // bits. Colour-mapped images and any other depth end in the exception below.
        if (!grey && imageType != TYPE_TRUE_COLOR && !rle
                || grey && bitsPerPixel != 8 || !grey && bitsPerPixel != 24 && bitsPerPixel != 32) {
            throw new IOException("Unsupported TGA image (type " + imageType + ", " + bitsPerPixel + " bit): " + file);
        }
        // A zero width or height is rejected before the pixel array is sized.
        if (width == 0 || height == 0) throw new IOException("TGA image has no pixels: " + file);

        int bytesPerPixel = bitsPerPixel / 8;
        // Pixel data starts after the header, the image id and, when a colour map is present (map
        // type 1), its entries rounded up to whole bytes. For example, 256 entries of 24 bits add
        // 256 * 3 = 768 bytes.
        int offset = 18 + idLength + (colorMapType == 1 ? colorMapLength * ((colorMapEntryBits + 7) / 8) : 0);
        int[] pixels = new int[width * height];

        int pixel = 0;
        // Each pass handles one packet. In RLE files a header byte gives count = (low 7 bits) + 1,
        // and its top bit chooses a run (one pixel repeated) or raw pixels; header 0x83 repeats
        // the next pixel 4 times, while 0x03 reads 4 separate pixels. In uncompressed files each
        // pass is one raw pixel.
        while (pixel < pixels.length) {
            int count = 1;
            boolean repeat = false;
            if (rle) {
                int header = at(data, offset++) & 0xFF;
                count = (header & 0x7F) + 1;
                repeat = (header & 0x80) != 0;
            }
            int color = 0;
            // The pixel < pixels.length test stops a packet that runs past the image's last pixel
            // from writing out of bounds.
            for (int i = 0; i < count && pixel < pixels.length; i++) {
                if (!repeat || i == 0) {
                    color = readPixel(data, offset, bytesPerPixel);
                    offset += bytesPerPixel;
                }
                pixels[pixel++] = color;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int row = 0; row < height; row++) {
            // pixels holds rows in file order. With bottom-first storage, file row 0 goes to
            // bitmap row height - 1, so in a 16-row image file row 3 lands on row 12.
            int targetRow = topToBottom ? row : height - 1 - row;
            bitmap.setPixels(pixels, row * width, width, 0, targetRow, width, 1);
        }
        return bitmap;
    }

    /**
     * Writes the bitmap as an uncompressed 32-bit TGA with its alpha channel, creating missing
     * parent folders and replacing an existing file.
     */
    public static void saveBitmap(Bitmap bitmap, File file) throws IOException {
        if (bitmap == null) throw new IOException("No bitmap to save to " + file);

        int width = bitmap.getWidth(), height = bitmap.getHeight();
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs())
            throw new IOException("Can't create folder " + parent);

        // Header fields left at zero mean no image id, no colour map and origin (0, 0). Width and
        // height take two bytes each, low byte first, so both must fit in 16 bits (up to 65535).
        byte[] header = new byte[18];
        header[2] = TYPE_TRUE_COLOR;
        header[12] = (byte) width;
        header[13] = (byte) (width >> 8);
        header[14] = (byte) height;
        header[15] = (byte) (height >> 8);
        header[16] = 32;
        header[17] = 8; // 8 alpha bits, bottom row first

        int[] row = new int[width];
        byte[] rowBytes = new byte[width * 4];
        OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
        try {
            out.write(header);
            // Rows go out from y = height - 1 down to 0, which matches descriptor bit 5 being
            // clear, so readTGA puts them back in place.
            for (int y = height - 1; y >= 0; y--) {
                bitmap.getPixels(row, 0, width, 0, y, width, 1);
                for (int x = 0; x < width; x++) {
                    int argb = row[x];
                    rowBytes[x * 4] = (byte) argb;              // blue
                    rowBytes[x * 4 + 1] = (byte) (argb >> 8);   // green
                    rowBytes[x * 4 + 2] = (byte) (argb >> 16);  // red
                    rowBytes[x * 4 + 3] = (byte) (argb >>> 24); // alpha
                }
                out.write(rowBytes);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Width and height from the header alone, or null when the file isn't a readable TGA.
     */
    static int[] readSize(File file) {
        byte[] header = new byte[18];
        try (InputStream in = new FileInputStream(file)) {
            int read = 0;
            // A single read may return fewer bytes than asked, so the loop continues until all 18
            // are in. An end of file before that (n < 0) means the file is too short for a header.
            while (read < header.length) {
                int n = in.read(header, read, header.length - read);
                if (n < 0) return null;
                read += n;
            }
        } catch (IOException e) {
            return null;
        }
        return new int[]{u16(header, 12), u16(header, 14)};
    }

    private static int readPixel(byte[] data, int offset, int bytesPerPixel) throws IOException {
        if (offset + bytesPerPixel > data.length) throw new EOFException("TGA pixel data is cut short");
        if (bytesPerPixel == 1) {
            int grey = data[offset] & 0xFF;
            // A grey value g becomes opaque ARGB with g in red, green and blue; for example, 0x80
            // gives 0xFF808080.
            return 0xFF000000 | grey << 16 | grey << 8 | grey;
        }
        // TGA stores each pixel as blue, green, red, then alpha. 24-bit pixels have no alpha byte
        // and come out opaque.
        int blue = data[offset] & 0xFF, green = data[offset + 1] & 0xFF, red = data[offset + 2] & 0xFF;
        int alpha = bytesPerPixel == 4 ? data[offset + 3] & 0xFF : 0xFF;
        return alpha << 24 | red << 16 | green << 8 | blue;
    }

    private static byte at(byte[] data, int offset) throws IOException {
        // at guards only single header-byte reads; readPixel does its own bounds check.
        if (offset >= data.length) throw new EOFException("TGA pixel data is cut short");
        return data[offset];
    }

    private static int u16(byte[] data, int offset) {
        // Little-endian, low byte first: the bytes 0x40, 0x01 give 0x0140 = 320.
        return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8;
    }
}
