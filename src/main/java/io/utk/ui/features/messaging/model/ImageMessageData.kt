/*
 * Parses the JSON body of an image message into width, height, byte size, extension, caption and
 * URL. fromJson is the only entry point. It checks that the message type is IMAGE, reads the
 * fields from message.text and logs how long parsing took. On a wrong type or any parse exception
 * it logs the problem and returns an instance with zeros and empty strings instead of throwing.
 */
package io.utk.ui.features.messaging.model

import io.utk.util.LogUtils

import org.json.JSONObject

import java.util.concurrent.TimeUnit

class ImageMessageData(
        private val width: Int,
        private val height: Int,
        private val size: Int,
        val extension: String,
        private val caption: String,
        val url: String
) {
    override fun equals(other: Any?): Boolean {
        if (this === other)
            return true

        if (other !is ImageMessageData)
            return false

        return width == other.width &&
                height == other.height &&
                size == other.size &&
                extension == other.extension &&
                caption == other.caption &&
                url == other.url
    }

    override fun hashCode(): Int {
        var result = width
        result = 31 * result + height
        result = 31 * result + size
        result = 31 * result + extension.hashCode()
        result = 31 * result + caption.hashCode()
        result = 31 * result + url.hashCode()
        return result
    }

    override fun toString(): String {
        return "ImageMessageData(width=$width, height=$height, size=$size, extension=$extension, caption=$caption, url=$url)"
    }

    @Suppress("MemberVisibilityCanBePrivate")
    companion object {

        @JvmStatic
        fun fromJson(message: Message): ImageMessageData {
            val start = System.nanoTime()

            // A non-image message is rejected before any JSON work, so the caller gets the empty
            // placeholder and a log line naming the actual type.
            if (message.type != MessageType.IMAGE) {
                val emptyImageMessageData = ImageMessageData(0, 0, 0, "", "", "")
                val messageType = message.type.name

                LogUtils.log(ImageMessageData::class.java, "Can't parse image data from message because message type is not MessageType.IMAGE (is $messageType)")

                return emptyImageMessageData
            }

            try {
                val jsonString = message.text
                val json = JSONObject(jsonString)

                // optInt and optString do not throw on missing keys. Absent numbers become 0 and
                // absent strings become empty, except the extension, which defaults to jpg.
                val width = json.optInt("width")
                val height = json.optInt("height")
                val sizeBytes = json.optInt("size")
                val fileExtension = json.optString("extension", "jpg")
                val caption = json.optString("caption")
                val url = json.optString("url")

                val end = System.nanoTime()
                // Converts the elapsed nanoseconds to whole milliseconds by truncation, so a parse
                // of 1,900,000 ns reports 1 ms.
                val timeDiff = TimeUnit.MILLISECONDS.convert(end - start, TimeUnit.NANOSECONDS)

                LogUtils.logv(ImageMessageData::class.java, "Parsing image message took $timeDiff ms.")

                return ImageMessageData(
                        width,
                        height,
                        sizeBytes,
                        fileExtension,
                        caption,
                        url
                )
            } catch (e: Exception) {
                // Malformed text makes the JSONObject constructor throw, and that failure ends up
                // here as the same empty result used for wrong types.
                val emptyImageMessageData = ImageMessageData(0, 0, 0, "", "", "")
                val errorMessage = e.localizedMessage
                val end = System.nanoTime()
                val timeDiff = TimeUnit.MILLISECONDS.convert(end - start, TimeUnit.NANOSECONDS)

                LogUtils.log(ImageMessageData::class.java, "Parsing image data from message failed ($errorMessage) and took $timeDiff ms.", e)

                return emptyImageMessageData
            }
        }
    }
}
