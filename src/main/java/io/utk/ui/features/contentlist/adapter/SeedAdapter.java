/*
 * Binds Seed items into the seed list row: a numbered title, the uppercased creator name, the
 * relative creation time, the seed text, like and view counts, and a cropped screenshot.
 * createViewHolder and getLayoutResId supply the holder and layout that ContentAdapter inflates.
 * bindViewHolder fills the row, then hands the creator label and the like container back to
 * ContentAdapter for their shared tap handling.
 */
package io.utk.ui.features.contentlist.adapter;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.marlonlom.utilities.timeago.TimeAgo;
import com.squareup.picasso.Picasso;

import io.utk.Constants;
import io.utk.content.model.Seed;
import io.utk.creator.skin.R;
import io.utk.util.ImageUtils;
import io.utk.util.NumberUtils;

public class SeedAdapter extends BaseContentAdapter<Seed, SeedAdapter.ViewHolder> {

    /**
     * Looks up the row's views once, when the holder is created, so each bind reuses them.
     */
    public static class ViewHolder extends BaseContentViewHolder {

        private TextView tvCreator;
        private TextView tvViews;
        private TextView tvSeed;
        private TextView tvDate;
        private TextView tvRating;
        private TextView tvName;
        private ViewGroup likeContainer;
        private ImageView ivScreenshot;

        public ViewHolder(final View itemView, final ContentAdapter containingAdapter, final ContentAdapter.ClickListener clickListener) {
            super(itemView, containingAdapter, clickListener);
            this.tvName = itemView.findViewById(io.utk.R.id.list_item_content_name);
            this.tvCreator = itemView.findViewById(io.utk.R.id.list_item_content_creator);
            this.tvDate = itemView.findViewById(io.utk.R.id.list_item_content_date);
            this.tvSeed = itemView.findViewById(io.utk.R.id.list_item_content_seed);
            this.tvRating = itemView.findViewById(io.utk.R.id.list_item_content_likes);
            this.tvViews = itemView.findViewById(io.utk.R.id.list_item_content_views);
            this.likeContainer = itemView.findViewById(io.utk.R.id.list_item_content_like_container);
            this.ivScreenshot = itemView.findViewById(io.utk.R.id.list_item_content_iv_screenshot);
        }
    }

    @Override
    public ViewHolder createViewHolder(View view, ContentAdapter containingAdapter, ContentAdapter.ClickListener clickListener) {
        return new ViewHolder(view, containingAdapter, clickListener);
    }

    @Override
    public void bindViewHolder(ContentAdapter containingAdapter, ViewHolder holder, Seed content, int position) {
        // The title is prefixed with the one-based position. For example, position 0 with the name
        // "Island" gives "1. Island".
        holder.tvName.setText(String.format(Constants.STRING_FORMAT_LOCALE,
                                "%d. %s", position + 1, content.getName()));
        holder.tvCreator.setText(content.getCreatorName().toUpperCase());
        holder.tvDate.setText(TimeAgo.using(content.getTimeCreated()));
        holder.tvSeed.setText(content.getSeed());
        holder.tvRating.setText(NumberUtils.getHumanReadableCount(content.getRating()));
        holder.tvViews.setText((NumberUtils.getHumanReadableCount(content.getViews())));
        // Cancelling first stops a request started for this recycled holder's previous item from
        // landing on the new item.
        Picasso.get().cancelRequest(holder.ivScreenshot);
        if (content.getScreenshots() != null && content.getScreenshots().size() != 0) {
            // The requested width is the column width divided by the quality divisor, for example
            // 540 / 2 = 270 px. The row then fits and center-crops the image.
            Picasso.get().load(
                    ImageUtils.getCroppedScreenieUrl(content.getMainScreenshot(),
                            containingAdapter.width / containingAdapter.resizeImageBy, 0)
            ).placeholder(R.drawable.utk_img_placeholder_small).fit().centerCrop()
                    .into(holder.ivScreenshot);
        } else {
            // Resource 0 clears the view, so a row without screenshots (a null or an empty list)
            // shows nothing rather than a leftover image.
            holder.ivScreenshot.setImageResource(0);
        }
        // Featured items (1 or more) get the seeds color. Others are reset to black, since a
        // recycled row may still carry the featured color.
        if (content.getFeatured() >= 1) {
            holder.tvName.setTextColor(containingAdapter.utkActivity.getResources().getColor(R.color.background_actionbar_seeds));
        } else {
            holder.tvName.setTextColor(Color.BLACK);
        }
        containingAdapter.setCreatorNameClickable(content, holder.tvCreator);
        containingAdapter.setLikeStatus(content, holder.likeContainer, holder.tvRating);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.list_item_seed;
    }
}
