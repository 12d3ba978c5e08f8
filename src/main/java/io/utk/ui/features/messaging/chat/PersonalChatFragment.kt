package io.utk.ui.features.messaging.chat

/**
 * Personal chat screen whose overrides only call the shared chat fragment behaviour.
 */
class PersonalChatFragment : ChatFragment() {

    companion object {
    }

    override fun load() {
        super.load()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
