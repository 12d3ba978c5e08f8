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
        // The id is myId - otherId, so 10 and 3 give 7; group conversations use groupId as the id
        // instead.
        return RealmConversation(
            Conversation.Type.PERSONAL.type,
            myId - otherId,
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
