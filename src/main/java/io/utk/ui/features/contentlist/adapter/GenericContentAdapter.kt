/*
 * Binds a generic content item into a list row. The row shows a numbered name, the creator, a
 * relative date, humanized counts, a screenshot and an interaction header. The ViewHolder looks up
 * each view once, and bindViewHolder fills them on every bind. Featured items get a per-type name
 * color. Screenshot loading goes through Glide at a width derived from the adapter. Header binding
 * is shared with other adapters through ContentAdapterUtils. Creator-name clicks, like status and
 * interaction clicks are routed back to the adapter and its ClickListener.
 */
package io.utk.ui.features.contentlist.adapter

import android.support.constraint.Group
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Priority
import com.github.marlonlom.utilities.timeago.TimeAgo
import io.utk.Constants
import io.utk.common.glide.GlideApp
import io.utk.content.model.Content
import io.utk.content.model.Map
import io.utk.content.model.Mod
import io.utk.creator.skin.R
import io.utk.util.ImageUtils
import io.utk.util.NumberUtils

/**
 * Adapter to be used with any content type.
 */
open class GenericContentAdapter : BaseContentAdapter<Content, GenericContentAdapter.ViewHolder>()
{
    override fun createViewHolder(itemView: View, adapter: ContentAdapter<*>, clickListener: ContentAdapter.ClickListener) = ViewHolder(itemView, adapter, clickListener)
    override fun getLayoutResId() = R.layout.list_item_content

    override fun bindViewHolder(adapter: ContentAdapter<Content>, holder: ViewHolder, content: Content, position: Int)
    {
        // The row number is one-based, so position 0 with name "Castle" shows "1. Castle".
        holder.tvName.text = String.format(Constants.STRING_FORMAT_LOCALE, "%d. %s", position + 1, content.name)
        holder.tvCreator.text = content.creatorName.toUpperCase()
        holder.tvDate.text = TimeAgo.using(content.timeCreated)
        holder.tvDownloads.text = NumberUtils.getHumanReadableCount(content.downloads.toLong())
        holder.tvRating.text = NumberUtils.getHumanReadableCount(content.rating.toLong())
        holder.tvViews.text = NumberUtils.getHumanReadableCount(content.views)

        // A featured value of 1 or more colors the name by content type; 0 or below falls to the
        // black branch.
        if (content.featured >= 1)
        {
            // Map and Mod are checked before the fallback. The hex literals are ARGB values larger
            // than Int.MAX_VALUE, so Kotlin types them as Long and toInt keeps the same bits.
            val color = when (content)
            {
                is Map -> 0xFF0F9D58.toInt()
                is Mod -> 0xFFFF5722.toInt()
                else -> 0xFF3B8686.toInt()
            }

            holder.tvName.setTextColor(color)
        }
        else
        {
            // The color is set in both branches so a holder previously bound to a featured item
            // does not keep that item's color.
            holder.tvName.setTextColor(0xFF000000.toInt())
        }

        bindScreenshot(adapter, holder, content)

        val interactionHeader = holder.interactionHeader
        val tvInteraction = holder.tvInteraction
        val interaction = content.interaction

        ContentAdapterUtils.bindInteraction(interactionHeader, tvInteraction, interaction)

        // Opens a list of content from that creator if the creator name is clicked

        adapter.setCreatorNameClickable(content, holder.tvCreator)

        // Show the content's like status

        adapter.setLikeStatus(content, holder.likesContainer, holder.tvRating)
    }

    private fun bindScreenshot(adapter: ContentAdapter<*>, holder: ViewHolder, content: Content)
    {
        val screenshots = content.screenshots

        // A null list and an empty list are handled the same way. Clearing the Glide target
        // cancels any pending load and releases the previous item's image.
        if (screenshots == null || screenshots.isEmpty())
        {
            GlideApp.with(holder.ivScreenshot).clear(holder.ivScreenshot)
            holder.ivScreenshot.setImageResource(0)
        }
        else
        {
            // The requested width is adapter.width divided by adapter.resizeImageBy, so 1080 and 2
            // request 540. The thumbnail shows a 1% size version first, and the placeholder covers
            // the time before either arrives.
            GlideApp.with(holder.ivScreenshot)
                    .load(ImageUtils.getCroppedScreenieUrl(content.mainScreenshot, adapter.width / adapter.resizeImageBy, 0))
                    .priority(Priority.NORMAL)
                    .thumbnail(0.01f)
                    .placeholder(R.drawable.utk_img_placeholder_small)
                    .centerCrop()
                    .dontAnimate()
                    .into(holder.ivScreenshot)
        }
    }

    inner class ViewHolder(itemView: View, adapter: ContentAdapter<*>, clickListener: ContentAdapter.ClickListener) : BaseContentViewHolder(itemView, adapter, clickListener)
    {
        val interactionHeader: Group = itemView.findViewById<Group>(io.utk.R.id.list_item_content_interaction_header)
        val tvInteraction: TextView = itemView.findViewById<TextView>(io.utk.R.id.list_item_content_interaction_header_text)
        val tvName: TextView = itemView.findViewById<TextView>(io.utk.R.id.list_item_content_name)
        val tvCreator: TextView = itemView.findViewById<TextView>(io.utk.R.id.list_item_content_creator)
        val tvDate: TextView = itemView.findViewById<TextView>(io.utk.R.id.list_item_content_date)
        val tvDownloads: TextView = itemView.findViewById<TextView>(io.utk.R.id.list_item_content_downloads)
        val tvRating: TextView = itemView.findViewById<TextView>(io.utk.R.id.list_item_content_likes)
        val tvViews: TextView = itemView.findViewById<TextView>(io.utk.R.id.list_item_content_views)
        val likesContainer: ViewGroup = itemView.findViewById<ViewGroup>(io.utk.R.id.list_item_content_likes_container)
        val ivScreenshot: ImageView = itemView.findViewById<ImageView>(io.utk.R.id.list_item_content_iv_screenshot)

        /**
         * adapterPosition is read when the click happens, so the listener follows whichever item
         * the holder currently shows. A null item or an item without an interaction is ignored.
         */
        init
        {
            // Forwards clicks on the interaction header to the click listener
            tvInteraction.setOnClickListener { adapter.getItem(adapterPosition)?.interaction?.let { clickListener.onInteractionClick(it) } }
        }
    }
}
