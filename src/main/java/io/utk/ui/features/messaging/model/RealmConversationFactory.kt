package io.utk.ui.features.messaging.model

import io.realm.RealmList
import io.utk.ui.features.messaging.group.RealmParticipant

object RealmConversationFactory {

    @JvmStatic
    fun createPersonalConversation(
        myId: Long,
        otherId: Long,
        recipientName: String,
        recipientAvatarUrl: String,
        message: Message?
    ): RealmConversation {
        // The id is -(myId * 2^32 + otherId), negative and one per pair of users, so it never meets
        // a group conversation's id, which is its positive groupId.
        return RealmConversation(
            Conversation.Type.PERSONAL.type,
            -((myId shl 32) + otherId),
            myId,
            message,
            recipientUid = otherId,
            recipientName = recipientName,
            recipientAvatarUrl = recipientAvatarUrl
        )
    }

    @JvmStatic
    fun createGroupConversation(
        myId: Long,
        groupId: Long,
        groupName: String,
        groupAvatarUrl: String,
        groupParticipants: List<RealmParticipant>,
        message: Message?
    ): RealmConversation {
        // The group is the recipient, as the chat screen looks it up. Participants are copied into
        // a new RealmList rather than holding the caller's list.
        return RealmConversation(
            Conversation.Type.GROUP.type,
            groupId,
            myId,
            message,
            recipientUid = groupId,
            recipientName = groupName,
            groupName = groupName,
            groupAvatarUrl = groupAvatarUrl,
            groupParticipants = RealmList<RealmParticipant>().apply { addAll(groupParticipants) }
        )
    }
}
