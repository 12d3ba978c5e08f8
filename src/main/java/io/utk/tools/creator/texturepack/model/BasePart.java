/*
 * Shared holder for a texture-pack part: an id, a name and its list of tiles, all set once by the
 * constructor, with subclasses adding only their type.
 */
package io.utk.tools.creator.texturepack.model;

import java.util.List;

/**
 * A texture-pack part made of tiles, e.g. one block or item texture file.
 */
public abstract class BasePart {

    private int id;
    private String name;
    private List<Tile> tiles;

    public BasePart(int id, String name, List<Tile> tiles) {
        this.id = id;
        this.name = name;
        this.tiles = tiles;
    }

    public String getName() {
        return name;
    }

    public List<Tile> getTiles() {
        return tiles;
    }

    @Override
    public String toString() {
        // The subclass's simple name leads, so a Block and an Item with equal fields print
        // differently.
        return getClass().getSimpleName() + "{id=" + id + ", name='" + name + "', tiles=" + tiles + "}";
    }
}
