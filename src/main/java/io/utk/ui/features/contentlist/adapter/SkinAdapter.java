/*
 * Binds Skin items into the skin list row: the name, the uppercased creator, like and view counts,
 * and two preview images loaded with Glide. Skins with status 0 show a fixed drawable in both
 * preview slots. Any other status loads the first and third preview URLs at a third of the column
 * width. As in the seed rows, the creator label and the like container are wired up through
 * ContentAdapter.
 */
package io.utk.ui.features.contentlist.adapter;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.appnext.R;

import io.utk.common.glide.GlideApp;
import io.utk.content.model.Skin;
import io.utk.util.ImageUtils;
import io.utk.util.NumberUtils;

/**
 * Unqualified R here is the imported com.appnext.R, so the drawables resolve there. The layout and
 * the featured color are qualified with io.utk.creator.skin.R.
 */
public class SkinAdapter extends BaseContentAdapter<Skin, SkinAdapter.ViewHolder> {

    /**
     * Holds the name, creator, count and like views, plus two of the skin's preview image slots.
     */
    public static class ViewHolder extends BaseContentViewHolder {

        private TextView tvName;
        private TextView tvCreator;
        private TextView tvRating;
        private TextView tvViews;
        private ViewGroup likeContainer;
        private ImageView ivSkinPosition1;
        private ImageView ivSkinPosition3;

        public ViewHolder(final View itemView, final ContentAdapter containingAdapter, final ContentAdapter.ClickListener clickListener) {
            super(itemView, containingAdapter, clickListener);
            this.tvName = itemView.findViewById(io.utk.R.id.list_item_content_name);
            this.tvCreator = itemView.findViewById(io.utk.R.id.list_item_content_creator);
            this.tvRating = itemView.findViewById(io.utk.R.id.list_item_content_likes);
            this.tvViews = itemView.findViewById(io.utk.R.id.list_item_content_views);
            this.likeContainer = itemView.findViewById(io.utk.R.id.list_item_content_like_container);
            this.ivSkinPosition1 = itemView.findViewById(io.utk.R.id.list_item_skin_preview_1);
            this.ivSkinPosition3 = itemView.findViewById(io.utk.R.id.list_item_skin_preview_3);
        }
    }

    @Override
    public ViewHolder createViewHolder(View view, ContentAdapter containingAdapter, ContentAdapter.ClickListener clickListener) {
        return new ViewHolder(view, containingAdapter, clickListener);
    }

    @Override
    public void bindViewHolder(ContentAdapter containingAdapter, ViewHolder holder, Skin content, int position) {
        // Unlike the seed and server rows, the title has no position number.
        holder.tvName.setText(content.getName());
        holder.tvCreator.setText(content.getCreatorName().toUpperCase());
        holder.tvRating.setText(NumberUtils.getHumanReadableCount(content.getRating()));
        holder.tvViews.setText(NumberUtils.getHumanReadableCount(content.getViews()));
        if (content.getStatus() == 0) { // Status 0: show the placeholder image
            // Glide's into replaces any earlier request on the same view, so no explicit cancel is
            // needed here as it is in the Picasso rows.
            GlideApp.with(holder.ivSkinPosition1)
                    .load(R.drawable.apnxt_ads_rating_bar)
                    .centerInside()
                    .into(holder.ivSkinPosition1);
            GlideApp.with(holder.ivSkinPosition3)
                    .load(R.drawable.apnxt_ads_rating_bar)
                    .centerInside()
                    .into(holder.ivSkinPosition3);
        } else {
            // Indices 0 and 2 are read, so any skin with a status other than 0 needs at least
            // three preview URLs. Each image is requested at a third of the column width, for
            // example 540 / 3 = 180 px.
            GlideApp.with(holder.ivSkinPosition1)
                    .load(
                            ImageUtils.getCroppedScreenieUrl(content.getPreviewUrls().get(0), containingAdapter.width / 3, 0)
                    ).placeholder(R.drawable.apnxt_ads_rating_bar)
                    .centerInside()
                    .into(holder.ivSkinPosition1);
            GlideApp.with(holder.ivSkinPosition3)
                    .load(
                            ImageUtils.getCroppedScreenieUrl(content.getPreviewUrls().get(2), containingAdapter.width / 3, 0)
                    ).placeholder(R.drawable.apnxt_ads_rating_bar)
                    .centerInside()
                    .into(holder.ivSkinPosition3);
        }
        // Featured skins get the skins color. Others are reset to black, since a recycled row may
        // still carry the featured color.
        if (content.getFeatured() >= 1) {
            holder.tvName.setTextColor(containingAdapter.utkActivity.getResources().getColor(io.utk.creator.skin.R.color.background_actionbar_skins));
        } else {
            holder.tvName.setTextColor(Color.BLACK);
        }
        // The creator tap and the like toggle are delegated to ContentAdapter's shared handlers.
        containingAdapter.setCreatorNameClickable(content, holder.tvCreator);
        containingAdapter.setLikeStatus(content, holder.likeContainer, holder.tvRating);
    }

    @Override
    public int getLayoutResId() {
        return io.utk.creator.skin.R.layout.list_item_skin;
    }
}
