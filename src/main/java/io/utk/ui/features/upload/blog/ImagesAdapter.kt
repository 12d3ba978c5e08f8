/*
 * Shows a list of image files in a RecyclerView, one ImageView per file, and sends taps back
 * through a replaceable callback. Each holder sets its click handler once when it is created, and
 * is rebound by loading its file through Glide.
 */
package io.utk.ui.features.upload.blog

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView

import io.utk.common.glide.GlideApp
import io.utk.creator.skin.R

import java.io.File

class ImagesAdapter(private val imageFiles: List<File>)
    : RecyclerView.Adapter<ImagesAdapter.ViewHolder>() {

    override fun getItemCount(): Int = imageFiles.size

    /**
     * Defaults to a no-op, so taps do nothing until a listener is set; assign it to receive the
     * tapped file.
     */
    var imageClickListener: (File) -> Unit = {}

    fun getItem(position: Int): File = imageFiles[position]

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_post_blog_image, parent, false) as ImageView)

    override fun onBindViewHolder(holder: ViewHolder, position: Int) = holder.bind(imageFiles[position])

    inner class ViewHolder(private val ivImage: ImageView) : RecyclerView.ViewHolder(ivImage) {
        init {
            ivImage.setOnClickListener {
                // adapterPosition is NO_POSITION while the item is being removed or is not yet
                // laid out, so the tap is dropped instead of looking up index -1.
                if (adapterPosition != RecyclerView.NO_POSITION)
                    imageClickListener.invoke(getItem(adapterPosition))
            }
        }

        fun bind(imageFile: File) {
            GlideApp.with(ivImage)
                    .load(imageFile)
                    .centerCrop()
                    .placeholder(R.drawable.utk_img_placeholder_small)
                    .thumbnail(0.01f)
                    .into(ivImage)
        }
    }
}
