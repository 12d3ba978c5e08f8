/*
 * Defines the create-group screen's view and presenter. The presenter receives user actions:
 * participant search and selection, group icon picking, and the create request. The view lets the
 * presenter show the icon, participant lists, dialogs and menus, toggle the create button, and
 * report success or errors. Creation needs the group name and the logged-in user, and success
 * returns the new conversation's id.
 */
package io.utk.ui.features.messaging.group

import io.utk.common.glide.GlideRequests
import io.utk.ui.features.base.BaseContract
import io.utk.ui.features.user.model.LoggedInUser

import java.io.File

object CreateGroupContract {

    interface View : BaseContract.View {

        fun showGroupIcon(imageFile: File)

        /**
         * Shows the members chosen so far, while showParticipantMatches shows the search results
         * for the current query.
         */
        fun showGroupParticipants(list: List<Participant>)

        fun showParticipantMatches(list: List<Participant>)

        fun showAddParticipantDialog()

        fun closeAddParticipantDialog()

        fun showGroupIconPicker()

        fun showParticipantOptionMenu(participant: Participant)

        fun showCreateSucceeded(conversationId: Long)

        /**
         * Paired with disableCreateButton so the presenter decides when creation is allowed.
         */
        fun enableCreateButton()

        fun disableCreateButton()

        fun showErrorSnackbar(message: String)
    }

    interface Presenter {

        fun participantMatchClicked(participant: Participant)

        fun groupParticipantClicked(participant: Participant)

        fun removeGroupParticipantClicked(participant: Participant)

        fun addParticipantQueryChanged(query: String)

        fun addParticipantClicked()

        fun groupIconClicked()

        /**
         * Gets both the picked icon file and a temporary file, plus the Glide request manager to
         * load the image.
         */
        fun groupIconPicked(glide: GlideRequests, groupIconFile: File, tempGroupIconFile: File)

        fun createButtonClicked(groupName: String, loggedInUser: LoggedInUser)

    }
}
