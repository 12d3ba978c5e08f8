/*
 * Block part of a texture pack; it only passes its id, name and tiles up to BasePart.
 */
package io.utk.tools.creator.texturepack.model;

import java.util.List;

/**
 * A block texture of the pack (textures/blocks/).
 */
public class Block extends BasePart {

    public Block(int id, String name, List<Tile> tiles) {
        super(id, name, tiles);
    }
}
