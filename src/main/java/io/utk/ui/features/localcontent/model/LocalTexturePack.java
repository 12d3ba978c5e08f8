/*
 * Wraps any of these three forms under type code 6 for LocalContent.
 */
package io.utk.ui.features.localcontent.model;

import java.io.File;

/**
 * A texture pack zip, a texture creator project folder or an installed resource pack folder.
 */
public class LocalTexturePack extends LocalContent {

    public LocalTexturePack(File file) {
        super(6, file);
    }
}
