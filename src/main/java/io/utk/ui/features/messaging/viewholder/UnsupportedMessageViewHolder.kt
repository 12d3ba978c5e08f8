/*
 * Stands in for message types this screen cannot render. It reuses the info-row layout and binding
 * from InfoMessageViewHolder and replaces the preview text with one fixed string.
 */
package io.utk.ui.features.messaging.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import io.utk.creator.skin.R
import io.utk.ui.features.messaging.MessagesAdapter
import io.utk.ui.features.messaging.model.Message

class UnsupportedMessageViewHolder(itemView: View,
                                   clickListener: MessagesAdapter.InternalClickListener) :
        InfoMessageViewHolder(itemView, clickListener) {

    override fun getText(message: Message): String {
        // The message content is ignored entirely, so every unsupported message shows the same
        // resource text, passed through the same HTML setter as other info rows.
        return itemView.context.getString(R.string.conversations_chat_error_update_app)
    }

    companion object {
        fun create(parent: ViewGroup,
                   clickListener: MessagesAdapter.InternalClickListener): UnsupportedMessageViewHolder {
            // Inflates the same info-row layout as InfoMessageViewHolder.create, so unsupported
            // messages look like info rows.
            val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.list_item_message_other, parent, false)

            return UnsupportedMessageViewHolder(view, clickListener)
        }
    }
}
