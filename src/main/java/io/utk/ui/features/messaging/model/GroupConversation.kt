/*
 * Holds a group conversation as an immutable model built from a RealmConversation, with the group
 * name and avatar serving as the shared preview members. Equality, hashing and toString cover all
 * five constructor values, participants included, so two instances are equal only when every field
 * matches.
 */
package io.utk.ui.features.messaging.model

import io.utk.ui.features.messaging.group.Participant

class GroupConversation(
        override val id: Long,
        val name: String,
        private val avatarUrl: String,
        private val participants: List<Participant>,
        override val lastMessage: Message
): Conversation() {
    override val previewName: String
        get() = name

    override val previewAvatarUrl: String
        get() = avatarUrl

    override fun equals(other: Any?): Boolean {
        if (this === other)
            return true

        if (other !is GroupConversation)
            return false

        return id == other.id &&
                name == other.name &&
                avatarUrl == other.avatarUrl &&
                participants == other.participants &&
                lastMessage == other.lastMessage
    }

    /**
     * Combines the fields in the same order as equals, multiplying by 31 at each step, so equal
     * objects always give equal hashes.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + avatarUrl.hashCode()
        result = 31 * result + participants.hashCode()
        result = 31 * result + lastMessage.hashCode()
        return result
    }

    override fun toString(): String {
        return "GroupConversation(id=$id, name=$name, avatarUrl=$avatarUrl, participants=$participants, lastMessage=$lastMessage)"
    }

    companion object {
        /**
         * Each nullable group field, and each participant's uid, displayName and avatarUrl, is
         * asserted with !!, so a stored row missing any of them throws a NullPointerException
         * here.
         */
        fun fromRealmConversation(conversation: RealmConversation): GroupConversation =
            GroupConversation(
                id = conversation.getId(),
                name = conversation.getGroupName()!!,
                avatarUrl = conversation.getGroupAvatarUrl()!!,
                participants = conversation.getGroupParticipants().map { Participant(it.uid!!, it.displayName!!, it.avatarUrl!!) },
                lastMessage = conversation.getLastMessage()!!
            )
    }
}
