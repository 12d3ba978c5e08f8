/*
 * Uses the main looper's virtual clock to show that the test server's ad settings take effect only
 * 14 seconds after start, and that a seed opened from a link is still copied to the clipboard
 * while no ad network is ready. Ad position 2 serves as the marker: it is enabled before the
 * settings arrive and disabled by them.
 */
package io.utk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import io.utk.testing.AppHost;
import io.utk.testing.AppTest;
import io.utk.testing.Uploader;
import io.utk.ui.activity.UTKActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The ad settings arrive 14 s after the start; with no ad ready the app goes on. */
public class AdUtilsTest extends AppTest {

    @Test
    public void settingsArriveFourteenSecondsInAndWithNoAdReadyTheSeedIsCopied() throws Exception {
        // Position 2 is listed with enabled false, so its state shows when these settings have
        // been applied.
        server.setAdSettings("{\"max_ads_per_session\":10,\"min_seconds_between_ads\":0,\"networks\":["
                + "{\"id\":1,\"name\":\"Leadbolt\",\"key\":\"k1\",\"position\":1,\"position_video\":1,\"frequency\":1,\"enabled\":true},"
                + "{\"id\":4,\"name\":\"AdMob\",\"key\":\"k4\",\"position\":2,\"position_video\":2,\"frequency\":1,\"enabled\":true},"
                + "{\"id\":6,\"name\":\"AdinCube\",\"key\":\"k6\",\"position\":3,\"position_video\":3,\"frequency\":1,\"enabled\":true}],"
                + "\"positions\":[{\"id\":0,\"who\":0,\"enabled\":true},{\"id\":2,\"who\":0,\"enabled\":false}],\"servers\":[]}");
        long seed = new Uploader("Maker").upload("seeds", "name", "Island Seed", "description", "Sand", "seed", "4242");
        signIn("Player", "secret123");
        UTKActivity utk = (UTKActivity) AppHost.launch(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://content-site.example/seeds/" + seed + "/island-seed")));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // At 10 s position 2 is still enabled, so the settings have not been applied yet.
        assertTrue(AdUtils.isAdPositionEnabled(2));
        // Another 4 s reaches the 14 s mark; the await covers any work left to apply them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        AppHost.await("the ad settings", () -> !AdUtils.isAdPositionEnabled(2));

        AppHost.await("the seed", () -> {
            TextView name = utk.findViewById(io.utk.R.id.layout_view_content_name);
            return name != null && name.isShown() && name.getText().toString().equals("Island Seed");
        });
        // The Get button on a seed copies its value; both the toast and the clipboard are checked.
        utk.findViewById(io.utk.R.id.layout_view_content_btn_get).performClick();
        AppHost.idle();
        assertEquals("Seed 4242 copied to the clipboard.", ShadowToast.getTextOfLatestToast());
        assertEquals("4242", ((ClipboardManager) utk.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());
    }
}
