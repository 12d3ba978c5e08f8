/*
 * Shows the messages from a live RealmResults in a RecyclerView. While the adapter is attached to
 * a RecyclerView, a Realm change listener forwards updates to it. Each row's view type packs the
 * message type and direction through MessageInfo, and onCreateViewHolder unpacks it to pick a
 * holder. Clicks come back from holders as a view and a position, are mapped to the message at
 * that position, and are routed by view id to the optional MessageClickListener.
 */
package io.utk.ui.features.messaging

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import io.realm.RealmResults
import io.utk.R
import io.utk.ui.features.messaging.model.ImageMessageData
import io.utk.ui.features.messaging.model.Message
import io.utk.ui.features.messaging.model.MessageDirection
import io.utk.ui.features.messaging.model.MessageInfo
import io.utk.ui.features.messaging.model.MessageType
import io.utk.ui.features.messaging.viewholder.BaseMessageViewHolder
import io.utk.util.RecyclerViewUtils

class MessagesAdapter(private val myUid: Long, private val messages: RealmResults<Message>) : RecyclerView.Adapter<BaseMessageViewHolder>() {

	private var clickListener: MessageClickListener? = null

	init {
		// Stable ids come from the message id, so each message needs a unique id.
		setHasStableIds(true)
	}

	override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
		super.onAttachedToRecyclerView(recyclerView)

		// The listener is added only while the results are valid.
		if (messages.isValid)
			messages.addChangeListener(RecyclerViewUtils.RealmRecyclerViewAdapterListener(this))
	}

	override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
		super.onDetachedFromRecyclerView(recyclerView)

		if (messages.isValid)
			// This call removes every listener on these results, including any registered outside
			// this adapter.
			messages.removeAllChangeListeners()
	}

	fun setOnItemClickListener(clickListener: MessageClickListener) {
		this.clickListener = clickListener
	}

	override fun getItemCount() = messages.size

	/**
	 * The !! turns a null element into an exception instead of returning null.
	 */
	fun getItem(position: Int): Message = messages[position]!!

	override fun getItemId(position: Int) = getItem(position).id

	override fun getItemViewType(position: Int): Int {
		val messageType = getMessageType(position)
		val messageDirection = getMessageDirection(position)
		// The packed value must round-trip through MessageInfo.fromInt in onCreateViewHolder, or
		// holders of the wrong kind get created.
		return MessageInfo(messageType, messageDirection).toInt()
	}

	fun getMessageType(position: Int): MessageType {
		return getItem(position).type
	}

	fun getMessageDirection(position: Int): MessageDirection {
		// A message counts as outgoing only when its sender uid equals the uid passed to this
		// adapter.
		return when (getItem(position).senderUid == myUid) {
			true -> MessageDirection.OUTGOING
			else -> MessageDirection.INCOMING
		}
	}

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseMessageViewHolder {
		val (messageType, messageDirection) = MessageInfo.fromInt(viewType)
		// The position is resolved to a message at click time, so holders need only report which
		// view was clicked. Clicks are dropped while no MessageClickListener is set.
		return BaseMessageViewHolder.create(messageType, messageDirection, parent, object: InternalClickListener {
			override fun onViewClick(view: View, position: Int) {
				val message = getItem(position)
				when (view.id) {
					R.id.list_item_message_iv_avatar -> clickListener?.onAvatarClick(message)
					// Image data is parsed from the message on every image click, not cached.
					R.id.list_item_message_iv_image  -> clickListener?.onImageClick(message, ImageMessageData.fromJson(message))
					else                             -> clickListener?.onMessageClick(message)
				}
			}

			override fun onViewLongClick(view: View, position: Int) {
				val message = getItem(position)
				clickListener?.onMessageLongClick(message)
			}
		})
	}

	override fun onBindViewHolder(holder: BaseMessageViewHolder, position: Int) {
		val message = getItem(position)
		// The holder receives the adapter and position so it can report clicks back through the
		// internal listener.
		holder.bind(this, position, message)
	}

	interface InternalClickListener {

		fun onViewClick(view: View, position: Int)

		fun onViewLongClick(view: View, position: Int)

	}

	interface MessageClickListener {

		fun onAvatarClick(message: Message)

		fun onImageClick(message: Message, imageData: ImageMessageData)

		fun onMessageClick(message: Message)

		fun onMessageLongClick(message: Message)

	}

}
