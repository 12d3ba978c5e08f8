/*
 * Launches the app with a view intent for a site page, as the system does for a link tapped in
 * another app, and checks where the page goes: the in-app WebView by default, or the device's
 * browser once the internal browser setting is toggled. Inside the WebView, its client decides
 * link by link, letting pages off the site load in place and sending upload links on the site to
 * the app's own content screen.
 */
package io.utk.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.TextView;

import io.utk.testing.AppHost;
import io.utk.testing.AppTest;
import io.utk.testing.Screen;
import io.utk.testing.Uploader;
import io.utk.ui.activity.UTKActivity;

import org.junit.Test;

/** Links to the app's site open in the app: pages in its browser, uploads on their own screen. */
public class WebViewFragmentTest extends AppTest {

    private static final String PAGE = "https://content-site.example/help/install";

    @Test
    public void sitePageOpensInTheInAppBrowserAndUploadLinksThereOpenInTheApp() throws Exception {
        long seed = new Uploader("Maker").upload("seeds", "name", "Island Seed", "description", "Sand", "seed", "4242");
        signIn("Reader", "secret123");

        UTKActivity utk = openLink();
        WebView webView = utk.findViewById(io.utk.R.id.fragment_webview_webview);
        AppHost.await("the page", () -> PAGE.equals(shadowOf(webView).getLastLoadedUrl()));

        // false means the WebView loads the outside page itself.
        assertFalse(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.org/more"));
        // true means the app takes the link over and opens the seed whose id is in the path.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "https://content-site.example/seeds/" + seed + "/island-seed"));
        AppHost.await("the seed", () -> {
            TextView name = utk.findViewById(io.utk.R.id.layout_view_content_name);
            return name != null && name.isShown() && name.getText().toString().equals("Island Seed");
        });
    }

    @Test
    public void withTheInternalBrowserOffPagesGoToTheDevicesBrowser() throws Exception {
        signIn("Reader", "secret123");
        UTKActivity utk = (UTKActivity) AppHost.launch();
        Screen.navigate(utk, io.utk.R.id.navigation_settings);
        ((SettingsFragment) utk.getSupportFragmentManager().findFragmentById(io.utk.R.id.activity_utk_container))
                .findPreference("internal_browser").performClick();

        // With the setting toggled, the launched activity hands the same link to an outside
        // browser as an ACTION_VIEW intent.
        UTKActivity linked = openLink();
        Intent browser = shadowOf(linked).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(PAGE, browser.getDataString());
    }

    /** A tap on a link to the site in another app: the system starts the activity its filter names. */
    private static UTKActivity openLink() throws Exception {
        return (UTKActivity) AppHost.launch(new Intent(Intent.ACTION_VIEW, Uri.parse(PAGE)));
    }
}
