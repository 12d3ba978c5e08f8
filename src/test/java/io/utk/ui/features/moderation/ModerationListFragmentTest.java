/*
 * Checks the moderation screens reached from Home's two moderation buttons. A moderator sees
 * reports posted by other users, and each report opens the reported upload. The log lists
 * visibility changes. A plain user never sees either button.
 */
package io.utk.ui.features.moderation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import io.utk.testing.AppHost;
import io.utk.testing.ContentJobTest;
import io.utk.testing.Screen;
import io.utk.testing.Uploader;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.fragment.ContentViewFragmentStatic;

import org.json.JSONObject;
import org.junit.Test;

/** The reported uploads and the moderation log, from Home's moderation buttons. */
public class ModerationListFragmentTest extends ContentJobTest {

    private UTKActivity utk;

    /**
     * The button is clicked on Home, then the test waits until the top screen has the expected
     * class and shows the given text.
     */
    private void openFromHome(int button, Class<?> screen, String shown) {
        utk.findViewById(button).performClick();
        AppHost.await(shown, () -> screen.isInstance(top(utk)) && shows(top(utk), shown));
    }

    @Test
    public void moderatorSeesTheReportsAndTheLog() throws Exception {
        Uploader alice = new Uploader("Alice");
        long village = seed(alice, "Village Seed");
        long farm = seed(alice, "Creeper Farm");
        Uploader mona = new Uploader("Mona");
        // Mona's rank is set before launch, so her Home screen offers both moderation buttons.
        server.setRank("Mona", 8);
        utk = launchAs("Mona");
        // Before any report exists the reports list shows its empty text. Going back returns to
        // Home for the next opening.
        openFromHome(io.utk.R.id.layout_home_btn_reports, ReportsListFragment.class, "Nothing here yet.");
        utk.onBackPressed();

        // Carol reports the first upload, and Mona hides the second. Both are requests to the
        // server, made with each user's credentials.
        send(new Uploader("Carol"), "/3/" + village + "/report", "reportType", "1", "message", "Links to a scam");
        send(mona, "/3/" + farm + "/update/visibility", "visibility", "0", "message", "Stolen content");
        AppHost.idle();
        openFromHome(io.utk.R.id.layout_home_btn_reports, ReportsListFragment.class, "Village Seed");
        // Report type 1 shows as "Spam:", followed by the message and the reporter's name.
        assertTrue(texts(top(utk).getView()).stream().anyMatch(t -> t.startsWith("Spam: Links to a scam (by Carol, ")));
        ListView list = Screen.all(top(utk).getView(), ListView.class).get(0);
        // Clicking the first row opens the reported upload as a static content view.
        list.performItemClick(list.getChildAt(0), 0, 0);
        AppHost.await("the reported upload", () -> top(utk) instanceof ContentViewFragmentStatic && shows(top(utk), "Village Seed"));
        utk.onBackPressed();
        // Two back presses leave the upload and then the reports list, which brings Home back for
        // the log's button.
        utk.onBackPressed();

        AppHost.idle();
        openFromHome(io.utk.R.id.layout_home_btn_moderation_log, ModerationLogFragment.class, "Mona hid Creeper Farm");
        // The log entry's reason is followed by an opening parenthesis and more text, so only the
        // prefix is matched.
        assertTrue(texts(top(utk).getView()).stream().anyMatch(t -> t.startsWith("Stolen content (")));
    }

    @Test
    public void theButtonsAreForModeratorsOnly() throws Exception {
        // Bobby's rank is never set, so both buttons stay hidden.
        utk = launchAs("Bobby");
        assertFalse(utk.findViewById(io.utk.R.id.layout_home_btn_reports).isShown());
        assertFalse(utk.findViewById(io.utk.R.id.layout_home_btn_moderation_log).isShown());
    }
}
