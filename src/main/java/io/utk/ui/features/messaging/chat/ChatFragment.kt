/*
 * Builds the chat screen shared by the personal and group chat fragments. Text input, the keyboard
 * send action and the two buttons are wired to the presenter or to this fragment, and
 * pull-to-refresh triggers load(). Animations for the input button row are set up when enabled. If
 * the activity's Realm is missing or closed, an error is shown and logged, but the view is still
 * returned.
 */
package io.utk.ui.features.messaging.chat

import android.animation.LayoutTransition
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView

import io.utk.Constants
import io.utk.creator.skin.R
import io.utk.ui.features.messaging.MessageListFragment
import io.utk.ui.fragment.BaseFragment
import io.utk.util.LogUtils
import io.utk.util.ViewUtils

abstract class ChatFragment : BaseFragment(), ChatContract.View {

    companion object {
    }

    /**
     * Must be assigned before the user types or sends, or the listeners below throw
     * UninitializedPropertyAccessException.
     */
    lateinit var presenter: ChatContract.Presenter

    override fun actionBarTitle(): CharSequence {
        TODO("not implemented")
    }

    override fun actionBarSubTitle(): CharSequence {
        TODO("not implemented")
    }

    override fun actionBarColor(): Int = Color.parseColor("#3B8686")

    override fun init(inflater: LayoutInflater, container: ViewGroup?, bundle: Bundle?): View? {
        val v = inflater.inflate(R.layout.layout_messaging, container, false)

        v.findViewById<EditText>(io.utk.R.id.layout_messaging_et_message)
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                }

                override fun afterTextChanged(s: Editable?) {
                    // Runs after every edit with the whole current text; a null Editable is sent
                    // as "".
                    presenter.inputTextChanged(s?.toString() ?: "")
                }
            })


        v.findViewById<EditText>(io.utk.R.id.layout_messaging_et_message).setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Only the IME send action is consumed; other actions return false so the default
                // handling runs.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    presenter.sendClicked()
                    return true
                }
                return false
            }
        })

        // The send and image buttons go to this fragment's own click handler, not straight to the
        // presenter.
        v.findViewById<ImageButton>(io.utk.R.id.layout_messaging_btn_send)
            .setOnClickListener(this)

        v.findViewById<ImageButton>(io.utk.R.id.layout_messaging_btn_image)
            .setOnClickListener(this)

        // Animate size changes inside the container of the input buttons
        if (Constants.ENABLE_ANIMATIONS) {
            val layoutTransition = LayoutTransition()
            // The CHANGING transition type exists only from API 16, so older devices keep the
            // default transition types.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                layoutTransition.enableTransitionType(LayoutTransition.CHANGING)
            }
            (v.findViewById<ImageButton>(io.utk.R.id.layout_messaging_btn_image)
                .parent as? ViewGroup)
                ?.layoutTransition = layoutTransition
        }

        // Sets the refresh colors, then reloads through load() when the user pulls down.
        ViewUtils.initSwipeRefreshLayoutColors(v.findViewById<SwipeRefreshLayout>(io.utk.R.id.layout_messaging_swipe_refresh))
            .setOnRefreshListener { load() }

        // A closed Realm is handled like a null one, since it cannot be queried either.
        if (utkActivity.realm == null || utkActivity.realm?.isClosed == true) {
            // Posted so the error is shown after init has returned and the view is attached.
            v.post {
                showError(
                    true,
                    "Failed to load database. Please contact support@app.example with your device model."
                )
            }
            LogUtils.log(
                MessageListFragment::class.java,
                "Failed to load realm"
            )
        }

        return v
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
