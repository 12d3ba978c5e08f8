package org.brarora.bb;

/**
 * Base of the text processors: a subclass writes process(CharSequence) and the typed overloads
 * convert its result.
 */
public abstract class TextProcessorAdapter implements TextProcessor {

    public String process(String source) {
        return process((CharSequence) source).toString();
    }

    public StringBuilder process(StringBuilder source) {
        return new StringBuilder(process((CharSequence) source));
    }

    public StringBuffer process(StringBuffer source) {
        return new StringBuffer(process((CharSequence) source));
    }
}
