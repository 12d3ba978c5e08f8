package io.utk.ui.features.contentlist.adapter

import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * View holder for [BaseContentAdapter] that is responsible for binding [View] clicks to adapter
 */
open class BaseContentViewHolder(itemView: View, val adapter: ContentAdapter<*>, val clickListener: ContentAdapter.ClickListener) : RecyclerView.ViewHolder(itemView) {

  init {
    itemView.setOnClickListener {
      // Clicks on a holder no longer bound to a position are ignored.
      if (adapterPosition != RecyclerView.NO_POSITION) {
        clickListener.onItemClick(adapter.getItem(adapterPosition))
      }
    }
    itemView.setOnLongClickListener {
      if (adapterPosition != RecyclerView.NO_POSITION) {
        clickListener.onItemLongClick(adapter.getItem(adapterPosition))
      }
      // Returning true consumes the long click.
      return@setOnLongClickListener true
    }
  }
}
