/*
 * Shows a one-field search dialog and passes the entered text to a callback, which by default
 * opens the search results screen for a content type. The query reaches the callback either
 * through the positive button or through the keyboard's search action. When the caller gives no
 * callback, blank queries produce a toast, not a search.
 */
package io.utk.util

import android.content.DialogInterface
import android.support.design.widget.TextInputEditText
import android.support.design.widget.TextInputLayout
import android.support.v7.app.AlertDialog
import android.text.InputType
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import io.utk.common.Toast
import io.utk.creator.skin.R
import io.utk.ui.activity.UTKActivity
import io.utk.ui.features.search.SearchTabsFragment

object SearchUtils {
    @JvmStatic
    @JvmOverloads
    fun showSearchDialog(
        activity: UTKActivity,
        contentType: Int,
        prepopulateQuery: String = "",
        onSearchClickAction: (String) -> Unit = { query ->
            showSearchResults(activity, query, contentType)
        }
    ) {
        // The same pixel padding is applied on all four sides of the input container.
        val dialogPadding = activity.resources.getDimensionPixelSize(R.dimen.dialog_padding)
        val input = TextInputEditText(activity).apply {
            setText(prepopulateQuery)
            setSingleLine()
            inputType = InputType.TYPE_CLASS_TEXT
            imeOptions = EditorInfo.IME_ACTION_SEARCH
        }
        val container = TextInputLayout(activity).apply {
            addView(input)
            hint = activity.getString(R.string.content_view_search_input_hint)
            isErrorEnabled = false
            setPadding(dialogPadding, dialogPadding, dialogPadding, dialogPadding)
        }

        val dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.generic_search)
            .setView(container)
            .setPositiveButton(R.string.generic_search) { _: DialogInterface, _: Int ->
                onSearchClickAction.invoke(input.text.toString())
            }
            .setNegativeButton(R.string.generic_cancel) { dialogInterface: DialogInterface, _: Int ->
                dialogInterface.dismiss()
            }
            .show()

        // Deferred until the view is laid out, so focus and the keyboard take effect, and the
        // cursor lands after any prepopulated text.
        input.post {
            input.isFocusableInTouchMode = true
            input.setSelection(input.text!!.length)
            input.requestFocus()
            Helper.showKeyboard(input)
        }

        // The keyboard action ignores blank text and returns false so the keystroke is not
        // consumed. The positive button has no such check, so blank queries can still reach the
        // callback.
        input.setOnEditorActionListener { v: TextView, actionId: Int, _: KeyEvent? ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH && !v.text.isBlank()) {
                if (dialog?.isShowing == true) {
                    // Closes the dialog before running the action, matching what the positive
                    // button does automatically.
                    dialog.dismiss()
                }
                onSearchClickAction.invoke(v.text.toString())
                true
            } else {
                false
            }
        }
    }

    private fun showSearchResults(activity: UTKActivity, query: String, contentType: Int) {
        if (query.isBlank()) {
            Toast.makeText(activity, R.string.content_view_search_error_empty, android.widget.Toast.LENGTH_LONG)
                .show()
        } else {
            // The tag is the query's hashCode as a string, so the same query always produces the
            // same tag.
            activity.switchFragments(
                SearchTabsFragment.newInstance(query, contentType),
                query.hashCode().toString(),
                true
            )
        }
    }
}
