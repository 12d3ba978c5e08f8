/*
 * Text row for messages the user sent. It keeps the base getMessageText, so its text has no sender
 * header. Only its layout differs from the incoming version.
 */
package io.utk.ui.features.messaging.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import io.utk.creator.skin.R
import io.utk.ui.features.messaging.MessagesAdapter

class OutgoingTextMessageViewHolder(itemView: View,
                                    clickListener: MessagesAdapter.InternalClickListener) :
        TextMessageViewHolder(itemView, clickListener) {

    companion object {

        fun create(parent: ViewGroup,
                   clickListener: MessagesAdapter.InternalClickListener): OutgoingTextMessageViewHolder {
            // This outgoing layout also backs OutgoingDeletedMessageViewHolder.
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_message_outgoing, parent, false)

            return OutgoingTextMessageViewHolder(view, clickListener)
        }
    }
}
