/*
 * Replaces every occurrence of each pattern in a text with that pattern's replacement, in one
 * left-to-right pass. Inserted replacement text is never scanned again, because the position
 * always moves past the matched pattern. For each pattern, the next match position is cached and
 * searched again only when the scan has moved past it. Null or empty input yields an empty
 * builder.
 */
package org.kefirsf.bb;

import java.util.Arrays;

/**
 * Escape text processor
 */
public class EscapeProcessor extends TextProcessorAdapter {
    /**
     * Each row is a pair: the pattern at index 0 and its replacement at index 1. The array
     * reference itself is kept, so later changes to it affect process.
     */
    private final String[][] escape;

    public EscapeProcessor(String[][] escape) {
        this.escape = escape;
    }

    @Override
    public CharSequence process(CharSequence text) {
        if (text != null && text.length() > 0) {
            String strText;
            if (text instanceof String) {
                strText = (String) text;
            } else {
                strText = text.toString();
            }

            // eps[i] caches where pattern i next occurs. -1 means not found or not yet searched,
            // which forces a search because -1 is always less than p.
            int[] eps = new int[escape.length];
            Arrays.fill(eps, -1);

            int len = text.length();

            StringBuilder builder = new StringBuilder(len);
            int lastPos;

            int p = 0;
            while (p < len) {
                lastPos = -1;
                int esc = -1;
                for (int i = 0; i < escape.length; i++) {
                    // A cached match at or after p is still valid, so indexOf runs again only for
                    // patterns whose match was consumed or skipped.
                    if (eps[i] < p) {
                        eps[i] = strText.indexOf(escape[i][0], p);
                    }
                    // The earliest match wins; on a tie the pattern listed first wins. With
                    // {"&","&amp;"},{"<","&lt;"}, "a<b&c" becomes "a&lt;b&amp;c".
                    if (eps[i] >= 0 && (eps[i] < lastPos || lastPos < 0)) {
                        lastPos = eps[i];
                        esc = i;
                    }
                }
                if (lastPos >= 0) {
                    builder.append(strText, p, lastPos);
                    builder.append(escape[esc][1]);
                    // Resumes after the matched pattern. For "a<b" with "<" found at 1, p becomes
                    // 2.
                    p = lastPos + escape[esc][0].length();
                } else {
                    // With no pattern left ahead, the rest is copied and the loop ends.
                    builder.append(strText, p, len);
                    p = len;
                }
            }

            // The builder itself is returned as the CharSequence, not converted to a String.
            return builder;
        } else {
            return new StringBuilder(0);
        }
    }
}
