/*
 * Builds and shows the long-press menu for a chat message. Each supported message type adds a
 * MenuEntry whose lambda does the work. Text messages get a copy entry, and image messages get a
 * save entry only once their file is downloaded. The entries feed an ArrayAdapter inside an
 * AlertDialog. Saving copies the downloaded file to the gallery path from MessageListUtilities and
 * reports an existing copy of the same size through ImageAlreadySavedException.
 */
package io.utk.ui.features.messaging

import android.content.Context
import android.support.v7.app.AlertDialog
import android.widget.ArrayAdapter
import io.utk.common.Toast
import io.utk.creator.skin.R
import io.utk.ui.features.messaging.model.Message
import io.utk.ui.features.messaging.model.MessageType
import io.utk.util.Helper
import io.utk.util.LogUtils
import java.io.File
import java.lang.ref.WeakReference

object MessageContextMenu {

	@JvmStatic
	fun show(context: Context, message: Message) {
		// The actions run after the dialog is tapped, so they fetch the context through this
		// reference and do nothing if it has been cleared.
		val weakContext = WeakReference(context)
		val menuEntries = mutableListOf<MenuEntry>()

		when (message.type) {
			MessageType.TEXT   -> {
				val label = context.getString(R.string.conversations_chat_message_copy)
				val action: (Message) -> Unit = label@{
					val context = weakContext.get() ?: return@label
					Helper.copyToClipboard(context, message.senderName, message.text)
					Toast.makeText(context, R.string.conversations_chat_message_copied, Toast.LENGTH_SHORT).show()
				}
				menuEntries.add(MenuEntry(R.string.conversations_chat_message_copy, label, action))
			}
			MessageType.IMAGE  -> {
				// A save entry is added only when the image file exists and is non-empty, so
				// undownloaded images end up with no menu at all.
				if (MessageListUtilities.isImageDownloaded(message)) {
					val label = context.getString(R.string.conversations_chat_message_image_save)
					val action: (Message) -> Unit = label@{
						val context = weakContext.get() ?: return@label
						try {
							performSaveTask(message)
							Toast.makeText(context, R.string.conversations_chat_message_image_saved, Toast.LENGTH_SHORT).show()
						}
						catch (e: Exception) {
							// An existing copy of the same size shows a short notice, while any
							// other failure, including an invalid source or a failed mkdir, shows
							// an error alert.
							when (e) {
								is ImageAlreadySavedException -> Toast.makeText(context, R.string.conversations_chat_message_image_already_saved, Toast.LENGTH_SHORT).show()
								else                          -> Helper.showErrorAlert(context, "Failed to save image", e, true)
							}
						}
					}
					menuEntries.add(MenuEntry(R.string.conversations_chat_message_image_save, label, action))
				}
			}
			else               -> {
				menuEntries.clear() // No supported action for this message
			}
		}

		// Unsupported types and undownloaded images leave the list empty, so no dialog is shown.
		if (menuEntries.isEmpty()) return // No action to take

		// ArrayAdapter displays each item through toString, which MenuEntry overrides to return
		// its label.
		val contextMenuAdapter = ArrayAdapter<MenuEntry>(context, android.R.layout.simple_list_item_1, menuEntries)

		AlertDialog.Builder(context).setAdapter(contextMenuAdapter) { dialog, which ->
			contextMenuAdapter.getItem(which).clickAction(message)
		}.show()
	}

	private fun performSaveTask(message: Message) {
		// Copies the downloaded image to the gallery directory and sets the copy's last modified time to the message time

		val source = MessageListUtilities.getImageFilePath(message)
		val target = MessageListUtilities.getSavedToGalleryImageFilePath(message)

		// A missing or zero-length download is treated as invalid, so an empty file is never
		// copied to the gallery.
		if (!source.isFile || source.length() == 0L) { // Source isn't valid
			LogUtils.log(MessageContextMenu::class.java, "Can't save image to gallery because source is invalid. Source: ${source.absolutePath}")
			throw RuntimeException("Can't save image to gallery because source is invalid. Source: ${source.absolutePath}")
		}

		// Equal length alone counts as already saved; for example, a 2048-byte target and a
		// 2048-byte source skip the copy even if their contents differ.
		if (target.isFile && target.length() == source.length()) {
			LogUtils.logv(MessageContextMenu::class.java, "Image already exists in gallery")
			throw ImageAlreadySavedException(target)
		}
		else if (target.isFile && target.length() != source.length()) {
			LogUtils.logv(MessageContextMenu::class.java, "Image in gallery has different size, overwriting")
			target.delete()
		}
		else if (!target.exists() && !target.parentFile.exists() && !target.parentFile.mkdir()) {
			throw RuntimeException("Failed to create directory to save image. Directory: ${target.parent}")
		}

		// Copy source to target, overwriting any existing file
		source.copyTo(target, overwrite = true)
		// The copy takes the message time in epoch milliseconds, the same value used to build its
		// file name.
		target.setLastModified(message.time)
	}

	/**
	 * The toString override supplies the text the dialog's ArrayAdapter shows for each row.
	 */
	private class MenuEntry(private val id: Int, private val label: String, val clickAction: (Message) -> Unit) {
		override fun toString() = label
	}

	private class ImageAlreadySavedException(private val target: File) : RuntimeException("Image already saved to ${target.absolutePath}")

}
