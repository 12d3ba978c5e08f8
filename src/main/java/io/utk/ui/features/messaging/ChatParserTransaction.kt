/*
 * Parses one chat JSON object from the server into a recipient, its messages and a conversation,
 * and writes them to Realm as a transaction. execute runs three steps in order: parseRecipient
 * picks a Friend or Group from conversation_type, parseMessages builds Message objects using that
 * recipient to fill in names and receiver ids, and parseConversation takes the newest message to
 * build the conversation. A failure in any step goes to onError through publishError and stops the
 * remaining steps. onComplete is called only after all three steps finish.
 */
package io.utk.ui.features.messaging

import io.realm.Realm
import io.utk.common.extensions.isEmpty
import io.utk.common.extensions.toJSONObjectList
import io.utk.ui.features.messaging.model.Conversation
import io.utk.ui.features.messaging.model.Message
import io.utk.ui.features.messaging.model.RealmConversation
import io.utk.ui.features.messaging.model.RealmConversationFactory
import io.utk.util.LogUtils
import io.utk.util.NumberUtils

import org.json.JSONArray
import org.json.JSONObject

/**
 * Realm transaction that parses a received raw chat and saves it.
 */
internal class ChatParserTransaction(private val myUid: Long,
                                     private val myName: String,
                                     private val chatJsonObject: JSONObject,
                                     private val onComplete: () -> Unit,
                                     private val onError: (throwable: Throwable) -> Unit) : Realm.Transaction {

    override fun execute(realm: Realm?) {
        // A null or closed Realm is reported through onError rather than thrown.
        if (realm == null || realm.isClosed) {
            val error = "Can't execute transaction because Realm is in an invalid state"
            publishError(error)
            return
        }

        val recipient = try {
            parseRecipient()
        } catch (t: Throwable) {
            val error = "Failed to parse/save recipient: ${t.localizedMessage}"
            publishError(error)
            return
        }

        // Messages are written before the conversation is built. Failures are reported and
        // returned from rather than rethrown, so execute ends normally and writes already made are
        // not undone here.
        val messages = try {
            val messages = parseMessages(recipient)

            // write messages to Realm
            realm.copyToRealmOrUpdate(messages)

            messages
        } catch (t: Throwable) {
            val error = "Failed to parse/save messages: ${t.localizedMessage}"
            publishError(error)
            return
        }

        // An empty message list gives parseConversation no latest message, which decides whether
        // the conversation row is written.
        try {
            // create the conversation
            val conversation = parseConversation(messages, recipient)

            // write conversation to Realm, once it has a message: the conversation list shows
            // each conversation's last message
            if (conversation.getLastMessage() != null) realm.copyToRealmOrUpdate(conversation)

        } catch (t: Throwable) {
            val error = "Failed to parse/save conversation ${t.localizedMessage}"
            publishError(error)
            return
        }

        // everything went well
        onComplete()
    }

    private fun parseRecipient(): Recipient {
        // conversation_type is matched against each Type's numeric code; an unknown code is logged
        // and thrown, and execute reports it as a recipient failure.
        val chatType = chatJsonObject.getInt("conversation_type")

        val type: Conversation.Type = when (chatType) {
            Conversation.Type.PERSONAL.type -> Conversation.Type.PERSONAL
            Conversation.Type.GROUP.type -> Conversation.Type.GROUP
            else -> {
                LogUtils.log(this@ChatParserTransaction::class.java,
                        "Can't process unsupported recipient type $chatType")
                throw UnsupportedRecipientException()
            }
        }
        // getJSONObject throws if the expected friend or group object is absent, which also ends
        // in the recipient error.
        val recipient: Recipient = when (type) {
            Conversation.Type.PERSONAL -> {
                // group not part of json
                Friend.parse(chatJsonObject.getJSONObject("friend"))
            }
            Conversation.Type.GROUP -> {
                // personal not part of json
                Group.parse(chatJsonObject.getJSONObject("group"))
            }
            else -> throw UnsupportedRecipientException()
        }

        return recipient

    }

    private fun parseMessages(recipient: Recipient): List<Message> {
        // parse all the messages
        val messagesJsonArray = chatJsonObject.optJSONArray("messages") ?: JSONArray()

        if (messagesJsonArray.isEmpty()) {
            // no messages, probably a new conversation being created
            return emptyList()
        }

        val messages = mutableListOf<Message>()

        messagesJsonArray.toJSONObjectList().forEach {
            // A single null element discards the whole batch; execute then writes an empty list
            // and still reaches onComplete if the conversation step succeeds.
            if (it == null) {
                val error = "Failed to parse message json object because it's null."
                LogUtils.log(this@ChatParserTransaction::class.java, error)
                // something isn't right with the messages, so give up and return none of them
                return emptyList()
            }

            // The when is used as a value with no else, so Friend and Group must cover every
            // Recipient.
            val message = when (recipient) {
                is Friend -> {
                    // it's a personal chat message so we already have the recipients name and uid
                    val senderUid = it.getLong("sender_uid")
                    // In a personal chat each name is resolved by uid. With myUid 5, a message
                    // from 5 to 9 gets myName as sender and the friend's name as receiver.
                    val senderName = if (senderUid == myUid) {
                        // we must be the sender, use our own name
                        myName
                    } else {
                        // use the other persons name
                        recipient.name
                    }

                    val receiverUid = it.getLong("receiver_uid")
                    val receiverName = if (receiverUid == myUid) {
                        // we must be the receiver, use our own name
                        myName
                    } else {
                        // use the other persons name
                        recipient.name
                    }

                    // getLong, getString and getInt throw on missing or mistyped keys, failing the
                    // whole messages step. In the group branch below, the sender name is read from
                    // the message and the receiver is the group itself.
                    Message(type = recipient.type,
                            mid = it.getLong("id"),
                            senderUid = senderUid,
                            senderName = senderName,
                            receiverUid = receiverUid,
                            receiverName = receiverName,
                            text = it.getString("text"),
                            status = it.getInt("status"),
                            time = NumberUtils.getMillisecondsFromTimestamp(it.getString("time")))
                }

                is Group -> {
                    // it's a group message, so we'll use the data we received from the server
                    Message(type = recipient.type,
                            mid = it.getLong("id"),
                            senderUid = it.getLong("sender_uid"),
                            senderName = it.getString("sender_name"),
                            receiverUid = recipient.id,
                            receiverName = recipient.name,
                            text = it.getString("text"),
                            status = it.getInt("status"),
                            time = NumberUtils.getMillisecondsFromTimestamp(it.getString("time")))
                }
            }

            messages.add(message)
        }

        LogUtils.logv(this@ChatParserTransaction::class.java, "Parsed ${messages.size} messages.")

        return messages
    }

    /**
     * The latest message has the largest time. sortedByDescending keeps array order for ties, so
     * the earlier of two equal-time messages wins, and an empty list gives null.
     */
    private fun parseConversation(messages: List<Message>, recipient: Recipient): RealmConversation {
        // find the latest/newest message
        val latestMessage = messages
                .sortedByDescending { it.time }
                .firstOrNull()
        return when (recipient) {
            is Friend -> {
                RealmConversationFactory.createPersonalConversation(myId = myUid,
                        otherId = recipient.uid,
                        recipientName = recipient.name,
                        recipientAvatarUrl = recipient.avatar,
                        message = latestMessage)
            }

            is Group -> {
                // Groups are created with an empty participant list; participants are not read
                // from this JSON.
                RealmConversationFactory.createGroupConversation(myId = myUid,
                        groupId = recipient.id,
                        groupName = recipient.name,
                        groupAvatarUrl = recipient.avatar,
                        groupParticipants = emptyList(),
                        message = latestMessage)
            }
        }
    }

    /**
     * Without a throwable, the message is wrapped in a RuntimeException for onError, and the log
     * line is written after the callback runs.
     */
    private fun publishError(errorMsg: String, error: Throwable? = null) {
        onError(error ?: RuntimeException(errorMsg))
        LogUtils.log(this@ChatParserTransaction::class.java, "Failed to parse chat: $errorMsg, ${error.toString()}")
    }

}
