/*
 * Wraps a local file as content with a numeric content type and a display name. The two-argument
 * constructor takes the name from the file name without its extension, and toString returns that
 * name.
 */
package io.utk.ui.features.localcontent.model;

import io.utk.util.FileUtils;

import java.io.File;
import java.io.Serializable;

/**
 * Base class for local files used as content.
 */
public class LocalContent implements Serializable {

    private int contentType;
    private File file;
    private String name;

    public LocalContent(int contentType, File file) {
        this(contentType, file, FileUtils.getFileNameWithoutExtension(file));
    }

    public LocalContent(int contentType, File file, String name) {
        this.contentType = contentType;
        this.file = file;
        this.name = name;
    }

    public int getContentType() {
        return contentType;
    }

    public File getFile() {
        return file;
    }

    public String getName() {
        return name;
    }

    @Override
    public int hashCode() {
        // Java keeps only the low five bits of an int shift distance, so adding 32 changes
        // nothing. The hash is contentType * 1337 shifted right, unsigned, by file.hashCode() &
        // 31.
        return ((contentType * 1337) >>> (32 + file.hashCode()));
    }

    @Override
    public String toString() {
        return getName();
    }
}
