/*
 * Holds a one-to-one conversation as an immutable model built from a RealmConversation, with the
 * recipient's name and avatar serving as the shared preview members. Equality, hashing and
 * toString use all five constructor values, and hashCode combines them in the same order as
 * equals.
 */
package io.utk.ui.features.messaging.model

class PersonalConversation(
        override val id: Long,
        val recipientUid: Long,
        val recipientName: String,
        private val recipientAvatarUrl: String,
        override val lastMessage: Message
): Conversation() {
    override val previewName: String
        get() = recipientName

    override val previewAvatarUrl: String
        get() = recipientAvatarUrl

    override fun equals(other: Any?): Boolean {
        if (this === other)
            return true

        if (other !is PersonalConversation)
            return false

        return id == other.id &&
                recipientUid == other.recipientUid &&
                recipientName == other.recipientName &&
                recipientAvatarUrl == other.recipientAvatarUrl &&
                lastMessage == other.lastMessage
    }

    /**
     * Each step multiplies the running value by 31 before adding the next field's hash, so
     * changing the field order changes the result.
     */
    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + recipientUid.hashCode()
        result = 31 * result + recipientName.hashCode()
        result = 31 * result + recipientAvatarUrl.hashCode()
        result = 31 * result + lastMessage.hashCode()
        return result
    }

    override fun toString(): String {
        return "PersonalConversation(id=$id, recipientUid=$recipientUid, recipientName=$recipientName, recipientAvatarUrl=$recipientAvatarUrl, lastMessage=$lastMessage)"
    }

    companion object {
        /**
         * The recipient uid, name, avatar URL and last message are asserted non-null with !!, so a
         * stored personal conversation lacking any of them throws here. The id is already
         * non-null.
         */
        fun fromRealmConversation(conversation: RealmConversation): PersonalConversation =
            PersonalConversation(
                id = conversation.getId(),
                recipientUid = conversation.getRecipientUid()!!,
                recipientName = conversation.getRecipientName()!!,
                recipientAvatarUrl = conversation.getRecipientAvatarUrl()!!,
                lastMessage = conversation.getLastMessage()!!
            )
    }
}
