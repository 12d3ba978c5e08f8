/*
 * Deleted-message row for messages the user sent. All binding comes from DeletedMessageViewHolder,
 * and this class only supplies the outgoing layout through create.
 */
package io.utk.ui.features.messaging.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import io.utk.creator.skin.R
import io.utk.ui.features.messaging.MessagesAdapter

class OutgoingDeletedMessageViewHolder(itemView: View,
                                       clickListener: MessagesAdapter.InternalClickListener) :
        DeletedMessageViewHolder(itemView, clickListener) {

    companion object {

        fun create(parent: ViewGroup,
                   clickListener: MessagesAdapter.InternalClickListener): OutgoingDeletedMessageViewHolder {
            // This is the same layout that OutgoingTextMessageViewHolder inflates, so deleted and
            // normal sent messages share their row structure.
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_message_outgoing, parent, false)

            return OutgoingDeletedMessageViewHolder(view, clickListener)
        }
    }
}
