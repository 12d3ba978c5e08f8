/*
 * Maps stored direction codes to enum values, and unknown codes fall back to UNDEFINED.
 */
package io.utk.ui.features.messaging.model

enum class MessageDirection(val id: Int) {
    INCOMING(1),
    OUTGOING(2),
    UNDEFINED(3);

    companion object {
        fun fromInt(i: Int): MessageDirection = values().associateBy { it.id }[i] ?: UNDEFINED
    }
}
