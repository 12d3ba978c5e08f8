/*
 * Names the six faces of a skin that a preview can show.
 */
package io.utk.tools.creator.skin.model

enum class SkinSide {
    FRONT, BACK, LEFT, RIGHT, TOP, BOTTOM
}
