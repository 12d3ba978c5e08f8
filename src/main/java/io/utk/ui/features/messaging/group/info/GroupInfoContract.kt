/*
 * Pairs the group info screen's presenter and view: the view reports creation and taps to the
 * Presenter, which answers through View calls for the loading overlay and the icon, participant
 * and name dialogs.
 */
package io.utk.ui.features.messaging.group.info

import io.utk.ui.features.base.BaseContract
import io.utk.ui.features.user.model.LoggedInUser

object GroupInfoContract {

    interface Presenter {
        fun viewCreated(groupId: Long, loggedInUser: LoggedInUser)

        fun groupIconClicked()
        fun addParticipantClicked()
        fun changeNameClicked()
    }

    interface View: BaseContract.View {
        fun showLoadingIndicator()
        fun hideLoadingIndicator()

        fun showAddParticipantDialog()
        fun showIconPicker()
        fun showNameChangeDialog()
    }
}
