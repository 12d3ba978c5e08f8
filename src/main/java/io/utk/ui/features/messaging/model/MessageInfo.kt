/*
 * Round-trips a message's type and direction through a single int; a direction id above 255 would
 * spill into the type bits.
 */
package io.utk.ui.features.messaging.model

/**
 * A message's type and direction packed into one RecyclerView view type: the type id in the
 * upper bits, the direction id in the lowest byte.
 */
data class MessageInfo(val messageType: MessageType, val messageDirection: MessageDirection) {

    /**
     * Type id 3 and direction 1 give 769, and fromInt(769) restores both.
     */
    fun toInt(): Int = (messageType.id shl 8) or messageDirection.id

    companion object {
        fun fromInt(i: Int): MessageInfo =
            MessageInfo(MessageType.fromInt(i shr 8), MessageDirection.fromInt(i and 0xFF))
    }
}
