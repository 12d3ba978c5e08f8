/*
 * Turns conversation JSON objects into RealmConversation values through RealmConversationFactory,
 * and joins a group's participant names for display. The personal and group parsers read the same
 * recipient keys and share parseLastMessage for the embedded last-message fields. Every lookup
 * uses a required JSONObject getter, so any missing or mistyped key throws JSONException out of
 * the parser.
 */
package io.utk.ui.features.messaging

import io.utk.ui.features.messaging.group.RealmParticipant
import io.utk.ui.features.messaging.model.Message
import io.utk.ui.features.messaging.model.RealmConversation
import io.utk.ui.features.messaging.model.RealmConversationFactory
import io.utk.util.NumberUtils

import org.json.JSONException
import org.json.JSONObject

object RealmConversationUtils {

    @JvmStatic
    @Throws(JSONException::class)
    fun parsePersonalConversation(
        conversationId: Long,
        conversationJsonObject: JSONObject
    ): RealmConversation {
        // Reads the recipient id, name and avatar, then the last message, and hands them with the
        // given id to the factory.
        val recipientId = conversationJsonObject.getLong("recipient_id")
        val recipientName = conversationJsonObject.getString("recipient_name")
        val recipientAvatar = conversationJsonObject.getString("recipient_avatar")
        val message = parseLastMessage(conversationJsonObject)

        return RealmConversationFactory.createPersonalConversation(
            conversationId,
            recipientId,
            recipientName,
            recipientAvatar,
            message
        )
    }

    @JvmStatic
    @Throws(JSONException::class)
    fun parseGroupConversation(
        conversationId: Long,
        conversationJsonObject: JSONObject
    ): RealmConversation {
        val recipientId = conversationJsonObject.getLong("recipient_id")
        val recipientName = conversationJsonObject.getString("recipient_name")
        val recipientAvatar = conversationJsonObject.getString("recipient_avatar")
        val message = parseLastMessage(conversationJsonObject)

        // Gets the same keys as the personal parser, but passes an empty participant list to the
        // factory.
        return RealmConversationFactory.createGroupConversation(
            conversationId,
            recipientId,
            recipientName,
            recipientAvatar,
            emptyList(),
            message
        )
    }

    @JvmStatic
    @Throws(JSONException::class)
    private fun parseLastMessage(json: JSONObject): Message {
        // Only "type" is read without the last_msg_ prefix; the time string becomes milliseconds
        // through NumberUtils.
        return Message(
            json.getInt("type"),
            json.getLong("last_msg_id"),
            json.getLong("last_msg_sender_uid"),
            json.getString("last_msg_sender_name"),
            json.getLong("last_msg_receiver_uid"),
            json.getString("last_msg_receiver_name"),
            json.getString("last_msg_text"),
            json.getInt("last_msg_status"),
            NumberUtils.getMillisecondsFromTimestamp(json.getString("last_msg_time"))
        )
    }

    /**
     * Participants with a null display name are skipped; past ten names the rest become "...", so
     * twelve names give "n1, …, n10, ...".
     */
    @JvmStatic
    fun joinGroupParticipantNames(conversation: RealmConversation): String =
        conversation.getGroupParticipants().mapNotNull { participant: RealmParticipant ->
            participant.displayName
        }.joinToString(", ", limit = 10)
}
