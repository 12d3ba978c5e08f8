/*
 * Base view holder for chat message rows: create picks a concrete subclass from type and
 * direction, and bind shows a relative timestamp when at least ten minutes passed since the
 * previous item. Subclasses call super.bind first, then use getItemBackground, which picks a
 * bubble drawable by whether the previous item has the same sender. Row clicks and long clicks go
 * to the adapter's InternalClickListener with the current position, and both checks read the
 * preceding item from the adapter.
 */
package io.utk.ui.features.messaging.viewholder

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.github.marlonlom.utilities.timeago.TimeAgo

import io.utk.R
import io.utk.ui.features.messaging.MessagesAdapter
import io.utk.ui.features.messaging.MessagesAdapter.InternalClickListener
import io.utk.ui.features.messaging.model.Message
import io.utk.ui.features.messaging.model.MessageDirection
import io.utk.ui.features.messaging.model.MessageType
import io.utk.util.LogUtils

abstract class BaseMessageViewHolder(itemView: View, clickListener: InternalClickListener) : RecyclerView.ViewHolder(itemView) {

    /**
     * Each layout a subclass inflates needs a view with this id, as bind sets it without a null
     * check.
     */
    private val tvDate = itemView.findViewById<TextView>(R.id.list_item_message_tv_properties)

    init {
        itemView.setOnClickListener {
            // A holder being removed or not yet laid out reports NO_POSITION; such clicks are
            // dropped rather than sent with -1.
            if (adapterPosition != RecyclerView.NO_POSITION) {
                clickListener.onViewClick(it, adapterPosition)
            }
        }
        itemView.setOnLongClickListener {
            if (adapterPosition != RecyclerView.NO_POSITION) {
                clickListener.onViewLongClick(it, adapterPosition)
                // Returning true consumes the long press, so no ordinary click follows it.
                return@setOnLongClickListener true
            }
            return@setOnLongClickListener false
        }
    }

    open fun bind(adapter: MessagesAdapter, itemPosition: Int, message: Message) {
        if (shouldShowTimestamp(adapter, message, itemPosition)) {
            tvDate.text = TimeAgo.using(message.time).toUpperCase()
            tvDate.visibility = View.VISIBLE
        } else {
            tvDate.visibility = View.GONE
        }
    }

    /**
     * The same sender as the previous item selects the first drawable pair, and a different sender
     * or position 0 selects the second; incoming and outgoing subclasses differ, and any other
     * subclass is logged and gets 0.
     */
    internal fun getItemBackground(adapter: MessagesAdapter, message: Message, itemPosition: Int): Int {
        return when {
            itemPosition > 0 && adapter.getItem(itemPosition - 1).senderUid == message.senderUid -> {
                when (this) {
                    is IncomingTextMessageViewHolder,
                    is IncomingImageMessageViewHolder -> R.drawable.apnxt_banner_unmute
                    is OutgoingTextMessageViewHolder,
                    is OutgoingImageMessageViewHolder -> R.drawable.apnxt_green_round_rect_banner
                    else -> {
                        LogUtils.log(javaClass, "ViewHolder not supported by item background getter.")
                        // This return leaves getItemBackground itself, and
                        // setBackgroundResource(0) then clears the background.
                        return 0
                    }
                }
            }
            else -> {
                when (this) {
                    is IncomingTextMessageViewHolder,
                    is IncomingImageMessageViewHolder -> R.drawable.apnxt_banner_pause
                    is OutgoingTextMessageViewHolder,
                    is OutgoingImageMessageViewHolder -> R.drawable.apnxt_banner_play
                    else -> {
                        LogUtils.log(javaClass, "ViewHolder not supported by item background getter.")
                        return 0
                    }
                }
            }
        }
    }

    private fun shouldShowTimestamp(adapter: MessagesAdapter, message: Message, itemPosition: Int): Boolean {
        return if (itemPosition > 0) {
            // The threshold is 60000 * 10 = 600000: a previous time of 1000000 and this one at
            // 1600000 show the stamp, 1599999 hides it, and a time older than the previous item's
            // also hides it.
            message.time - adapter.getItem(itemPosition - 1).time >= 60000L * 10
        } else {
            true // No elements before the current, show timestamp.
        }
    }

    companion object {
        /**
         * Text, image and deleted types split by direction; all four group events share
         * InfoMessageViewHolder regardless of direction; other types or directions get
         * UnsupportedMessageViewHolder.
         */
        fun create(
            messageType: MessageType,
            messageDirection: MessageDirection,
            parent: ViewGroup,
            clickListener: InternalClickListener
        ): BaseMessageViewHolder {
            return when (messageType) {
                MessageType.TEXT -> {
                    when (messageDirection) {
                        MessageDirection.INCOMING -> IncomingTextMessageViewHolder.create(parent, clickListener)
                        MessageDirection.OUTGOING -> OutgoingTextMessageViewHolder.create(parent, clickListener)
                        else -> UnsupportedMessageViewHolder.create(parent, clickListener)
                    }
                }
                MessageType.IMAGE -> {
                    when (messageDirection) {
                        MessageDirection.INCOMING -> IncomingImageMessageViewHolder.create(parent, clickListener)
                        MessageDirection.OUTGOING -> OutgoingImageMessageViewHolder.create(parent, clickListener)
                        else -> UnsupportedMessageViewHolder.create(parent, clickListener)
                    }
                }
                MessageType.GROUP_LEAVE,
                MessageType.GROUP_JOIN,
                MessageType.GROUP_CREATE,
                MessageType.GROUP_NEW_ADMIN -> InfoMessageViewHolder.create(parent, clickListener)
                MessageType.DELETED -> {
                    when (messageDirection) {
                        MessageDirection.INCOMING -> IncomingDeletedMessageViewHolder.create(parent, clickListener)
                        MessageDirection.OUTGOING -> OutgoingDeletedMessageViewHolder.create(parent, clickListener)
                        else -> UnsupportedMessageViewHolder.create(parent, clickListener)
                    }
                }
                else -> UnsupportedMessageViewHolder.create(parent, clickListener)
            }
        }
    }

}
