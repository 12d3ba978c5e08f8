package io.utk.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;

import io.utk.testing.AppHost;
import io.utk.testing.AppTest;
import io.utk.ui.activity.UTKActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The social bar on Home opens the app's pages on the social networks. */
public class SocialBarViewTest extends AppTest {

    @Test
    public void homesBarOpensEachPageAndCloseHidesItForGood() throws Exception {
        UTKActivity utk = launchAs("Follower");
        assertEquals(View.GONE, utk.findViewById(io.utk.R.id.social_bar_youtube).getVisibility());
        assertEquals("twitter://user?screen_name=ExampleSite", tap(utk, io.utk.R.id.social_bar_twitter).getDataString());
        assertEquals("https://facebook.com/ExampleChannel", tap(utk, io.utk.R.id.social_bar_facebook).getDataString());
        assertEquals("https://google.com/+ExampleUser", tap(utk, io.utk.R.id.social_bar_google_plus).getDataString());
        Intent instagram = tap(utk, io.utk.R.id.social_bar_instagram);
        assertEquals("http://instagram.com/_u/Example.page", instagram.getDataString());
        assertEquals("com.instagram.android", instagram.getPackage());

        utk.findViewById(io.utk.R.id.social_bar_close).performClick();
        assertEquals(View.GONE, utk.findViewById(io.utk.R.id.layout_home_social_bar).getVisibility());
        UTKActivity next = (UTKActivity) AppHost.start(new Intent(utk, UTKActivity.class));
        assertEquals(View.GONE, next.findViewById(io.utk.R.id.layout_home_social_bar).getVisibility());
    }

    @Test
    public void withoutTheirAppsTheWebPagesAndWithoutABrowserAMessage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).checkActivities(true);
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        web.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);

        UTKActivity utk = launchAs("Follower");
        assertEquals("https://twitter.com/ExampleSite", tap(utk, io.utk.R.id.social_bar_twitter).getDataString());
        Intent instagram = tap(utk, io.utk.R.id.social_bar_instagram);
        assertEquals("http://instagram.com/_u/Example.page", instagram.getDataString());
        assertNull(instagram.getPackage());

        shadowOf(app.getPackageManager()).removeActivity(browser);
        utk.findViewById(io.utk.R.id.social_bar_google_plus).performClick();
        assertNull(shadowOf(utk).getNextStartedActivity());
        assertEquals("No browser installed.", ShadowToast.getTextOfLatestToast());
    }

    private static Intent tap(UTKActivity utk, int button) {
        utk.findViewById(button).performClick();
        Intent intent = shadowOf(utk).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent;
    }
}
