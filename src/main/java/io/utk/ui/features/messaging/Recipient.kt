package io.utk.ui.features.messaging

/**
 * The other side of a chat: a [Friend] for personal chats or a [Group] for group chats. type is
 * the Conversation.Type code the chat's messages are stored with.
 */
sealed class Recipient(val type: Int)
