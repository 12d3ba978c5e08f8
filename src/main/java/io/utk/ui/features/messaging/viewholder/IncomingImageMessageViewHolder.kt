/*
 * Image row for messages from others that adds a sender avatar: after the base image binding, bind
 * shows the avatar only on the first item of a run by one sender and loads it with Picasso from a
 * URL formatted with the sender's uid. Later items of the same run hide the avatar view.
 */
package io.utk.ui.features.messaging.viewholder

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.squareup.picasso.Picasso

import io.utk.Constants
import io.utk.common.setInvisible
import io.utk.common.setVisible
import io.utk.creator.skin.R
import io.utk.ui.features.messaging.MessagesAdapter
import io.utk.ui.features.messaging.MessagesAdapter.InternalClickListener
import io.utk.ui.features.messaging.model.Message
import io.utk.util.API

class IncomingImageMessageViewHolder(itemView: View, clickListener: InternalClickListener) : ImageMessageViewHolder(itemView, clickListener) {

    private val ivAvatar = itemView.findViewById<ImageView>(io.utk.R.id.list_item_message_iv_avatar)

    init {
        ivAvatar.setOnClickListener {
            // Taps count only while an avatar is shown and has a drawable, so hidden avatar slots
            // on later items of a run ignore clicks.
            if (ivAvatar.drawable != null && ivAvatar.visibility == View.VISIBLE) {
                clickListener.onViewClick(it, adapterPosition)
            }
        }
    }

    override fun bind(adapter: MessagesAdapter, itemPosition: Int, message: Message) {
        super.bind(adapter, itemPosition, message)
        if (shouldShowAvatar(adapter, message, itemPosition)) {
            ivAvatar.setVisible()
            // The placeholder shows until the download completes, and centerCrop with fit scales
            // the image to the view's size.
            Picasso.get()
                    .load(String.format(Constants.STRING_FORMAT_LOCALE, API.URL_USER_AVATAR, message.senderUid))
                    .centerCrop().fit()
                    .placeholder(R.drawable.ic_blank_avatar)
                    .into(ivAvatar)
        } else {
            ivAvatar.setInvisible()
        }
    }

    private fun shouldShowAvatar(adapter: MessagesAdapter, message: Message, itemPosition: Int): Boolean {
        return if (itemPosition > 0) {
            // We show the avatar only if this item is the first in the column.
            val previousSender = adapter.getItem(itemPosition - 1)
            // For example, senders 5, 5, 7 at positions 0 to 2 show avatars at positions 0 and 2
            // only.
            previousSender.senderUid != message.senderUid
        } else {
            true // No elements before the current, show avatar.
        }
    }

    companion object {
        fun create(parent: ViewGroup, clickListener: InternalClickListener): IncomingImageMessageViewHolder {
            return IncomingImageMessageViewHolder(
                    LayoutInflater.from(parent.context).inflate(R.layout.list_item_message_image_incoming, parent, false),
                    clickListener
            )
        }
    }

}
