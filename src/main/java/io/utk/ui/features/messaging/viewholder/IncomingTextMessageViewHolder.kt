/*
 * Renders an incoming text message row, showing the sender's avatar only on the first of
 * consecutive messages from one sender. In group conversations it also puts a bold, colored sender
 * name that links to the sender above the text. bind first lets TextMessageViewHolder set the text
 * and background, and that call comes back into getMessageText here. It then decides avatar
 * visibility by comparing the message with the previous adapter item. Avatar taps go to the shared
 * click listener with the holder's current adapter position.
 */
package io.utk.ui.features.messaging.viewholder

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.squareup.picasso.Picasso

import io.utk.Constants
import io.utk.R
import io.utk.common.setInvisible
import io.utk.common.setVisible
import io.utk.ui.features.messaging.MessagesAdapter
import io.utk.ui.features.messaging.model.Conversation
import io.utk.ui.features.messaging.model.Message
import io.utk.util.API

class IncomingTextMessageViewHolder(itemView: View,
                                    clickListener: MessagesAdapter.InternalClickListener) :
        TextMessageViewHolder(itemView, clickListener) {

    private val ivAvatar = itemView.findViewById<ImageView>(R.id.list_item_message_iv_avatar)

    override fun getMessageText(message: Message): String {
        return if (message.conversationType == Conversation.Type.GROUP) {
            // The name is HTML-escaped, so characters such as < or & in a name appear as text
            // instead of being parsed as markup in both the link and the label.
            val senderName = TextUtils.htmlEncode(message.senderName)
            // trimIndent removes the literal's indentation, and the trailing <br> puts the message
            // body on its own line below the name.
            val groupText = """
                <a href="${String.format("https://chat.example/@%1\$s", senderName)}"><font color="-12876154"><b>${senderName}</b></font></a><br>
            """.trimIndent()

            groupText + message.text
        } else {
            // Direct conversations need no sender label, so the plain text from the base class is
            // used.
            super.getMessageText(message)
        }
    }

    override fun bind(adapter: MessagesAdapter, position: Int, message: Message) {
        super.bind(adapter, position, message)

        if (shouldShowAvatar(adapter, message, position)) {
            ivAvatar.setVisible()

            // The URL is built by putting senderUid into API.URL_USER_AVATAR, and fit with
            // centerCrop scales the image to fill the view's bounds. The placeholder is shown
            // until the image loads.
            Picasso.get()
                    .load(String.format(Constants.STRING_FORMAT_LOCALE, API.URL_USER_AVATAR, message.senderUid))
                    .centerCrop()
                    .fit()
                    .placeholder(io.utk.creator.skin.R.drawable.ic_blank_avatar)
                    .into(ivAvatar)
        } else {
            // Holders are recycled, so this branch is needed to stop an avatar from an earlier
            // bind staying on a continuation row.
            ivAvatar.setInvisible()
        }
    }

    /**
     * Only the item directly before is checked, and position 0 always shows its avatar. For
     * example, senders A, A, B at positions 0 to 2 show avatars at 0 and 2 but not at 1.
     */
    private fun shouldShowAvatar(adapter: MessagesAdapter, detailModel: Message, position: Int): Boolean {
        var should = true

        if (position > 0) {
            val prev = adapter.getItem(position - 1)

            if (prev.senderUid == detailModel.senderUid) {
                should = false
            }
        }

        return should
    }

    init {
        ivAvatar.setOnClickListener {
            // Taps count only while the view has a drawable and is visible, so the empty slot on
            // continuation rows does nothing.
            if (ivAvatar.drawable != null && ivAvatar.visibility == View.VISIBLE) {
                clickListener.onViewClick(it, adapterPosition)
            }
        }
    }

    companion object {
        /**
         * attachToRoot is false because the RecyclerView adds the row itself.
         */
        fun create(parent: ViewGroup,
                   clickListener: MessagesAdapter.InternalClickListener): IncomingTextMessageViewHolder {
            val view = LayoutInflater.from(parent.context)
                    .inflate(io.utk.creator.skin.R.layout.list_item_message_incoming, parent, false)

            return IncomingTextMessageViewHolder(view, clickListener)
        }
    }
}
