/*
 * Holds a parsed level.dat as LevelDatUtils reads and writes it: a storage version fixed at
 * construction, plus the root tag map, whose order writing follows. getRoot hands out the live
 * map, so changes made through it or through setLevelName are what the next write saves.
 */
package io.utk.util.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The contents of a Minecraft PE level.dat: the header's storage version and the root compound
 * tag. Every tag is kept, in order, so writing it back changes only what was set.
 * Tag values are Byte, Short, Integer, Long, Float, Double, byte[], String, LevelDatUtils.TagList,
 * Map (compound), int[] and long[].
 */
public class Level {

    private final int storageVersion;
    private final Map<String, Object> root;

    public Level(int storageVersion, Map<String, Object> root) {
        this.storageVersion = storageVersion;
        // The given map is kept as it is, not copied. A null root becomes an empty ordered map, so
        // the getters never see null.
        this.root = root != null ? root : new LinkedHashMap<String, Object>();
    }

    public int getStorageVersion() {
        return storageVersion;
    }

    public Map<String, Object> getRoot() {
        return root;
    }

    /**
     * The world's name as shown in Minecraft's world list, or null when the file has none.
     */
    public String getLevelName() {
        Object name = root.get("LevelName");
        // A LevelName stored with any tag type other than string also reads as null.
        return name instanceof String ? (String) name : null;
    }

    public void setLevelName(String levelName) {
        root.put("LevelName", levelName);
    }
}
