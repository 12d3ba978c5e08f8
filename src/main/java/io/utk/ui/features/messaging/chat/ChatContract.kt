/*
 * Declares the chat view, and a presenter that takes typed text and send requests.
 */
package io.utk.ui.features.messaging.chat

import io.utk.ui.features.base.BaseContract

object ChatContract {

    interface View: BaseContract.View {

    }

    interface Presenter {

        fun inputTextChanged(text: String)

        fun sendClicked()

    }
}
