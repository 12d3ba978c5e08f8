/*
 * Builds the Content of a blog post with type 7 fixed, passing every other field, the Interaction
 * included, straight through.
 */
package io.utk.content.model;

import io.utk.ui.features.contentlist.model.interaction.Interaction;

import java.util.List;

/**
 * A blog post (content type 7): text and images only, so it has no downloads.
 */
public class Blog extends Content {

    public Blog(long id, String name, String creatorName, long creatorUid, int creatorRank, String description, String videoId, long views, int rating, int featured, int status, boolean liked, long created, long updated, List<Integer> tags, List<String> screenshots, Interaction interaction) {
        // Content gets 0 downloads, as this constructor takes none.
        super(7, id, name, creatorName, creatorUid, creatorRank, description, videoId, views, 0, rating, featured, status, liked, created, updated, tags, screenshots, interaction);
    }
}
