/*
 * Provides a base for dialogs whose subclasses supply the content view, cancel handling and
 * whether the dialog is cancelable. show() builds and displays an AlertDialog only while the
 * weakly held Context is still alive, and it keeps the shown dialog only through a weak reference.
 */
package io.utk.widget

import android.content.Context
import android.content.DialogInterface
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.view.View

import io.utk.common.layoutInflater
import io.utk.util.LogUtils

import java.lang.ref.WeakReference

abstract class UTKDialog(context: Context) {

    protected val weakContext = WeakReference<Context?>(context)
    /**
     * Stays empty until show() succeeds, so cancel() does nothing before that or after the dialog
     * is collected.
     */
    private var weakDialog = WeakReference<AlertDialog?>(null)

    fun show(): AlertDialog? {
        val context = this.weakContext.get()
        if (context != null) {
            // Build the dialog
            val builder = AlertDialog.Builder(context)
                    .setCancelable(isCancelable)
                    .setOnCancelListener { this.onCancel() }

            // Set the content view
            val builderContext = builder.context // force use ContextThemeWrapper
            // The builder's context carries the dialog theme, so inflating through it styles the
            // content view to match.
            val inflater = builderContext.layoutInflater()
            builder.setView(getContentView(context, inflater))

            // Show the dialog
            weakDialog = WeakReference(builder.show())
            return weakDialog.get()

        } else {
            LogUtils.log(javaClass, "Failed to show dialog because Context has been GC'd")
            return null
        }
    }

    abstract fun getContentView(context: Context, inflater: LayoutInflater): View

    protected fun applyPulse(view: View) {
        // A click listener makes the view clickable so its background reacts to touches.
        view.setOnClickListener { }
    }

    fun cancel() {
        val dialog = weakDialog.get() ?: return
        dialog.cancel()
    }

    /**
     * Subclasses override this to return false when the dialog must not be dismissed by back press
     * or outside touch.
     */
    open val isCancelable: Boolean
        get() = true

    abstract fun onCancel()
}
