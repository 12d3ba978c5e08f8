package io.utk.ui.features.messaging

/**
 * Thrown when a chat's conversation_type is neither personal nor group.
 */
class UnsupportedRecipientException : Exception("Unsupported recipient type")
