package io.utk.ui.features.messaging.chat

/**
 * Group chat screen that keeps the shared chat fragment's behaviour unchanged.
 */
class GroupChatFragment : ChatFragment() {

    companion object {
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
