/*
 * Reuses the text bubble's layout and binding for a deleted message, changing only where its text
 * comes from.
 */
package io.utk.ui.features.messaging.viewholder

import android.view.View

import io.utk.creator.skin.R
import io.utk.ui.features.messaging.MessagesAdapter
import io.utk.ui.features.messaging.model.Message

/**
 * A text bubble that shows a notice in place of the deleted message's text.
 */
abstract class DeletedMessageViewHolder(itemView: View,
                                        clickListener: MessagesAdapter.InternalClickListener) :
        TextMessageViewHolder(itemView, clickListener) {

    /**
     * The message is ignored entirely, so every deleted message shows the same string resource.
     */
    override fun getMessageText(message: Message): String =
            itemView.context.getString(R.string.conversations_chat_message_deleted)
}
