/*
 * Image row for messages the user sent. Binding is inherited unchanged from
 * ImageMessageViewHolder, and this class only chooses the outgoing image layout in create.
 */
package io.utk.ui.features.messaging.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import io.utk.creator.skin.R
import io.utk.ui.features.messaging.MessagesAdapter

class OutgoingImageMessageViewHolder(itemView: View,
                                     clickListener: MessagesAdapter.InternalClickListener) :
        ImageMessageViewHolder(itemView, clickListener) {

    companion object {

        fun create(parent: ViewGroup,
                   clickListener: MessagesAdapter.InternalClickListener): OutgoingImageMessageViewHolder {
            // It uses a layout made for images instead of the plain outgoing text layout. It is
            // inflated without attaching, and the RecyclerView adds it.
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_message_image_outgoing, parent, false)

            return OutgoingImageMessageViewHolder(view, clickListener)
        }
    }
}
