/*
 * Checks that the app learns the server's load status only after its 10-second delay, and what
 * each status closes. The server's status is set before each launch. The main looper's clock is
 * then advanced 10 s so the app's delayed request runs, and the test waits for the reply to change
 * API_STATUS. Screens closed by load are found by looking for a visible heavy-load message.
 */
package io.utk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import io.utk.creator.skin.R;
import io.utk.testing.AppHost;
import io.utk.testing.AppTest;
import io.utk.testing.Screen;
import io.utk.ui.activity.UTKActivity;

import org.junit.Test;

import java.time.Duration;

/** The server's load status, asked 10 s after the start, and what it closes. */
public class UTKApplicationTest extends AppTest {

    @Test
    public void statusArrivesTenSecondsAfterStartAndHeavyLoadClosesUploads() throws Exception {
        // Until the delayed request has run, API_STATUS stays 0 and uploads stay open even though
        // the server reports 3.
        UTKActivity utk = start(3);
        upload(utk);
        assertTrue(utk.findViewById(R.id.tabs).isShown());
        assertEquals(0, utk.utkApplication.API_STATUS);

        // Once status 3 has arrived, the same upload navigation shows the heavy-load message
        // instead of the tabs.
        awaitStatus(utk, 3);
        upload(utk);
        assertTrue(showsHeavyLoad(utk.findViewById(io.utk.R.id.activity_utk_container)));
    }

    @Test
    public void heavyLoadClosesProfilesButNotUploads() throws Exception {
        // Status 2 still leaves uploads open. Opening the profile from the drawer's clickable
        // field shows the heavy-load message.
        UTKActivity utk = start(2);
        awaitStatus(utk, 2);
        upload(utk);
        assertTrue(utk.findViewById(R.id.tabs).isShown());

        Screen.drawer(utk).findViewById(io.utk.R.id.drawer_layout_clickable_field).performClick();
        AppHost.await("the profile", () -> showsHeavyLoad(utk.findViewById(io.utk.R.id.activity_utk_container)));
    }

    @Test
    public void noAnswerCountsAsStatusOne() throws Exception {
        UTKActivity utk = start(0);
        // With the server stopped the request gets no answer, and that failure has to end as
        // status 1.
        server.stop();
        awaitStatus(utk, 1);
    }

    private UTKActivity start(int status) throws Exception {
        // The status is set before launching, so the app's first status request already sees it.
        server.setStatus(status);
        return launchAs("Loaded");
    }

    /** The app's own delay passes on its clock; then the reply arrives. */
    private static void awaitStatus(UTKActivity utk, int status) {
        // Idling the looper for 10 s only runs the app's delayed request. The reply comes back
        // asynchronously, which is why the value is then awaited rather than read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        AppHost.await("the load status " + status, () -> utk.utkApplication.API_STATUS == status);
    }

    private static void upload(UTKActivity utk) {
        Screen.navigate(utk, io.utk.R.id.navigation_upload);
    }

    private static boolean showsHeavyLoad(View view) {
        // Compares full visible texts with the heavy-load string, so hidden views or other
        // messages do not count.
        return Screen.all(view, TextView.class).stream().anyMatch(text -> text.isShown()
                && text.getText().toString().equals(view.getContext().getString(R.string.failure_heavy_load_body)));
    }
}
