// Stand-in for MaterialMenuDrawable (com.balysv.materialmenu): the icon states of the action bar's
// menu button that fragments ask for.
package com.balysv.materialmenu;

public class MaterialMenuDrawable {

    /**
     * Only ARROW and X; the library's IconState also has BURGER and CHECK.
     */
    public enum IconState {
        ARROW,
        X
    }
}
