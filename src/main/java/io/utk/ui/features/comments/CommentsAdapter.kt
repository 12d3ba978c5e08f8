/*
 * Shows a fixed list of comments in a RecyclerView. Each row holds the author name, the relative
 * post time, the comment rendered as HTML and the avatar. Rows use the comment id as a stable id,
 * and a click on a row passes the bound Comment to clickListener.
 */
package io.utk.ui.features.comments

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.github.marlonlom.utilities.timeago.TimeAgo
import com.squareup.picasso.Picasso

import io.utk.creator.skin.R
import io.utk.util.ViewUtils

class CommentsAdapter(private val comments: List<Comment>) : RecyclerView.Adapter<CommentsAdapter.ViewHolder>() {

  /**
   * Replace this after construction to receive row clicks; the default ignores them.
   */
  var clickListener: (Comment) -> Unit = {}

  init {
    // Stable ids come from Comment.id, so two comments with the same id would confuse
    // RecyclerView's item tracking.
    setHasStableIds(true)
  }

  fun getItem(i: Int): Comment {
    return comments[i]
  }

  override fun getItemCount(): Int {
    return comments.size
  }

  override fun getItemId(i: Int): Long {
    return getItem(i).id
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
    return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_comment, parent, false))
  }

  override fun onBindViewHolder(holder: ViewHolder, position: Int) {
    val item = getItem(position)
    holder.tvAuthor.text = item.authorName
    holder.tvDate.text = TimeAgo.using(item.timePosted)
    ViewUtils.setTextViewHTML(holder.tvComment, item.comment)
    // The avatar loads at low priority, cropped to the measured image view, with a blank avatar
    // shown until it arrives.
    Picasso.get()
            .load(item.authorAvatar)
            .priority(Picasso.Priority.LOW)
            .centerCrop()
            .fit()
            .placeholder(R.drawable.ic_blank_avatar)
            .into(holder.ivAuthor)
  }

  inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    val ivAuthor: ImageView = view.findViewById(io.utk.R.id.list_item_comment_iv_author)
    val tvAuthor: TextView = view.findViewById(io.utk.R.id.list_item_comment_tv_author)
    val tvDate: TextView = view.findViewById(io.utk.R.id.list_item_comment_tv_date)
    val tvComment: TextView = view.findViewById(io.utk.R.id.list_item_comment_tv_comment)

    init {
      itemView.setOnClickListener {
        // Ignores clicks while the row has no adapter position, such as during removal.
        if (adapterPosition != RecyclerView.NO_POSITION) {
          clickListener.invoke(getItem(adapterPosition))
        }
      }
    }
  }
}
