package io.utk.common.extensions

import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan

import java.util.regex.Pattern

/**
 * Makes each **text** bold and strips the markers, e.g. "a **b** c" becomes "a b c" with "b" bold.
 */
fun String.markdownBold(): Spannable {
    return SpannableStringBuilder(this).apply {
        val matcher = MARKDOWN_BOLD_REGEX.matcher(this)
        while (matcher.find()) {
            val leftMarkdownTagLength = matcher.end(1) - matcher.start(1)
            val boldText = matcher.group(2)
            val boldTextStart = matcher.start(2)
            val boldTextEnd = matcher.end(2)

            // The span is set before the markers are deleted, so it moves with the text.
            setSpan(StyleSpan(Typeface.BOLD), boldTextStart, boldTextEnd, 0)

            delete(matcher.start(1), matcher.end(1))
            // The closing tag has moved left by the length of the removed opening tag
            delete(matcher.start(3) - leftMarkdownTagLength,
                matcher.end(3) - leftMarkdownTagLength)

            // The text has changed, so the next search has to run on the current content
            matcher.reset(this)
        }
    }
}

/**
 * Non-greedy, so each pair closes at the nearest following "**"; ".+" needs at least one character
 * between markers.
 */
private val MARKDOWN_BOLD_REGEX = Pattern.compile("(\\*\\*)(.+?)(\\*\\*)")
