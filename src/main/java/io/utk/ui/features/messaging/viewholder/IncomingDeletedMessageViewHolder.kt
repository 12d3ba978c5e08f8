/*
 * Row for a deleted message with INCOMING direction, built by BaseMessageViewHolder.create; create
 * inflates the incoming message layout without attaching it to the parent, since RecyclerView
 * attaches rows itself.
 */
package io.utk.ui.features.messaging.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import io.utk.creator.skin.R
import io.utk.ui.features.messaging.MessagesAdapter.InternalClickListener

class IncomingDeletedMessageViewHolder(itemView: View, internalClickListener: InternalClickListener) : DeletedMessageViewHolder(itemView, internalClickListener) {

    companion object {
        fun create(parent: ViewGroup, clickListener: InternalClickListener): IncomingDeletedMessageViewHolder {
            return IncomingDeletedMessageViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.list_item_message_incoming, parent, false),
                clickListener
            )
        }
    }

}
