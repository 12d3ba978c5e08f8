/*
 * Acts as the view half of a presenter pair for creating a group conversation. Clicks on the icon,
 * the create button and the add-participant row go to the presenter, which calls back into the
 * View methods here to show the icon, participants, search matches, button state and results. The
 * icon is picked through an external activity under request code 828, and its "single_path" result
 * reaches the presenter as a File together with Glide and the external cache directory. The
 * add-participant dialog is kept in a field so search results can be pushed into its RecyclerView,
 * and both participant lists share one adapter helper.
 */
package io.utk.ui.features.messaging.group

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.design.widget.TextInputLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import de.hdodenhof.circleimageview.CircleImageView

import io.utk.common.layoutInflater
import io.utk.common.Toast
import io.utk.common.glide.GlideApp
import io.utk.creator.skin.R
import io.utk.ui.fragment.BaseFragment
import io.utk.util.Helper
import io.utk.util.LogUtils

import java.io.File

import android.app.Activity

class CreateGroupFragment: BaseFragment(), CreateGroupContract.View {
    /**
     * Set by showAddParticipantDialog and read by showParticipantMatches and
     * closeAddParticipantDialog; it stays non-null after dismissal, which is why isShowing is
     * checked before use.
     */
    private var addParticipantsDialog: AlertDialog? = null
    /**
     * 0xFF3B8686 is a Long literal, and toInt keeps its low 32 bits as an opaque ARGB colour; the
     * same value is sent to the icon picker as its "color" extra.
     */
    override fun actionBarColor(): Int = 0xFF3B8686.toInt()

    override fun actionBarTitle(): String = getSafeString(R.string.conversations_create_group_title)

    override fun actionBarSubTitle(): Nothing?  = null

    /**
     * Built when the fragment is constructed, with this fragment passed in as its view, so the
     * presenter's callbacks land on the overrides below.
     */
    private val presenter: CreateGroupContract.Presenter = CreateGroupPresenter(this)

    override fun init(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.layout_group_create, container, false).apply {
            findViewById<CircleImageView>(io.utk.R.id.layout_group_create_iv_icon)
                .setOnClickListener {
                    presenter.groupIconClicked()
                }
            findViewById<Button>(io.utk.R.id.layout_group_create_btn_create)
                .setOnClickListener {
                    // The keyboard is hidden before the name is read; a missing edit text or text
                    // becomes an empty string rather than null.
                    Helper.hideKeyboard(utkActivity as Activity)
                    (findViewById<TextInputLayout>(io.utk.R.id.layout_group_create_il_name).editText?.text?.toString() ?: "")
                        .also { input ->
                            presenter.createButtonClicked(input, utkActivity.currentUser)
                        }
                }
            findViewById<View>(io.utk.R.id.layout_group_create_view_add_participant_selector)
                .setOnClickListener {
                    presenter.addParticipantClicked()
                }
        }
    }

    override fun onActivityResult(rCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(rCode, resultCode, data)
        context?.apply {
            // Only a result for the 828 request sent in showGroupIconPicker, with RESULT_OK and a
            // "single_path" extra, is handled; anything else is ignored, as is everything while
            // context is null.
            if (rCode == 828 && resultCode == Activity.RESULT_OK && data != null && data.hasExtra("single_path")) {
                presenter.groupIconPicked(
                    GlideApp.with(this@CreateGroupFragment),
                    externalCacheDir,
                    File(data.getStringExtra("single_path"))
                )
            }
        }
    }

    override fun showGroupIconPicker() {
        // setPackage limits the implicit action to that one package, and the request code must
        // match the one checked in onActivityResult.
        startActivityForResult(Intent("luminous.ACTION_PICK")
            .putExtra("color", actionBarColor())
            .setPackage("io.utk.creator.skin"), 828)
    }

    override fun showGroupIcon(icon: File) {
        view?.apply {
            findViewById<CircleImageView>(io.utk.R.id.layout_group_create_iv_icon)?.apply {
                // The blank avatar shows while the file loads and stays if loading fails.
                GlideApp.with(this)
                    .load(icon)
                    .placeholder(R.drawable.ic_blank_avatar)
                    .error(R.drawable.ic_blank_avatar)
                    .centerCrop()
                    .into(this)
            }
        }
    }

    override fun showAddParticipantDialog() {
        activity?.apply {
            AlertDialog.Builder(this)
                .setCancelable(true)
                .run {
                    // The layout is inflated with no parent before the dialog exists, and run
                    // returns it so the following apply wires up its views.
                    val addParticipantLayout = layoutInflater(context).inflate(R.layout.layout_group_add_participant, null, false)
                    // show() returns the created dialog, which is stored so later presenter calls
                    // can reach its RecyclerView and dismiss it.
                    addParticipantsDialog = setView(addParticipantLayout).show()
                    addParticipantLayout
                }.apply {
                    findViewById<TextInputLayout>(io.utk.R.id.layout_group_add_participant_il_username)
                        .editText
                        ?.addTextChangedListener(object: TextWatcher {
                            override fun afterTextChanged(s: Editable?) {
                                // Each edit sends the full current query, with a null Editable
                                // sent as an empty string.
                                presenter.addParticipantQueryChanged(s?.toString() ?: "")
                            }

                            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {}
                            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {}
                        })

                }
        }
    }

    override fun closeAddParticipantDialog() {
        addParticipantsDialog?.dismiss()
    }

    override fun showParticipantMatches(participants: List<Participant>) {
        // Three guards (no dialog, dialog not showing, RecyclerView missing) each log a message
        // and skip the update instead of throwing.
        when(addParticipantsDialog) {
            null -> LogUtils.log(CreateGroupFragment::class.java, "Can't update group participants because dialog is null")
            else -> when(addParticipantsDialog!!.isShowing) {
                false -> LogUtils.log(CreateGroupFragment::class.java, "Can't update group participants because dialog is not showing")
                true -> addParticipantsDialog!!.findViewById<RecyclerView>(io.utk.R.id.layout_group_add_participant_rv_matches).also {
                    if(it == null) {
                        LogUtils.log(CreateGroupFragment::class.java, "Can't update group participants because RecyclerView does not exist in dialog")
                        // Because also is inline, this return exits showParticipantMatches itself.
                        return
                    }
                    updateParticipantRecyclerView(it, participants, presenter::participantMatchClicked)
                }
            }
        }
    }

    override fun showGroupParticipants(participants: List<Participant>) {
        view?.apply {
            findViewById<RecyclerView>(io.utk.R.id.layout_group_create_rv_participants)?.apply {
                updateParticipantRecyclerView(this, participants, presenter::groupParticipantClicked)
            }
        }
    }

    override fun showParticipantOptionMenu(participant: Participant) {
        context?.apply {
            AlertDialog.Builder(this)
                .setItems(arrayOf(getString(R.string.conversations_create_group_participants_remove))) { _, which ->
                    when(which) {
                        // The menu has a single entry, so index 0 is the remove action.
                        0 -> presenter.removeGroupParticipantClicked(participant)
                    }
                }.setCancelable(true).show()
        }
    }

    override fun enableCreateButton() {
        view?.apply {
            findViewById<Button>(io.utk.R.id.layout_group_create_btn_create)?.apply {
                isEnabled = true
            }
        }
    }

    override fun disableCreateButton() {
        view?.apply {
            findViewById<Button>(io.utk.R.id.layout_group_create_btn_create)?.apply {
               isEnabled = false
            }
        }
    }

    override fun showCreateSucceeded(groupId: Long) {
        utkActivity?.apply {
            Toast.makeText(this, R.string.conversations_create_group_success, android.widget.Toast.LENGTH_LONG).show()
            // After the success toast, a back press leaves the create screen.
            onBackPressed()
        }
    }

    override fun showErrorSnackbar(errorMessage: String) {
        view?.apply {
            Snackbar.make(this, errorMessage, Snackbar.LENGTH_LONG).show()
        }
    }

    private fun updateParticipantRecyclerView(view: RecyclerView, participants: List<Participant>, clickListener: (Participant) -> Unit) {
        // An existing ParticipantMatchesAdapter is reused; otherwise a new one is made, and the
        // click listener is replaced on every call so each list routes clicks to its own presenter
        // method.
        view.adapter.let {
            (it as? ParticipantMatchesAdapter) ?: ParticipantMatchesAdapter()
        }.apply {
            this.clickListener = clickListener
            // toList hands the adapter a new list instance rather than the caller's list.
            submitList(participants.toList())
        }.also {
            // Set up recycler view if it isn't set up already
            if (view.layoutManager == null) {
                // Layout setup runs once per RecyclerView, detected by a null layout manager.
                with(view) {
                    setHasFixedSize(true)
                    layoutManager = LinearLayoutManager(this@CreateGroupFragment.context, LinearLayoutManager.VERTICAL, false)
                }
            }
            // setup adapter.
            if (view.adapter == null) {
                // The adapter is attached only on the first call; later calls update the attached
                // one in place through submitList.
                view.adapter = it
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object
}
