/*
 * Adds a world's version and progress to Content, with type 1 fixed. The Interaction given is
 * handed on to Content, unlike Mod, Seed and Skin, which pass null.
 */
package io.utk.content.model;

import io.utk.ui.features.contentlist.model.interaction.Interaction;

import java.util.List;

/**
 * A Minecraft PE world (content type 1). Not java.util.Map: files using both name one of them
 * fully.
 */
public class Map extends Content {
    private String version;
    private int progress;

    public Map(long id, String name, String creatorName, long creatorUid, int creatorRank, String description, String videoId, String version, int progress, long views, int downloads, int rating, int featured, int status, boolean liked, long created, long updated, List<Integer> tags, List<String> screenshots, Interaction interaction) {
        // Shared fields go to Content in its own order, which differs from this constructor's:
        // version and progress come after videoId here but stay in this class.
        super(1, id, name, creatorName, creatorUid, creatorRank, description, videoId, views, downloads, rating, featured, status, liked, created, updated, tags, screenshots, interaction);
        this.version = version;
        this.progress = progress;
    }

    public int getProgress() {
        return progress;
    }

    @Override
    public String toString() {
        return "Map{" +
                "version='" + version + '\'' +
                ", progress=" + progress +
                "} " + super.toString();
    }
}
