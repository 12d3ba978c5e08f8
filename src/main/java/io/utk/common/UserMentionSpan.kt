/*
 * A span that changes only how text is drawn, not its layout; userName is kept for whatever reads
 * the span later.
 */
package io.utk.common

import android.text.TextPaint
import android.text.style.CharacterStyle
import android.text.style.UpdateAppearance

/**
 * Marks an "@name" mention of a user in a text: drawn bold in the text view's link colour.
 */
class UserMentionSpan(val userName: String) : CharacterStyle(), UpdateAppearance {

    override fun updateDrawState(paint: TextPaint) {
        paint.color = paint.linkColor
        paint.isFakeBoldText = true
    }
}
