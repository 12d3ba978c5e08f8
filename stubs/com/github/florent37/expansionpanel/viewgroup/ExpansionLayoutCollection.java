// Part of the ExpansionLayout stand-in (com.github.florent37.expansionpanel.viewgroup): a set of
// expansion layouts of which one at a time is open; expanding one collapses the others.
package com.github.florent37.expansionpanel.viewgroup;

import com.github.florent37.expansionpanel.ExpansionLayout;

import java.util.ArrayList;
import java.util.List;

public class ExpansionLayoutCollection {

    private final List<ExpansionLayout> layouts = new ArrayList<>();

    private final ExpansionLayout.Listener listener = new ExpansionLayout.Listener() {
        @Override public void onExpansionChanged(ExpansionLayout expansionLayout, boolean expanded) {
            if (!expanded) {
                return;
            }
            for (ExpansionLayout other : layouts) {
                if (other != expansionLayout) {
                    other.collapse(true);
                }
            }
        }
    };

    public ExpansionLayoutCollection add(ExpansionLayout layout) {
        if (!layouts.contains(layout)) {
            layouts.add(layout);
            layout.addListener(listener);
        }
        return this;
    }
}
