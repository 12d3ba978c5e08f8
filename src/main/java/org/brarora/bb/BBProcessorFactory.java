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

    public org.kefirsf.bb.TextProcessor create() {
        return org.kefirsf.bb.BBProcessorFactory.getInstance().create();
    }
}
