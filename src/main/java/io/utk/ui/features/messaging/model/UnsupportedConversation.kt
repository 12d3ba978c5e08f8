/*
 * Models a conversation this app cannot display; fromRealmConversation ignores its input and gives
 * id Long.MIN_VALUE, a new empty Message on each read and an update prompt as name.
 */
package io.utk.ui.features.messaging.model

data class UnsupportedConversation(
        override val id: Long = Long.MIN_VALUE
) : Conversation() {

    override val lastMessage: Message
        get() = Message()

    override val previewName: String
        get() = "Unsupported conversation - update UTK.io"

    override val previewAvatarUrl: String
        get() = ""

    companion object {
        fun fromRealmConversation(conversation: RealmConversation): UnsupportedConversation {
            return UnsupportedConversation()
        }
    }

}
