/*
 * Maps stored message codes to enum values by id rather than by declaration order, so an unknown
 * code such as 3 gives UNDEFINED.
 */
package io.utk.ui.features.messaging.model

enum class MessageType(val id: Int) {
    DELETED(0),
    TEXT(1),
    IMAGE(10),
    GROUP_JOIN(5),
    GROUP_LEAVE(6),
    GROUP_CREATE(7),
    GROUP_NEW_ADMIN(8),
    UNDEFINED(-1);

    companion object {
        @JvmStatic
        fun fromInt(i: Int): MessageType = values().associateBy { it.id }[i] ?: UNDEFINED
    }
}
