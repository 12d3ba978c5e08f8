/*
 * Checks the skin creator's feature tour, whose spotlights are drawn over the activity's decor
 * view one target at a time. The tour walks through drawing a part, applying and uploading, and it
 * is shown only once. A spotlight from an unfinished tour must disappear when another screen
 * covers the creator.
 */
package io.utk.common.showcase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.wooplr.spotlight.SpotlightView;

import io.utk.creator.skin.R;
import io.utk.testing.Screen;
import io.utk.tools.ToolTest;

import org.junit.Test;

import java.util.List;

/** The screens' feature tours, on the skin creator: draw, apply, upload. */
public class ShowcaseTest extends ToolTest {

    @Test
    public void tourShowsEachTargetOnceOneAfterAnother() throws Exception {
        home();
        tap(io.utk.R.id.layout_home_btn_skin_creator);
        newSkin();
        // The tour starts after the creator screen is shown, so the test waits for its first
        // title.
        Screen.awaitText(utk, utk.getString(R.string.showcase_skin_creator_draw_part_title));
        assertEquals(List.of(utk.getString(R.string.showcase_skin_creator_draw_part_title),
                utk.getString(R.string.showcase_skin_creator_draw_part_subtitle)), Screen.texts(spotlight()));
        // Each tap closes the current spotlight and puts up the next one.
        tap(spotlight());
        assertEquals(utk.getString(R.string.showcase_skin_creator_apply_title), Screen.texts(spotlight()).get(0));
        tap(spotlight());
        // After the third and last target, no spotlight is left in the decor view.
        tap(spotlight());
        assertNull(spotlight());

        // A second new skin after going back shows no tour, because the tour already ran once.
        back();
        newSkin();
        assertNull(spotlight());
    }

    @Test
    public void leavingTheScreenMidTourRemovesItsSpotlight() throws Exception {
        home();
        tap(io.utk.R.id.layout_home_btn_skin_creator);
        newSkin();
        tap(spotlight());
        String apply = utk.getString(R.string.showcase_skin_creator_apply_title);
        assertTrue(Screen.shows(utk, apply));
        // A part opened in the pixel editor covers the creator
        tap((View) utk.findViewById(io.utk.R.id.layout_create_skin_part_head).getParent());
        // The covered creator's spotlight has been removed, not just hidden.
        assertFalse(Screen.shows(utk, apply));

        // Backing out of both screens ends with no spotlight anywhere.
        back();
        back();
        assertNull(spotlight());
    }

    /** From the skin creator's projects, a new "Human" skin. */
    private void newSkin() {
        tap(io.utk.R.id.layout_create_skin_list_new);
        choose(1);
    }

    private SpotlightView spotlight() {
        // Returns null when no SpotlightView is in the tree, and the tests rely on that to assert
        // the tour is over.
        return Screen.find(utk.getWindow().getDecorView(), SpotlightView.class);
    }
}
