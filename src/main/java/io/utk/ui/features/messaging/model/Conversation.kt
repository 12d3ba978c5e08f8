/*
 * Defines the members every conversation model exposes and a Type enum that turns stored integer
 * codes into conversation kinds.
 */
package io.utk.ui.features.messaging.model

abstract class Conversation {
    enum class Type(val type: Int) {
        PERSONAL(1),
        GROUP(2),
        UNSUPPORTED(-1);

        companion object {
            /**
             * Any code other than 1 or 2, including -1 itself, becomes UNSUPPORTED.
             */
            @JvmStatic
            fun fromInt(i: Int): Type =
                when (i) {
                    PERSONAL.type -> PERSONAL
                    GROUP.type -> GROUP
                    else -> UNSUPPORTED
                }
        }
    }

    abstract val id: Long
    abstract val previewName: String
    abstract val previewAvatarUrl: String
    abstract val lastMessage: Message
}
