/*
 * Adds the seed value to Content; the type is always 3, and Content gets a null Interaction
 * because the constructor takes none.
 */
package io.utk.content.model;

import java.util.List;

/**
 * A world seed (content type 3).
 */
public class Seed extends Content {
    private String seed;

    public Seed(long id, String name, String creatorName, long creatorUid, int creatorRank, String description, String videoId, String seed, long views, int downloads, int rating, int featured, int status, boolean liked, long created, long updated, List<Integer> tags, List<String> screenshots) {
        // The seed argument sits between videoId and views but stays in this class.
        super(3, id, name, creatorName, creatorUid, creatorRank, description, videoId, views, downloads, rating, featured, status, liked, created, updated, tags, screenshots, null);
        this.seed = seed;
    }

    public String getSeed() {
        return seed;
    }

    @Override
    public String toString() {
        return "Seed{" +
                "seed='" + seed + '\'' +
                "} " + super.toString();
    }
}
