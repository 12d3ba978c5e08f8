/*
 * Binds blog entries into content list rows. Each row gets a title, a subtitle with the author,
 * view count and age, a like count, the author avatar, and either a screenshot or a description,
 * along with interaction and like state. createViewHolder, bindViewHolder and getLayoutResId
 * implement the BaseContentAdapter hooks. BaseContentViewHolder handles row clicks, and this
 * ViewHolder adds the interaction click.
 */
package io.utk.ui.features.contentlist.adapter

import android.support.constraint.Group
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Priority
import com.github.marlonlom.utilities.timeago.TimeAgo

import io.utk.Constants
import io.utk.common.glide.GlideApp
import io.utk.content.model.Blog
import io.utk.content.model.Content
import io.utk.creator.skin.R
import io.utk.util.API
import io.utk.util.ImageUtils
import io.utk.util.NumberUtils

class BlogAdapter : BaseContentAdapter<Blog, BlogAdapter.ViewHolder>() {

  override fun createViewHolder(itemView: View, adapter: ContentAdapter<*>, clickListener: ContentAdapter.ClickListener): ViewHolder {
    return ViewHolder(itemView, adapter, clickListener)
  }

  override fun bindViewHolder(adapter: ContentAdapter<Content>, holder: ViewHolder, data: Blog, position: Int) {
    holder.tvTitle.text = data.name
    // Fills the home feed detail string with the creator name, the readable view count and the
    // time since creation.
    holder.tvSubtitle.text = holder.tvSubtitle.context.getString(R.string.home_feed_content_details_long, data.creatorName, NumberUtils.getHumanReadableCount(data.views), TimeAgo.using(data.timeCreated))
    holder.tvRating.text = NumberUtils.getHumanReadableCount(data.rating.toLong())

    // The avatar URL is the user avatar format filled with creatorUid. The requested width is
    // adapter.width / resizeImageBy; for example, 1080 / 2 = 540. LOW priority ranks this load
    // below the HIGH-priority screenshot.
    GlideApp.with(holder.ivIcon).load(ImageUtils.getCroppedScreenieUrl(String.format(Constants.STRING_FORMAT_LOCALE, API.URL_USER_AVATAR, data.creatorUid), adapter.width / adapter.resizeImageBy, 0))
            .priority(Priority.LOW)
            .placeholder(R.drawable.ic_blank_avatar)
            .centerCrop()
            .into(holder.ivIcon)

    bindScreenshot(adapter, holder, data)

    ContentAdapterUtils.bindInteraction(holder.interactionHeader, holder.tvInteraction, data.interaction)
    adapter.setLikeStatus(data, holder.likeContainer, holder.tvRating)
  }

  private fun bindScreenshot(adapter: ContentAdapter<*>, holder: ViewHolder, data: Blog) {
    // Both branches reset the description and the image, because holders are recycled and would
    // otherwise keep the previous blog's content.
    if (data.screenshots != null && data.screenshots.size > 0) {
      holder.tvDescription.text = ""
      // Asks for a thumbnail at 1% size to show while the full screenshot loads at the same width
      // as the avatar request.
      GlideApp.with(holder.ivScreenshot)
              .load(ImageUtils.getCroppedScreenieUrl(data.mainScreenshot, adapter.width / adapter.resizeImageBy, 0))
              .priority(Priority.HIGH)
              .thumbnail(0.01f)
              .placeholder(R.drawable.utk_img_placeholder_small)
              .fitCenter()
              .into(holder.ivScreenshot)
    } else {
      // Cancels any pending load from an earlier bind so that a late screenshot cannot land on
      // this row, then empties the image.
      GlideApp.with(holder.ivScreenshot).clear(holder.ivScreenshot)
      holder.ivScreenshot.setImageResource(0)
      // Without screenshots, the description appears only when status is nonzero.
      if (data.status != 0) {
        holder.tvDescription.text = data.description
      } else {
        holder.tvDescription.text = ""
      }
    }
  }

  /**
   * Every id that ViewHolder looks up must exist in this layout, because the non-null fields fail
   * when a view is missing.
   */
  override fun getLayoutResId(): Int {
    return R.layout.list_item_blog
  }

  inner class ViewHolder(itemView: View, adapter: ContentAdapter<*>, clickListener: ContentAdapter.ClickListener) : BaseContentViewHolder(itemView, adapter, clickListener) {
    val interactionHeader: Group = itemView.findViewById(io.utk.R.id.list_item_blog_interaction_header)
    val tvInteraction: TextView = itemView.findViewById(io.utk.R.id.list_item_blog_interaction_header_text)
    val ivIcon: ImageView = itemView.findViewById(io.utk.R.id.list_item_blog_user_icon)
    val tvTitle: TextView = itemView.findViewById(io.utk.R.id.list_item_blog_title)
    val tvSubtitle: TextView = itemView.findViewById(io.utk.R.id.list_item_blog_subtitle)
    val tvDescription: TextView = itemView.findViewById(io.utk.R.id.list_item_blog_tv_description)
    val tvRating: TextView = itemView.findViewById(io.utk.R.id.list_item_content_likes)
    val ivScreenshot: ImageView = itemView.findViewById(io.utk.R.id.list_item_content_iv_screenshot)
    val likeContainer: ViewGroup = itemView.findViewById(io.utk.R.id.list_item_content_like_container)

    init {
      tvInteraction.setOnClickListener {
        // Only a Blog with a non-null interaction triggers onInteractionClick; other items and
        // removed rows are ignored.
        if (adapterPosition != RecyclerView.NO_POSITION) {
          (adapter.getItem(adapterPosition) as? Blog)?.interaction?.apply {
            clickListener.onInteractionClick(this)
          }
        }
      }
    }
  }
}
