/*
 * Shared base for text rows. bind renders getMessageText as HTML, and subclasses override that
 * method to add content such as a group sender header. It then sets the bubble background from the
 * adapter, the message and the holder's adapter position.
 */
package io.utk.ui.features.messaging.viewholder

import android.view.View
import android.widget.TextView

import io.utk.R
import io.utk.ui.features.messaging.MessagesAdapter
import io.utk.ui.features.messaging.model.Message
import io.utk.util.ViewUtils

abstract class TextMessageViewHolder(itemView: View,
                                     clickListener: MessagesAdapter.InternalClickListener) :
        BaseMessageViewHolder(itemView, clickListener) {

    private val tvMessage = itemView.findViewById<TextView>(R.id.list_item_message_tv_message)

    override fun bind(adapter: MessagesAdapter, position: Int, message: Message) {
        super.bind(adapter, position, message)

        ViewUtils.setTextViewHTML(tvMessage, getMessageText(message))
        // The background is set on every bind, so a recycled row never keeps the bubble style of
        // the message it showed before.
        tvMessage.setBackgroundResource(getItemBackground(adapter, message, adapterPosition))
    }

    /**
     * The default returns the raw text, which setTextViewHTML still treats as HTML.
     */
    open fun getMessageText(message: Message): String = message.text
}
