/*
 * Binds up to six recommended items to rows whose layout, narrow or wide, is fixed by the
 * orientation passed to the constructor. Each bind sets the name, a line combining creator and
 * view count, and a cropped screenshot loaded through Picasso. The screenshot width is read once
 * from a dimension resource and then cached in imageWidth. Each row reports its item to
 * clickListener, which callers replace after construction.
 */
package io.utk.ui.features.contentview.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.squareup.picasso.Picasso

import io.utk.creator.skin.R
import io.utk.util.ImageUtils
import io.utk.util.NumberUtils

class RecommendedContentAdapter(

        private val content: List<RecommendedContent>,
        // 0 = narrow items, 1 = wide items
        private val orientation: Int

) : RecyclerView.Adapter<RecommendedContentAdapter.ViewHolder>() {

    companion object

    private var imageWidth = 0

    /**
     * Defaults to a no-op, so clicks do nothing until a listener is assigned.
     */
    var clickListener: (RecommendedContent) -> Unit = {}

    init {
        setHasStableIds(true)
    }

    /**
     * Ids are the positions, which stable ids accept only while the list order stays fixed.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getItemCount(): Int {
        // Caps the list at six rows: 10 items show 6, 4 items show all 4.
        return if (content.size < 6) content.size else 6
    }

    fun getItem(position: Int): RecommendedContent = content[position]

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // Any orientation other than 0 or 1 throws when the first holder is created.
        val layoutId = when(orientation) {
            0 -> R.layout.list_item_content_recommendation_narrow
            1 -> R.layout.list_item_content_recommendation_wide
            else -> throw RuntimeException("Invalid orientation $orientation")
        }

        val view = LayoutInflater.from(parent.context).inflate(layoutId, parent, false)

        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val recommendedContent = getItem(position)

        holder.tvName.text = recommendedContent.name

        holder.tvOther.text = holder.tvOther.context.getString(
                R.string.content_view_recommendation_creator_views,
                recommendedContent.creatorName,
                NumberUtils.getHumanReadableCount(recommendedContent.views))

        Picasso.get()
                .load(ImageUtils.getCroppedScreenieUrl(recommendedContent.screenshot, getImageWidth(holder.ivScreenshot), 0))
                .centerCrop()
                .fit()
                .placeholder(R.drawable.utk_img_placeholder_small)
                .into(holder.ivScreenshot)
    }

    private fun getImageWidth(view: ImageView): Int {
        // Only a positive value counts as cached, so a dimension resolving to 0 would be read
        // again on every bind.
        if (imageWidth > 0) {
            return imageWidth
        }

        imageWidth = view.context.resources.getDimensionPixelSize(R.dimen.list_item_recommendation_screenshot_width)

        return imageWidth
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val ivScreenshot = view.findViewById<ImageView>(io.utk.R.id.list_item_content_iv_screenshot)
        val tvName = view.findViewById<TextView>(io.utk.R.id.list_item_content_name)
        val tvOther = view.findViewById<TextView>(io.utk.R.id.list_item_content_other)

        init {
            view.setOnClickListener {
                // A holder that is being removed has NO_POSITION (-1), and content[-1] would
                // throw, so such clicks are ignored.
                if (adapterPosition != RecyclerView.NO_POSITION) {
                    clickListener.invoke(getItem(adapterPosition))
                }
            }
        }
    }
}
