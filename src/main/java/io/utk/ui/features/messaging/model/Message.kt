/*
 * Realm model for a stored chat message, keyed by the server's message id. Both type codes are
 * kept as plain ints and turned into enums on every read, so the getters return whatever
 * MessageType and Conversation.Type make of the stored values.
 */
package io.utk.ui.features.messaging.model

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

/**
 * One chat message as stored in Realm. The constructor takes the conversation type code
 * (Conversation.Type.X.type) as type and the server's message id as mid. status is the message
 * kind sent by the server (0 deleted, 1 text, 10 image, 5..8 group events), so [type] is read
 * from it; listed messages are those with a status above 0.
 */
open class Message(
        type: Int,
        mid: Long,
        senderUid: Long,
        senderName: String,
        receiverUid: Long,
        receiverName: String,
        text: String,
        status: Int,
        time: Long
) : RealmObject() {

    /**
     * As the primary key, it keeps two messages with the same server id from both being stored.
     */
    @PrimaryKey
    var id: Long = mid
        private set

    var senderUid: Long = senderUid
        private set

    var senderName: String = senderName
        private set

    var receiverUid: Long = receiverUid
        private set

    var receiverName: String = receiverName
        private set

    var text: String = text
        private set

    var time: Long = time
        private set

    /**
     * Stored raw; [type] maps it on each read, for example 10 through MessageType.fromInt.
     */
    private var status: Int = status

    private var conversationTypeId: Int = type

    /**
     * Realm needs a no-argument constructor; such a message has an unsupported conversation type
     * and an undefined message type.
     */
    constructor() : this(Conversation.Type.UNSUPPORTED.type, 0, 0, "", 0, "", "", MessageType.UNDEFINED.id, 0)

    val type: MessageType
        get() = MessageType.fromInt(status)

    val conversationType: Conversation.Type
        get() = Conversation.Type.fromInt(conversationTypeId)

    override fun toString(): String {
        return "Message(id=$id, conversationType=$conversationType, type=$type, senderUid=$senderUid, senderName=$senderName, receiverUid=$receiverUid, receiverName=$receiverName, text=$text, time=$time)"
    }
}
