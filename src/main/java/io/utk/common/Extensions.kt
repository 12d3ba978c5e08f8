/*
 * Small Kotlin helpers used across the UI: visibility shortcuts, text access on TextInputLayout,
 * wheel tinting, drawable and inflater lookups, and a two-value null check.
 */
package io.utk.common

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.support.annotation.DrawableRes
import android.support.design.widget.TextInputLayout
import android.support.v7.content.res.AppCompatResources
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar

import io.utk.util.ViewUtils

fun View.setVisible() {
    visibility = View.VISIBLE
}

fun View.setInvisible() {
    visibility = View.INVISIBLE
}

fun View.setGone() {
    visibility = View.GONE
}

/**
 * The typed text, untrimmed (same as ViewUtils.getTextString).
 */
fun TextInputLayout.getTextString(): String = ViewUtils.getTextString(this)

/**
 * Does nothing when the layout has no EditText.
 */
fun TextInputLayout.setText(text: String) {
    editText?.setText(text)
}

/**
 * Colours the spinning (indeterminate) wheel.
 */
fun ProgressBar.setWheelColor(color: Int) {
    indeterminateTintList = ColorStateList.valueOf(color)
}

/**
 * The drawable, vector ones included on every API level.
 */
fun Context.getVectorDrawableCompat(@DrawableRes id: Int): Drawable? =
        AppCompatResources.getDrawable(this, id)

fun Context.layoutInflater(): LayoutInflater = LayoutInflater.from(this)

/**
 * Both layoutInflater functions compile to a static layoutInflater(Context) in the same class; the
 * JvmName keeps their JVM signatures apart and is the name Java callers use.
 */
@JvmName("layoutInflaterOf")
fun layoutInflater(context: Context): LayoutInflater = LayoutInflater.from(context)

/**
 * Runs block only when both values are non-null; its result, else null.
 */
inline fun <A, B, R> whenNotNull(a: A?, b: B?, block: (A, B) -> R): R? =
        if (a != null && b != null) block(a, b) else null
