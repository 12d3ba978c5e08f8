/*
 * Extends Content with a mod's version, target version, install format and progress. The type is
 * always 2, and Content gets a null Interaction since the constructor takes none.
 */
package io.utk.content.model;

import java.util.List;

/**
 * A mod (content type 2). format tells how the downloaded file is installed (see DownloadUtil).
 */
public class Mod extends Content {
    private String version;
    private String targetVersion;
    private int format;
    private int progress;

    public Mod(long id, String name, String creatorName, long creatorUid, int creatorRank, String description, String videoId, String version, String targetVersion, int format, int progress, long views, int downloads, int rating, int featured, int status, boolean liked, long created, long updated, List<Integer> tags, List<String> screenshots) {
        // The four mod fields sit between videoId and views in the argument list but are not
        // passed to Content.
        super(2, id, name, creatorName, creatorUid, creatorRank, description, videoId, views, downloads, rating, featured, status, liked, created, updated, tags, screenshots, null);
        this.version = version;
        this.targetVersion = targetVersion;
        this.format = format;
        this.progress = progress;
    }

    public String getTargetVersion() {
        return targetVersion;
    }

    public int getFormat() {
        return format;
    }

    public int getProgress() {
        return progress;
    }

    @Override
    public String toString() {
        // Prints the mod's own fields, then Content's through super.toString().
        return "Mod{" +
                "version='" + version + '\'' +
                ", targetVersion='" + targetVersion + '\'' +
                ", format=" + format +
                ", progress=" + progress +
                "} " + super.toString();
    }
}
