/*
 * Binds Server items into the server list row: a numbered name, the uppercased address, players
 * online over the maximum, online status, the creation time, like and view counts, a banner and a
 * country flag. Animated GIF banners are loaded with Ion, while other banners and the flag go
 * through Picasso. Unlike the seed and skin rows, only the like container is handed back to
 * ContentAdapter; the row has no creator label to make clickable.
 */
package io.utk.ui.features.contentlist.adapter;

import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.marlonlom.utilities.timeago.TimeAgo;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.AnimateGifMode;
import com.squareup.picasso.Picasso;

import io.utk.Constants;
import io.utk.content.model.Server;
import io.utk.creator.skin.R;
import io.utk.util.ImageUtils;
import io.utk.util.NumberUtils;

public class ServerAdapter extends BaseContentAdapter<Server, ServerAdapter.ViewHolder> {

    /**
     * Looks up the row's views once, when the holder is created, so each bind reuses them.
     */
    public static class ViewHolder extends BaseContentViewHolder {

        private TextView tvName;
        private TextView tvIp;
        private TextView tvPlayers;
        private TextView tvDate;
        private TextView tvRating;
        private TextView tvViews;
        private TextView tvOnline;
        private ViewGroup likeContainer;
        private ImageView ivBanner;
        private ImageView ivFlag;

        public ViewHolder(final View itemView, final ContentAdapter containingAdapter, final ContentAdapter.ClickListener clickListener) {
            super(itemView, containingAdapter, clickListener);
            this.tvName = itemView.findViewById(io.utk.R.id.list_item_content_name);
            this.tvOnline = itemView.findViewById(io.utk.R.id.list_item_server_tv_server_status);
            this.tvIp = itemView.findViewById(io.utk.R.id.list_item_server_tv_server_ip_port);
            this.tvPlayers = itemView.findViewById(io.utk.R.id.list_item_server_tv_server_players);
            this.tvDate = itemView.findViewById(io.utk.R.id.list_item_content_date);
            this.tvRating = itemView.findViewById(io.utk.R.id.list_item_content_likes);
            this.tvViews = itemView.findViewById(io.utk.R.id.list_item_content_views);
            this.likeContainer = itemView.findViewById(io.utk.R.id.list_item_content_like_container);
            this.ivBanner = itemView.findViewById(io.utk.R.id.list_item_server_iv_server_banner);
            this.ivFlag = itemView.findViewById(io.utk.R.id.list_item_server_iv_server_flag);
        }
    }

    @Override
    public ViewHolder createViewHolder(View view, ContentAdapter containingAdapter, ContentAdapter.ClickListener clickListener) {
        return new ViewHolder(view, containingAdapter, clickListener);
    }

    @Override
    public void bindViewHolder(ContentAdapter containingAdapter, ViewHolder holder, Server content, int position) {
        // The value from getNameHtml is placed after the one-based position as a plain String. For
        // example, position 2 gives "3. " before the name.
        holder.tvName.setText(String.format(Constants.STRING_FORMAT_LOCALE,
                "%d. %s", position + 1, content.getNameHtml()));
        holder.tvIp.setText(content.getIp().toUpperCase());
        // Shows online over maximum players, each shortened by getHumanReadableCount. This line
        // and the status check below read getServerStatus, so every bound server needs one.
        holder.tvPlayers.setText(String.format(Constants.STRING_FORMAT_LOCALE, "%s/%s",
                NumberUtils.getHumanReadableCount(content.getServerStatus().getPlayersOnline()),
                NumberUtils.getHumanReadableCount(content.getServerStatus().getPlayersMax())));
        holder.tvDate.setText(TimeAgo.using(content.getTimeCreated()));
        holder.tvRating.setText(NumberUtils.getHumanReadableCount(content.getRating()));
        holder.tvViews.setText((NumberUtils.getHumanReadableCount(content.getViews())));
        // The status text and its green or red color are both set in each branch, so a recycled
        // row never keeps the other state's color.
        if (content.getServerStatus().isOnline()) {
            holder.tvOnline.setText(R.string.generic_online);
            holder.tvOnline.setTextColor(ContextCompat.getColor(containingAdapter.utkActivity, R.color.server_online_green));
        } else {
            holder.tvOnline.setText(R.string.generic_offline);
            holder.tvOnline.setTextColor(ContextCompat.getColor(containingAdapter.utkActivity, R.color.server_offline_red));
        }
        // Cancelled before either branch, so a Picasso load still pending for the previous item
        // can't replace the GIF that Ion loads or the cleared banner.
        Picasso.get().cancelRequest(holder.ivBanner);
        if (!TextUtils.isEmpty(content.getBanner())) {
            // GIF banners go through Ion, which animates them and centers them to fit, with an
            // error drawable on failure. Other banners are requested from the crop URL at width /
            // resizeImageBy and center-cropped by Picasso.
            if (ImageUtils.isGif(content.getBanner())) {
                Ion.with(holder.ivBanner)
                        .placeholder(com.appnext.banners.R.drawable.apnxt_banner_empty_star)
                        .error(R.drawable.ic_error_red_48dp)
                        .animateGif(AnimateGifMode.ANIMATE).fitCenter()
                        .load(content.getBanner());
            } else {
                Picasso.get().load(
                        ImageUtils.getCroppedScreenieUrl(content.getBanner(),
                                containingAdapter.width / containingAdapter.resizeImageBy, 0)
                ).placeholder(com.appnext.banners.R.drawable.apnxt_banner_empty_star).fit().centerCrop()
                        .into(holder.ivBanner);
            }
        } else {
            // A null or empty banner clears the view.
            holder.ivBanner.setImageResource(0);
        }
        // The flag view gets the same cancel before it is loaded or cleared.
        Picasso.get().cancelRequest(holder.ivFlag);
        if (content.getCountry() != null) {
            // The flag is fetched from an image URL built from the country value and is fitted
            // inside the view. Only a null country clears the view; an empty string still makes a
            // request.
            Picasso.get().load(String.format(Constants.STRING_FORMAT_LOCALE,
                    "http://www.iplocation.net/images/flags/%1$s.gif", content.getCountry()))
                    .placeholder(R.drawable.ic_launcher_actionbar).fit().centerInside()
                    .into(holder.ivFlag);
        } else {
            holder.ivFlag.setImageResource(0);
        }
        // Featured servers get the servers color. Others are reset to black, since a recycled row
        // may still carry the featured color.
        if (content.getFeatured() >= 1) {
            holder.tvName.setTextColor(containingAdapter.utkActivity.getResources().getColor(R.color.background_actionbar_servers));
        } else {
            holder.tvName.setTextColor(Color.BLACK);
        }
        // Like state and the like handler come from ContentAdapter, as in the other rows.
        containingAdapter.setLikeStatus(content, holder.likeContainer, holder.tvRating);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.list_item_server;
    }
}
