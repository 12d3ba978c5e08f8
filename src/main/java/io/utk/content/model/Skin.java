/*
 * Adds a skin's version, template, progress and preview image links to Content, with type 5 fixed
 * and a null Interaction. isValidSkin checks a file's image type and size against the two skin
 * sizes.
 */
package io.utk.content.model;

import android.graphics.BitmapFactory;

import io.utk.util.ImageUtils;

import java.io.File;
import java.util.List;

/**
 * A player skin (content type 5). previewUrls holds the three preview images (see GetContent).
 */
public class Skin extends Content {
    private String version;
    private int template;
    private int progress;
    private List<String> previewUrls;

    public Skin(long id, String name, String creatorName, long creatorUid, int creatorRank, String description, String videoId, String version, int template, int progress, List<String> previewUrls, long views, int downloads, int rating, int featured, int status, boolean liked, long created, long updated, List<Integer> tags, List<String> screenshots) {
        super(5, id, name, creatorName, creatorUid, creatorRank, description, videoId, views, downloads, rating, featured, status, liked, created, updated, tags, screenshots, null);
        this.version = version;
        this.template = template;
        this.progress = progress;
        // The list is kept as given, so later changes to it show here.
        this.previewUrls = previewUrls;
    }

    /**
     * A skin file is a PNG image of 64x64 pixels, or 64x32 in the old format.
     */
    public static boolean isValidSkin(File file) {
        BitmapFactory.Options options = ImageUtils.decodeBounds(file);
        // The constant comes first, so a null outMimeType, as when the file isn't an image, gives
        // false. For example, a 64x32 PNG passes, while a 128x128 PNG or a 64x64 JPEG fails.
        return "image/png".equals(options.outMimeType)
                && options.outWidth == 64 && (options.outHeight == 64 || options.outHeight == 32);
    }

    public int getProgress() {
        return progress;
    }

    public List<String> getPreviewUrls() {
        return previewUrls;
    }

    @Override
    public String toString() {
        return "Skin{" +
                "version='" + version + '\'' +
                ", template=" + template +
                ", progress=" + progress +
                ", previewUrls=" + previewUrls +
                "} " + super.toString();
    }
}
