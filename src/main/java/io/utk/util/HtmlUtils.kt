/*
 * Turns each @name mention in styled text into a clickable UserMentionSpan, keeping the spans
 * already on the input.
 */
package io.utk.util

import android.text.Spannable
import android.text.SpannableString
import android.text.Spanned
import io.utk.common.UserMentionSpan
import java.util.regex.Pattern

object HtmlUtils {
    private val mentionPattern = Pattern.compile("(:?^|\\s)@([a-zA-Z0-9-_]+)")
    @JvmStatic
    fun linkifyMentions(input: Spanned): Spannable {
        val sp = SpannableString(input)
        val matcher = mentionPattern.matcher(sp)
        while (matcher.find()) {
            // Group 1 is the whitespace or empty start before the mention, so skipping its length
            // makes the span begin at "@": in "hi @bob" the match starts at 2, and the span covers
            // 3 to 7.
            val startPos = matcher.start() + matcher.group(1).length
            sp.setSpan(UserMentionSpan(matcher.group(2)), startPos, matcher.end(), 0)
        }
        return sp
    }
}
