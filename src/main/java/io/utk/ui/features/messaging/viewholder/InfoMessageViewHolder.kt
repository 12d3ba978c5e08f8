/*
 * Shows an informational row as HTML text taken from getText. By default this is the message's
 * preview text. Subclasses override getText to change the wording and keep this layout and
 * binding.
 */
package io.utk.ui.features.messaging.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import io.utk.R
import io.utk.ui.features.messaging.MessageListUtilities
import io.utk.ui.features.messaging.MessagesAdapter
import io.utk.ui.features.messaging.model.Message
import io.utk.util.ViewUtils

open class InfoMessageViewHolder(itemView: View,
                                 clickListener: MessagesAdapter.InternalClickListener) :
        BaseMessageViewHolder(itemView, clickListener) {

    private val tvInfo: TextView = itemView.findViewById(R.id.list_item_message_tv_other)

    override fun bind(adapter: MessagesAdapter, position: Int, message: Message) {
        super.bind(adapter, position, message)

        ViewUtils.setTextViewHTML(tvInfo, getText(message))
    }

    open fun getText(message: Message): String {
        val context = itemView.context
        // getPreviewText is an extension declared inside MessageListUtilities, so with brings it
        // into scope. It gets the row's context to resolve its text.
        return with(MessageListUtilities) { message.getPreviewText(context) }
    }

    companion object {
        /**
         * Inflates the shared info-row layout without attaching it, leaving that to the
         * RecyclerView.
         */
        fun create(parent: ViewGroup,
                   clickListener: MessagesAdapter.InternalClickListener): InfoMessageViewHolder {
            val view = LayoutInflater.from(parent.context)
                    .inflate(io.utk.creator.skin.R.layout.list_item_message_other, parent, false)

            return InfoMessageViewHolder(view, clickListener)
        }
    }
}
