/*
 * Item part of a texture pack; it only passes its id, name and tiles up to BasePart.
 */
package io.utk.tools.creator.texturepack.model;

import java.util.List;

/**
 * An item texture of the pack (textures/items/).
 */
public class Item extends BasePart {

    public Item(int id, String name, List<Tile> tiles) {
        super(id, name, tiles);
    }
}
