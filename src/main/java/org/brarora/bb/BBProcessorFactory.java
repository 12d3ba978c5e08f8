package org.brarora.bb;

/**
 * Makes processors that turn BB code into HTML, with kefirbb's default configuration doing the
 * work (org.kefirsf.bb).
 */
public class BBProcessorFactory {

    private static final BBProcessorFactory INSTANCE = new BBProcessorFactory();

    private BBProcessorFactory() {
    }

    public static BBProcessorFactory getInstance() {
        return INSTANCE;
    }

    public TextProcessor create() {
        final org.kefirsf.bb.TextProcessor bbProcessor =
                org.kefirsf.bb.BBProcessorFactory.getInstance().create();
        return new TextProcessorAdapter() {
            @Override
            public CharSequence process(CharSequence source) {
                return bbProcessor.process(source);
            }
        };
    }
}
