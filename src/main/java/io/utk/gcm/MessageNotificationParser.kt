/*
 * Turns the string extras of a push message Bundle into a Message and a matching
 * RealmConversation, for either a personal or a group chat. Both parse functions read the same
 * message fields in the same way, convert numeric extras with toLong or toInt, and pass the
 * finished Message to RealmConversationFactory so the conversation is built around it. The Bundle
 * extras are the only input, and nothing is persisted here. findAllLoggedInParticipants is
 * separate: it queries an open Realm for stored group conversations and returns the "me" uid
 * recorded on each.
 */
package io.utk.gcm

import android.os.Bundle
import io.realm.Realm
import io.realm.RealmResults
import io.utk.ui.features.messaging.model.Conversation
import io.utk.ui.features.messaging.model.Message
import io.utk.ui.features.messaging.model.RealmConversation
import io.utk.ui.features.messaging.model.RealmConversationFactory
import io.utk.util.API
import io.utk.util.NumberUtils

object MessageNotificationParser {

    /**
     * Pairs the parsed Message with the conversation built from it, so callers get both from one
     * call.
     */
    data class ParseResult(val message: Message, val conversation: RealmConversation)

    @JvmStatic
    fun parsePersonalMessageNotification(notificationExtras: Bundle): ParseResult {
        var type = Conversation.Type.PERSONAL.type
        /**
         * Numeric extras arrive as strings; a value that is not a valid number makes toLong or
         * toInt throw NumberFormatException, which aborts the whole parse.
         */
        val messageId = notificationExtras.getString("messaging_message_id").toLong()
        val senderId = notificationExtras.getString("messaging_sender_id").toLong()
        val senderName = notificationExtras.getString("messaging_sender_name")
        val receiverId = notificationExtras.getString("messaging_receiver_id").toLong()
        val receiverName = notificationExtras.getString("messaging_receiver_name")
        val messageText = notificationExtras.getString("messaging_message_text_full")
        val messageStatus = notificationExtras.getString("messaging_message_status").toInt()
        val unixTimestamp = NumberUtils.getMillisecondsFromTimestamp(notificationExtras.getString("messaging_message_time"))
        /**
         * For a personal message the receiver id and name fill the fourth and fifth Message slots;
         * the group parser puts the group id and name there instead.
         */
        val message = Message(type, messageId, senderId, senderName,
                receiverId, receiverName, messageText, messageStatus, unixTimestamp)

        val conversationReceiverId = notificationExtras.getString("messaging_receiver_id").toLong()
        val conversationSenderId = notificationExtras.getString("messaging_sender_id").toLong()
        val conversationSenderName = notificationExtras.getString("messaging_sender_name")
        /**
         * The avatar URL is formatted from the sender uid and used only when the Bundle has no
         * "messaging_sender_avatar" entry.
         */
        val avatarUrl = String.format(API.URL_USER_AVATAR, message.senderUid)
        val senderAvatar = notificationExtras.getString("messaging_sender_avatar", avatarUrl)
        val conversation = RealmConversationFactory.createPersonalConversation(
                conversationReceiverId, conversationSenderId, conversationSenderName,
                senderAvatar, message)
        return ParseResult(message, conversation)
    }

    @JvmStatic
    fun parseGroupMessageNotification(notificationExtras: Bundle): ParseResult {
        val type = Conversation.Type.GROUP.type
        val messageId = notificationExtras.getString("messaging_message_id").toLong()
        val senderUid = notificationExtras.getString("messaging_sender_uid").toLong()
        val senderName = notificationExtras.getString("messaging_sender_name")
        val groupId = notificationExtras.getString("messaging_group_id").toLong()
        val groupName = notificationExtras.getString("messaging_group_name")
        val messageText = notificationExtras.getString("messaging_message_text_full")
        val messageStatus = notificationExtras.getString("messaging_message_status").toInt()
        val unixTimestamp = NumberUtils.getMillisecondsFromTimestamp(notificationExtras.getString("messaging_message_time"))
        // The group id and group name take the receiver slots, so a group Message points at the
        // group rather than at a user.
        val message = Message(type, messageId, senderUid, senderName,
                groupId, groupName, messageText, messageStatus, unixTimestamp)

        val conversationGroupId = notificationExtras.getString("messaging_group_id").toLong()
        val conversationGroupName = notificationExtras.getString("messaging_group_name")
        val defaultGroupIcon = "https://avatars.example/static/avatar-group.png"
        // Bundle.getString with a default returns the fixed group icon URL when
        // "messaging_group_avatar" is absent.
        val groupIcon = notificationExtras.getString("messaging_group_avatar", defaultGroupIcon)
        // The factory gets -1L and an empty list as its first and fifth arguments, so the group
        // conversation starts with only the id, name, icon and the one message.
        val conversation = RealmConversationFactory.createGroupConversation(-1L,
                conversationGroupId, conversationGroupName, groupIcon, listOf(), message)
        return ParseResult(message, conversation)
    }

    @JvmStatic
    fun findAllLoggedInParticipants(realm: Realm, conversationId: Long): LongArray {
        val results: RealmResults<RealmConversation> = realm.where(RealmConversation::class.java)
                .equalTo("id", conversationId)
                .and()
                .equalTo("type", Conversation.Type.GROUP.type)
                .findAll()
        return results.map { it.getMeUid() }.toLongArray()
    }

}
