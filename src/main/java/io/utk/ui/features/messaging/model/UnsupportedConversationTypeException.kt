package io.utk.ui.features.messaging.model

/**
 * Thrown when a chat screen is asked for a conversation that is neither personal nor group.
 * Unchecked, as MessageListFragment.newInstance throws it without declaring it.
 */
class UnsupportedConversationTypeException(message: String) : RuntimeException(message)
