/*
 * Derives file locations and preview text for messages. The download path and the gallery path are
 * the source and target that MessageContextMenu copies between. isImageDownloaded gates the save
 * action. getPreviewText builds the one-line summary, with a sender-name prefix only for group
 * conversations.
 */
package io.utk.ui.features.messaging

import android.content.Context
import hugo.weaving.DebugLog
import io.utk.content.ContentUtil
import io.utk.creator.skin.R
import io.utk.ui.features.messaging.model.Conversation
import io.utk.ui.features.messaging.model.ImageMessageData
import io.utk.ui.features.messaging.model.Message
import io.utk.ui.features.messaging.model.MessageType
import java.io.File
import java.util.Calendar

object MessageListUtilities {

	@JvmStatic
	fun getImageFilePath(message: Message): File {
		// Downloads are keyed by sender uid and message id, so each message maps to one fixed
		// file.
		return File(ContentUtil.UTK_DIRECTORY, "images/${message.senderUid}/${message.id}")
	}

	@JvmStatic
	fun getSavedToGalleryImageFilePath(message: Message): File {
		// The fields are read in the device's default time zone, so the same message can get
		// different names on devices in different zones.
		val calendar = Calendar.getInstance()
		calendar.timeInMillis = message.time
		val imageMessageData = ImageMessageData.fromJson(message)

		val year    = calendar.get(Calendar.YEAR)
		val month   = calendar.get(Calendar.MONTH)
		val day     = calendar.get(Calendar.DAY_OF_MONTH)
		val hour    = calendar.get(Calendar.HOUR_OF_DAY)
		val minute  = calendar.get(Calendar.MINUTE)
		val second  = calendar.get(Calendar.SECOND)

		// Month is zero-based, so index 0 becomes "01", and hour 9 becomes "09". Two images sent
		// in the same second with the same extension map to one name, and the size check in
		// MessageContextMenu then decides whether to overwrite.
		val filename = String.format("IMG-%s%s%s-%s%s%s.%s",
				"$year", String.format("%02d", month + 1), String.format("%02d", day),
				String.format("%02d", hour), String.format("%02d", minute), String.format("%02d", second),
				imageMessageData.extension)
		return File(ContentUtil.UTK_DIRECTORY, "UTK.io Images/$filename")
	}

	@JvmStatic
	fun isImageDownloaded(message: Message): Boolean {
		// The type is checked first, so non-image messages never touch the file system.
		return message.type == MessageType.IMAGE &&
				getImageFilePath(message).isFile &&
				getImageFilePath(message).length() > 0L
	}

	@DebugLog
	@JvmStatic
	fun Message.getPreviewText(context: Context) = when (type) {
		MessageType.TEXT           -> text
		MessageType.IMAGE          -> context.getString(R.string.conversations_chat_preview_image, "\uD83D\uDCF7")
		MessageType.GROUP_CREATE   -> context.getString(R.string.conversations_chat_preview_group_create, "\u2795", senderName)
		MessageType.GROUP_NEW_ADMIN-> context.getString(R.string.conversations_chat_preview_group_new_admin, "\u2795", senderName)
		MessageType.GROUP_JOIN     -> context.getString(R.string.conversations_chat_preview_group_join, "\uD83D\uDEB6", senderName)
		MessageType.GROUP_LEAVE    -> context.getString(R.string.conversations_chat_preview_group_leave, "\uD83D\uDEB6", senderName)
		else                       -> context.getString(R.string.conversations_chat_preview_unsupported, "\u26A0")
	}.let {
		"${optionalUsernamePrefix(this)}$it"
	}

	private fun optionalUsernamePrefix(message: Message) = when (message.conversationType) {
		Conversation.Type.PERSONAL -> "" // Personal conversations don't need this extra
		// In a group, a text message gets the prefix and reads "sender name: text", while join,
		// leave, create and new-admin events add none.
		Conversation.Type.GROUP    -> when (message.type) {
			MessageType.TEXT,
			MessageType.IMAGE,
			MessageType.DELETED,
			MessageType.UNDEFINED       -> "${message.senderName}: "
			MessageType.GROUP_CREATE,
			MessageType.GROUP_NEW_ADMIN,
			MessageType.GROUP_JOIN,
			MessageType.GROUP_LEAVE     -> "" // Sender name is already part of the event text
		}
		else                       -> ""
	}

}
