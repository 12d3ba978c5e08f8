/*
 * Holds one listed piece of content with its metadata and derives display values from it: a rank
 * name from a string array resource, HTML from the name and from the BB-code description, and a
 * main screenshot URL. Subclasses pass a fixed content type to the constructor. equals and
 * hashCode rest only on content type, id and creator uid. Natural ordering compares names, and
 * three static comparators order by type, rating or creation time.
 */
package io.utk.content.model;

import android.content.Context;

import io.utk.Constants;
import io.utk.creator.skin.R;
import io.utk.tools.colorchanger.ui.fragment.ColorChangerFragment;
import io.utk.ui.features.contentlist.model.interaction.Interaction;
import io.utk.util.Helper;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;

import org.kefirsf.bb.BBProcessorFactory;

public class Content implements Serializable, Comparable<Content> {
	private int contentType;
	private long id;
	private String name;
	private String creatorName;
	private long creatorUid;
	private int creatorRank;
	private String description;
	private String videoId;
	private long views;
	private int downloads;
	private int rating;
	private int featured;
	private int status;
	private boolean liked;
	private long created;
	private long updated;
	private List<Integer> tags;
	private List<String> screenshots;
	private Interaction interaction;

	public Content(int contentType, long id, String name, String creatorName, long creatorUid, int creatorRank, String description, String videoId, long views, int downloads, int rating, int featured, int status, boolean liked, long created, long updated, List<Integer> tags, List<String> screenshots, Interaction interaction) {
		this.contentType = contentType;
		this.id = id;
		this.name = name;
		this.creatorName = creatorName;
		this.creatorUid = creatorUid;
		this.creatorRank = creatorRank;
		this.description = description;
		this.videoId = videoId;
		this.views = views;
		this.downloads = downloads;
		this.rating = rating;
		this.featured = featured;
		this.status = status;
		this.liked = liked;
		this.created = created;
		this.updated = updated;
		this.tags = tags;
		this.screenshots = screenshots;
		this.interaction = interaction;
	}

	/**
	 * Uses String.compareTo on names, so the order is case-sensitive and has no link to the fields
	 * that equals checks.
	 */
	@Override public int compareTo(Content foreign) {
		return name.compareTo(foreign.name);
	}

	/**
	 * Each comparator delegates to Helper.compare on a single field, so its direction follows
	 * whatever order Helper.compare defines.
	 */
	public static Comparator<Content> sortType = new Comparator<Content>() {
		@Override
		public int compare(Content c1, Content c2) {
			return Helper.compare(c1.getContentType(), c2.getContentType());
		}
	};
	public static Comparator<Content> sortRating = new Comparator<Content>() {
		@Override
		public int compare(Content c1, Content c2) {
			return Helper.compare(c1.getRating(), c2.getRating());
		}
	};
	public static Comparator<Content> sortDate = new Comparator<Content>() {
		@Override
		public int compare(Content c1, Content c2) {
			return Helper.compare(c1.getTimeCreated(), c2.getTimeCreated());
		}
	};

	public int getContentType() {
		return contentType;
	}

	public long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public CharSequence getNameHtml() {
		return ColorChangerFragment.toHtml(getName());
	}

	public String getCreatorName() {
		return creatorName;
	}

	public long getCreatorUid() {
		return creatorUid;
	}

	public int getCreatorRank() {
		return creatorRank;
	}

	public String getCreatorRankName(Context context) {
		String[] ranks = context.getResources().getStringArray(R.array.ranks_names);

		// creatorRank is 1-based: rank 1 maps to ranks[0] and rank 3 to ranks[2]. Zero, negative
		// ranks and ranks above the array length fall back to ranks[0]. With 5 names, rank 5 gives
		// ranks[4] and rank 6 gives ranks[0].
		return creatorRank > ranks.length || creatorRank <= 0 ? ranks[0] : ranks[creatorRank - 1];
	}

	public String getDescription() {
		return description;
	}

	public String getDescriptionHtml() {
		// Converts BB code with the processor's default configuration, then turns each literal
		// [br] left in the output into an HTML line break.
		return BBProcessorFactory.getInstance().create()
				.process(getDescription())
				.replaceAll("(\\[br\\])", "<br>");
	}

	public String getVideoId() {
		return videoId;
	}

	public long getViews() {
		return views;
	}

	public int getDownloads() {
		return downloads;
	}

	public int getRating() {
		return rating;
	}

	public void setRating(int rating) {
		this.rating = rating;
	}

	public int getFeatured() {
		return featured;
	}

	public int getStatus() {
		return status;
	}

	public boolean isLiked() {
		return liked;
	}

	public void setLiked(boolean liked) {
		this.liked = liked;
	}

	public long getTimeCreated() {
		return created;
	}

	public long getTimeUpdated() {
		return updated;
	}

	public List<String> getScreenshots() {
		return screenshots;
	}

	public String getMainScreenshot() {
		if (status == 0) { // removed content shows a placeholder image
			return Constants.PROTOCOL + "static.content.example/static/images/removed.png";
		} else {
			// With no screenshots an empty string is returned, not null.
			if (screenshots == null || screenshots.isEmpty()) {
				return "";
			} else {
				String contentUrl = screenshots.get(0);
				// For URLs from that image host, the /t/ path segment is swapped for /d/. Any
				// other URL is returned unchanged.
				if (contentUrl.contains("uploads.im/t/"))
					contentUrl = contentUrl.replace("uploads.im/t/", "uploads.im/d/");
				return contentUrl;
			}
		}
	}

	public Interaction getInteraction() {
		return interaction;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		Content content = (Content) o;

		// Name, counts, flags and timestamps are ignored, so a refreshed copy of the same item
		// with a new rating still equals the old one.
		if (contentType != content.contentType) return false;
		if (id != content.id) return false;
		if (creatorUid != content.creatorUid) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = contentType;
		// Folds the high 32 bits of each long into the low ones before the int cast. For example,
		// id 2^32 becomes (int)(2^32 ^ 1) = 1.
		result = 31 * result + (int) (id ^ (id >>> 32));
		result = 31 * result + (int) (creatorUid ^ (creatorUid >>> 32));
		return result;
	}

	@Override
	public String toString() {
		return "Content{" +
				"contentType=" + contentType +
				", id=" + id +
				", name='" + name + '\'' +
				", creatorName='" + creatorName + '\'' +
				", creatorUid=" + creatorUid +
				", creatorRank=" + creatorRank +
				", description='" + description + '\'' +
				", videoId='" + videoId + '\'' +
				", views=" + views +
				", downloads=" + downloads +
				", rating=" + rating +
				", featured=" + featured +
				", status=" + status +
				", liked=" + liked +
				", created=" + created +
				", updated=" + updated +
				", tags=" + tags +
				", screenshots=" + screenshots +
				'}';
	}
}
