/*
 * Fills one list row per texture pack: ViewHolder looks up the row's views once, and
 * bindViewHolder writes a pack's name, creator, age, resolution, counts and screenshot into them
 * each time a row is shown. Rows are recycled, so every bind resets the image and name colour
 * rather than relying on earlier state. Image size, the activity and creator-click and like
 * handling come from the shared ContentAdapter passed in.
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
import io.utk.content.model.TexturePack;
import io.utk.creator.skin.R;
import io.utk.util.ImageUtils;
import io.utk.util.NumberUtils;

public class TexturePackAdapter extends BaseContentAdapter<TexturePack, TexturePackAdapter.ViewHolder> {
  @Override
  public ViewHolder createViewHolder(final View itemView, final ContentAdapter adapter,
                                     final ContentAdapter.ClickListener clickListener) {
    return new ViewHolder(itemView, adapter, clickListener);
  }

  @Override
  public void bindViewHolder(final ContentAdapter adapter, final ViewHolder holder, final
  TexturePack texturePack, final int position) {
    // Position is zero-based, so the first row reads "1. Name".
    holder.tvName.setText(String.format(Constants.STRING_FORMAT_LOCALE, "%d. %s",
      position + 1, texturePack.getName()));
    holder.tvCreator.setText(texturePack.getCreatorName().toUpperCase());
    holder.tvDate.setText(TimeAgo.using(texturePack.getTimeCreated()));
    // One resolution value fills both sides, so 16 becomes "16x16".
    holder.tvResolution.setText(String.format(Constants.STRING_FORMAT_LOCALE, "%dx%d",
      texturePack.getResolution(), texturePack.getResolution()));
    holder.tvForVersion.setText(texturePack.getTargetVersion());
    holder.tvDownloads.setText(NumberUtils.getHumanReadableCount(texturePack.getDownloads()));
    holder.tvRating.setText(NumberUtils.getHumanReadableCount(texturePack.getRating()));
    holder.tvViews.setText(NumberUtils.getHumanReadableCount(texturePack.getViews()));
    // A recycled holder may still have a load running for its old pack; cancelling it stops that
    // image landing in this row after the new bind.
    Picasso.get().cancelRequest(holder.ivScreenshot);
    // The null check must come before size(); with no screenshots the image is cleared instead of
    // loaded.
    if (texturePack.getScreenshots() != null && texturePack.getScreenshots().size() != 0) {
      Picasso.get()
        .load(ImageUtils.getCroppedScreenieUrl(texturePack.getMainScreenshot(), adapter
          .width / adapter.resizeImageBy, 0))
        .placeholder(R.drawable.utk_img_placeholder_small).fit().centerCrop()
        .into(holder.ivScreenshot);
    } else {
      // Resource id 0 clears the drawable, so the row does not keep a screenshot from its previous
      // pack.
      holder.ivScreenshot.setImageResource(0);
    }
    // Featured packs get the texture-pack colour for their name; others are set back to black,
    // needed because the holder may have shown a featured pack before.
    if (texturePack.getFeatured() >= 1) {
      holder.tvName.setTextColor(adapter.utkActivity.getResources().getColor(R.color.background_actionbar_texturepacks));
    } else {
      holder.tvName.setTextColor(Color.BLACK);
    }
    // Creator taps and the like icon and count are handled by the shared adapter, which receives
    // the row's views.
    adapter.setCreatorNameClickable(texturePack, holder.tvCreator);
    adapter.setLikeStatus(texturePack, holder.likeContainer, holder.tvRating);
  }

  @Override
  public int getLayoutResId() {
    return R.layout.list_item_texturepack;
  }

  /**
   * Holds the row's views, looked up once when the holder is built so binds only set values.
   */
  public static class ViewHolder extends BaseContentViewHolder {
    private TextView tvName;
    private TextView tvCreator;
    private TextView tvDate;
    private TextView tvResolution;
    private TextView tvForVersion;
    private TextView tvDownloads;
    private TextView tvRating;
    private TextView tvViews;
    private ViewGroup likeContainer;
    private ImageView ivScreenshot;

    public ViewHolder(View itemView, ContentAdapter adapter, ContentAdapter.ClickListener clickListener) {
      super(itemView, adapter, clickListener);
      tvName = (TextView) itemView.findViewById(io.utk.R.id.list_item_content_name);
      tvCreator = (TextView) itemView.findViewById(io.utk.R.id.list_item_content_creator);
      tvDate = (TextView) itemView.findViewById(io.utk.R.id.list_item_content_date);
      tvResolution = (TextView) itemView.findViewById(io.utk.R.id.list_item_content_resolution);
      tvForVersion = (TextView) itemView.findViewById(io.utk.R.id.list_item_content_for_version);
      tvDownloads = (TextView) itemView.findViewById(io.utk.R.id.list_item_content_downloads);
      tvRating = (TextView) itemView.findViewById(io.utk.R.id.list_item_content_likes);
      tvViews = (TextView) itemView.findViewById(io.utk.R.id.list_item_content_views);
      likeContainer = (ViewGroup) itemView.findViewById(io.utk.R.id.list_item_content_like_container);
      ivScreenshot = (ImageView) itemView.findViewById(io.utk.R.id.list_item_content_iv_screenshot);
    }
  }
}
