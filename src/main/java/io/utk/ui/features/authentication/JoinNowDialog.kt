/*
 * Shows a prompt asking the user to register or log in, with a body text that can be set per use.
 * Both buttons lead into the activity's add-account flow after recording which one was pressed.
 * The activity is reached through weakContext, so each handler first checks that it still exists.
 */
package io.utk.ui.features.authentication

import android.content.Context
import android.support.annotation.StringRes
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.TextView

import io.utk.common.UTKTracker
import io.utk.creator.skin.R
import io.utk.ui.activity.UTKActivity
import io.utk.util.LogUtils
import io.utk.widget.UTKDialog

class JoinNowDialog @JvmOverloads constructor(context: UTKActivity,
                    @StringRes private val messageResId: Int = R.string.authentication_join_now_body)
    : UTKDialog(context), View.OnClickListener {

    companion object {}

    override fun getContentView(context: Context, inflater: LayoutInflater): View {
        // The layout is inflated with no parent, so root layout attributes that need a parent are
        // not applied here.
        val view = inflater.inflate(R.layout.dialog_join_now, null)

        applyPulse(view.findViewById(io.utk.R.id.dialog_join_now_iv_hero))

        view.findViewById<TextView>(io.utk.R.id.dialog_join_now_tv_body)
                .setText(messageResId)

        view.findViewById<Button>(io.utk.R.id.dialog_join_now_btn_register)
                .setOnClickListener(this)

        view.findViewById<Button>(io.utk.R.id.dialog_join_now_btn_login)
                .setOnClickListener(this)

        return view
    }

    /**
     * Cancellation is only tracked, and tracking needs a live context, so nothing is recorded once
     * the activity is gone.
     */
    override fun onCancel() {
        weakContext.get()?.let {
            UTKTracker.track(it, "Join Now Dialog", "Cancel")
        }
    }

    override fun onClick(clickedView: View) {
        weakContext.get()?.let {
            // Ids other than the two buttons record nothing, but they still fall through to the
            // account flow below.
            when (clickedView.id) {
                io.utk.R.id.dialog_join_now_btn_register -> {
                    UTKTracker.track(it, "Join Now Dialog", "Register Click")
                }
                io.utk.R.id.dialog_join_now_btn_login -> {
                    UTKTracker.track(it, "Join Now Dialog", "Login Click")
                }
            }

            // Both buttons open the same account flow; the id only decides what is tracked
            (weakContext.get() as? UTKActivity)?.addNewAccount()
            // Closes the dialog after the hand-off to the account flow. When the context is null,
            // the Elvis branch only logs, and the dialog stays open.
            cancel()
        } ?: LogUtils.log(JoinNowDialog::class.java, "Can't handle click event because Context is null")
    }
}
