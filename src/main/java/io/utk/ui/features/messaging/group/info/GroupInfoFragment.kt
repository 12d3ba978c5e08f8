/*
 * Hosts the group info screen: it inflates the layout, forwards taps on the icon, the name button
 * and the add-participant area to a GroupInfoPresenter it creates, and starts loading once the
 * view exists. onViewCreated resolves the group id and hands it with the current user to the
 * presenter, which then drives the loading overlay through the View callbacks. newInstance is how
 * callers supply the group id as an argument.
 */
package io.utk.ui.features.messaging.group.info

import android.os.Bundle
import android.support.constraint.Group
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import de.hdodenhof.circleimageview.CircleImageView

import io.utk.common.setGone
import io.utk.common.setVisible
import io.utk.creator.skin.R
import io.utk.ui.fragment.BaseFragment

class GroupInfoFragment : BaseFragment(), GroupInfoContract.View {

    /**
     * Built when the fragment is constructed, with this fragment passed in as the presenter's
     * view.
     */
    private val presenter: GroupInfoContract.Presenter = GroupInfoPresenter(view = this)

    override fun init(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.layout_group_info, container, false)

        view.findViewById<CircleImageView>(io.utk.R.id.layout_group_info_iv_icon).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                presenter.groupIconClicked()
            }
        })
        view.findViewById<Button>(io.utk.R.id.layout_group_info_btn_create).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                presenter.changeNameClicked()
            }
        })
        view.findViewById<View>(io.utk.R.id.layout_group_info_view_add_participant_selector).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                presenter.addParticipantClicked()
            }
        })
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Saved state takes precedence over arguments; for example, arguments holding 7 and saved
        // state holding 9 load group 9. With neither key present, groupId stays null and the
        // presenter is never started, so no loading overlay appears.
        val groupId: Long? = when {
            savedInstanceState != null && savedInstanceState.containsKey(ARG_GROUP_ID) -> savedInstanceState.getLong(ARG_GROUP_ID)
            arguments != null && arguments!!.containsKey(ARG_GROUP_ID) -> arguments!!.getLong(ARG_GROUP_ID)
            else -> null
        }
        if (groupId != null) {
            val currentUser = utkActivity.currentUser
            presenter.viewCreated(groupId, currentUser)
        }
    }

    override fun actionBarTitle(): Nothing? = null

    override fun actionBarSubTitle(): Nothing? = null

    /**
     * The hex literal is a Long because it exceeds Int range; toInt() keeps the same 32 bits as an
     * ARGB colour with full alpha.
     */
    override fun actionBarColor(): Int = 0xFF3B8686.toInt()

    override fun showLoadingIndicator() {
        // Does nothing if this runs while the fragment has no view.
        view?.findViewById<Group>(io.utk.R.id.layout_group_info_loading_overlay)?.setVisible()
    }

    override fun hideLoadingIndicator() {
        // Like showLoadingIndicator, this has no effect when the fragment currently has no view.
        view?.findViewById<Group>(io.utk.R.id.layout_group_info_loading_overlay)?.setGone()
    }

    override fun showAddParticipantDialog() {
    }

    override fun showIconPicker() {
    }

    override fun showNameChangeDialog() {
    }

    companion object {

        /**
         * The same key is used for the arguments bundle and for saved state; newInstance writes it
         * and onViewCreated reads it.
         */
        private val ARG_GROUP_ID: String = "GroupInfoFragment.groupId"

        @JvmStatic
        fun newInstance(groupId: Long): GroupInfoFragment {
            val fragment = GroupInfoFragment()
            val bundle = Bundle()
            bundle.putLong(ARG_GROUP_ID, groupId)
            fragment.arguments = bundle
            return fragment
        }
    }
}
