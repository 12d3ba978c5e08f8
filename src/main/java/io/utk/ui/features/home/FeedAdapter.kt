/*
 * Binds a list of Content items into feed cards for a RecyclerView, showing the name, the creator
 * and a readable view count, and loading each item's main screenshot through Glide. The
 * constructor works out a target image width once, from the display metrics and the span count,
 * and every bind reuses it. Taps go through the ViewHolder back to the replaceable clickListener.
 */
package io.utk.ui.features.home

import android.annotation.SuppressLint
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import io.utk.common.glide.GlideApp
import io.utk.content.model.Content
import io.utk.creator.skin.R
import io.utk.ui.activity.UTKActivity
import io.utk.util.ImageUtils
import io.utk.util.NumberUtils
import io.utk.util.PreferenceUtils

internal class FeedAdapter(context: Context,
                           private val feedItems: List<Content>) : RecyclerView.Adapter<FeedAdapter.ViewHolder>() {

    /**
     * Receives the tapped item; it does nothing by default, so callers can assign it after
     * construction.
     */
    var clickListener: (Content) -> Unit = { }

    init {
        // Stable ids rely on getItemId returning Content.id, so the ids in feedItems are expected
        // to be distinct.
        setHasStableIds(true)
    }

    // the higher the quality number, the lower the quality
    private var resizeImageBy = 0

    // width we want
    private var optimalImageWidth = 0

    // height we want
    private var optimalImageHeight = 0

    init {
        // A UTKActivity supplies its own quality value; any other context falls back to the saved
        // preference, which defaults to 1 (full column width).
        resizeImageBy = if (context is UTKActivity) {
            context.imageQuality
        } else {
            PreferenceUtils.getSavedInt(context, "image_quality", 1)
        }
        (context.getSystemService(Context.WINDOW_SERVICE) as? WindowManager)?.let {
            val dm = DisplayMetrics()
            it.defaultDisplay.getMetrics(dm)
            val spanCount = context.resources.getInteger(R.integer.feed_span_count)
            // Each column gets an equal share of the screen. For a 1080 px screen and a span count
            // of 2, width is 540 and height is 540 / 16 * 9 / 2 = 33 * 9 / 2 = 148 with integer
            // division.
            optimalImageWidth = dm.widthPixels / spanCount
            optimalImageHeight = optimalImageWidth / 16 * 9 / spanCount
        }

        // Covers a missing WindowManager, or integer division that rounded a size down to zero.
        if (optimalImageWidth == 0 || optimalImageHeight == 0) { // fallback
            optimalImageWidth = 450
            optimalImageHeight = 800
        }
    }

    fun getItem(position: Int) = feedItems[position]

    /**
     * Matches by id rather than by equality, and returns the first matching index, or -1 when the
     * item is not in the list.
     */
    fun getItemPosition(item: Content): Int {
        feedItems.forEachIndexed { index, content ->
            if (content.id == item.id) {
                return index
            }
        }
        return -1
    }

    override fun getItemId(position: Int) = getItem(position).id

    override fun getItemCount() = feedItems.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_feed, parent, false)
        return ViewHolder(view)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val content = getItem(position)

        holder.tvTitle.text = content.name
        holder.tvDescription.text = holder.tvDescription.context.getString(R.string.home_feed_content_details,
                content.creatorName, NumberUtils.getHumanReadableCount(content.views))

        // A null or empty screenshot takes the else branch; otherwise the URL asks for the column
        // width divided by the quality factor, e.g. 540 / 2 = 270 px.
        if (!TextUtils.isEmpty(content.mainScreenshot)) {
            // load image
            GlideApp.with(holder.ivBackground)
                    .load(ImageUtils.getCroppedScreenieUrl(content.mainScreenshot, optimalImageWidth / resizeImageBy,
                            0))
                    .dontAnimate()
                    .centerCrop()
                    .placeholder(R.drawable.apnxt_banner_empty_star)
                    .into(holder.ivBackground)
        } else {
            // Cancels any load still pending for this recycled view, so a previous item's image
            // can't land over the placeholder.
            GlideApp.with(holder.ivBackground).clear(holder.ivBackground)
            holder.ivBackground.setImageResource(R.drawable.apnxt_banner_empty_star)
        }
    }

    internal inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivBackground: ImageView = itemView.findViewById(io.utk.R.id.list_item_content_slim_iv_background)
        val tvTitle: TextView = itemView.findViewById(io.utk.R.id.list_item_content_slim_tv_title)
        val tvDescription: TextView = itemView.findViewById(io.utk.R.id.list_item_content_slim_tv_description)

        init {
            itemView.setOnClickListener {
                // Taps are dropped while the position is NO_POSITION, such as during removal or
                // before layout.
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    clickListener.invoke(getItem(adapterPosition))
                }
            }
        }
    }

}
