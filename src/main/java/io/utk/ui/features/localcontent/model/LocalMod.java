/*
 * A mod file on the device, handed to LocalContent with type code 2.
 */
package io.utk.ui.features.localcontent.model;

import java.io.File;

public class LocalMod extends LocalContent {

    public LocalMod(File file) {
        super(2, file);
    }
}
