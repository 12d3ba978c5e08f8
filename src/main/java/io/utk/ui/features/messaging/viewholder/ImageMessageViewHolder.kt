/*
 * Shared base for image message rows: bind first runs the base timestamp logic, then sets the
 * bubble background and hands LocalImageDownloaderView both a local file path from
 * MessageListUtilities and the URL parsed by ImageMessageData.fromJson. Tapping the image reports
 * the image view itself, not the row, to the click listener.
 */
package io.utk.ui.features.messaging.viewholder

import android.view.View

import io.utk.R
import io.utk.ui.features.messaging.MessageListUtilities
import io.utk.ui.features.messaging.MessagesAdapter
import io.utk.ui.features.messaging.MessagesAdapter.InternalClickListener
import io.utk.ui.features.messaging.model.ImageMessageData
import io.utk.ui.features.messaging.model.Message
import io.utk.widget.LocalImageDownloaderView

abstract class ImageMessageViewHolder(itemView: View, clickListener: InternalClickListener) : BaseMessageViewHolder(itemView, clickListener) {

    private val imageDownloaderView = itemView.findViewById<LocalImageDownloaderView>(R.id.list_item_message_iv_image)

    init {
        imageDownloaderView.setOnImageClickListener {
            clickListener.onViewClick(imageDownloaderView, adapterPosition)
        }
    }

    override fun bind(adapter: MessagesAdapter, itemPosition: Int, message: Message) {
        super.bind(adapter, itemPosition, message)
        imageDownloaderView.setBackgroundResource(getItemBackground(adapter, message, adapterPosition))
        imageDownloaderView.load(
            file = MessageListUtilities.getImageFilePath(message),
            url = ImageMessageData.fromJson(message).url
        )
    }

}
