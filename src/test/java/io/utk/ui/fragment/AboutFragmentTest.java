/*
 * Signs in, launches the main activity and drives its navigation drawer. The help-and-feedback
 * entry must leave the container's fragment unchanged. The about entry swaps in an AboutFragment
 * whose version label reads "Version 1.0", and its help button keeps the user on that page.
 */
package io.utk.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.widget.TextView;

import io.utk.testing.AppHost;
import io.utk.testing.AppTest;
import io.utk.testing.Screen;
import io.utk.ui.activity.UTKActivity;

import org.junit.Test;

/** About, and help and feedback (the UserVoice help desk, a stand-in here). */
public class AboutFragmentTest extends AppTest {

    @Test
    public void aboutShowsTheVersionAndHelpLeavesTheUserWhereTheyWere() throws Exception {
        signIn("Curious", "secret123");
        UTKActivity utk = (UTKActivity) AppHost.launch();
        Fragment home = current(utk);
        Screen.navigate(utk, io.utk.R.id.navigation_help_and_feedback);
        // assertSame checks identity, so the help entry must neither replace nor recreate the home
        // fragment.
        assertSame(home, current(utk));

        Screen.navigate(utk, io.utk.R.id.navigation_about);
        assertTrue(current(utk) instanceof AboutFragment);
        assertEquals("Version 1.0", ((TextView) utk.findViewById(io.utk.R.id.layout_about_tv_version)).getText().toString());
        utk.findViewById(io.utk.R.id.layout_about_btn_help).performClick();
        // Runs the queued main-looper work from the click before the container is inspected.
        AppHost.idle();
        assertTrue(current(utk) instanceof AboutFragment);
    }

    private static Fragment current(UTKActivity utk) {
        // Returns the fragment attached to the container right now; a null here fails the
        // instanceof checks.
        return utk.getSupportFragmentManager().findFragmentById(io.utk.R.id.activity_utk_container);
    }
}
