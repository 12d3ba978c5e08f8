/*
 * A local map folder with content type 1, named by default after the full folder name.
 */
package io.utk.ui.features.localcontent.model;

import java.io.File;

public class LocalMap extends LocalContent {

    private File worldIcon;
    public LocalMap(File file) {
        this(file, file.getName());
    }

    public LocalMap(File file, String name) {
        super(1, file, name);
        worldIcon = new File(getFile(), "world_icon.jpeg");
    }
}
