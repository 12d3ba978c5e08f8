/*
 * Checks the search that starts from the action bar. The search item opens a dialog. Its text goes
 * to a tabbed results screen with one page for each content type, while a blank query stays on
 * Home with a toast. Both tests start as a guest and use the search helper, which returns only
 * after the app is idle.
 */
package io.utk.ui.features.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;

import io.utk.testing.AppHost;
import io.utk.testing.AppTest;
import io.utk.testing.Screen;
import io.utk.testing.Uploader;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.features.home.HomeFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Searching uploads from the action bar's search item; results in a tab per content type. */
public class SearchTabsFragmentTest extends AppTest {

    @Test
    public void theSearchItemFindsUploadsByTheirWords() throws Exception {
        Uploader creator = new Uploader("Creator");
        // Only the first upload's name and description contain "village", which the second's must
        // not match.
        creator.upload("seeds", "name", "Twin Villages", "description", "Two villages at spawn", "seed", "1");
        creator.upload("seeds", "name", "Lone Desert", "description", "Sand only", "seed", "2");
        UTKActivity utk = Screen.asGuest();

        search(utk, "village");

        assertTrue(Screen.top(utk) instanceof SearchTabsFragment);
        ViewPager pager = Screen.awaitShown(utk, io.utk.R.id.pager);
        // Tab 2 of the pager holds seeds, and its title is "SEED".
        assertEquals("SEED", pager.getAdapter().getPageTitle(2));
        // Turning the page without animation makes it current at once, before the test waits for
        // its text.
        pager.setCurrentItem(2, false);
        Screen.awaitText(utk, "Twin Villages");
        // The desert seed must not appear, because none of its words match.
        assertFalse(Screen.shows(utk, "Lone Desert"));
    }

    @Test
    public void aBlankSearchIsRefused() throws Exception {
        UTKActivity utk = Screen.asGuest();

        // Two spaces count as empty, so no results screen opens.
        search(utk, "  ");

        assertTrue(Screen.top(utk) instanceof HomeFragment);
        assertEquals(utk.getString(io.utk.creator.skin.R.string.content_view_search_error_empty), ShadowToast.getTextOfLatestToast());
    }

    /** The action bar's search item, the query typed into its dialog, then "Search". */
    private static void search(UTKActivity utk, String query) {
        Toolbar toolbar = utk.findViewById(io.utk.R.id.activity_utk_toolbar);
        // performIdentifierAction returns whether the item was handled, so a missing search item
        // fails right here.
        assertTrue(toolbar.getMenu().performIdentifierAction(io.utk.R.id.menu_search, 0));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first EditText in the dialog's window is the query field.
        Screen.find(dialog.getWindow().getDecorView(), EditText.class).setText(query);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }
}
