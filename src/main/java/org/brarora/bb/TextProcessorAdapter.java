package org.brarora.bb;

/**
 * Base of the text processors: a subclass writes process(CharSequence) and kefirbb's adapter
 * gives the typed overloads.
 */
public abstract class TextProcessorAdapter extends org.kefirsf.bb.TextProcessorAdapter {
}
