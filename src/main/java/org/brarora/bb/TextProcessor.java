package org.brarora.bb;

/**
 * Turns a text into another, e.g. BB code into HTML. Each overload returns the type it is given.
 */
public interface TextProcessor {
    CharSequence process(CharSequence source);

    String process(String source);

    StringBuilder process(StringBuilder source);

    StringBuffer process(StringBuffer source);
}
