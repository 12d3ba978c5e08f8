/*
 * Checks the lists behind a Home category button, using Seeds: the new list, numbered newest
 * first, the featured list, paging, tag lists and the uploads of followed users. Each test first
 * puts uploads on the test server. It then opens Seeds from Home through openSeeds and moves
 * between tabs with selectTab, which sets the pager directly. Results are read as the texts on
 * screen, with the host's await and idle calls letting loads and layout finish before each check.
 */
package io.utk.ui.features.contentlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import io.utk.authentication.AuthHelper;
import io.utk.testing.AppHost;
import io.utk.testing.AppTest;
import io.utk.testing.Screen;
import io.utk.testing.Uploader;
import io.utk.ui.activity.UTKActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** A content category's lists (Home's category buttons): new, featured, by tag, followings. */
public class BrowseContentFragmentTest extends AppTest {

    @Test
    public void aCategoryListsNewUploadsNewestFirstAndItsFeaturedOnes() throws Exception {
        Uploader creator = new Uploader("Creator");
        long temple = creator.upload("seeds", "name", "Desert Temple", "description", "A temple", "seed", "1");
        creator.upload("seeds", "name", "Ice Spikes", "description", "Spikes", "seed", "2");
        Uploader moderator = new Uploader("Moderator");
        server.setRank("Moderator", 9);
        // A rank 9 user's boost of the temple puts it in the featured list, while the spikes stay
        // only in the new list.
        Uploader.send("http://api.skinhub.example/util/boost", "type", "3", "id", Long.toString(temple), "mode", "1",
                "me", Long.toString(moderator.uid), "token", moderator.token);
        UTKActivity utk = openSeeds(Screen.asGuest());

        Screen.awaitText(utk, "Desert Temple");
        List<String> shown = Screen.texts(utk);
        // The spikes were uploaded last, so the newest-first list numbers them 1 and the temple 2.
        assertTrue(shown.contains("1. Ice Spikes"));
        assertTrue(shown.contains("2. Desert Temple"));

        selectTab(utk, "FEATURED");
        // The featured tab shows only the boosted temple, numbered 1 in that list.
        AppHost.await("the featured seeds", () -> Screen.texts(utk).contains("1. Desert Temple") && !Screen.shows(utk, "Ice Spikes"));
    }

    @Test
    public void aFullPageLoadsTheNextAtItsEndAndNoneShowsTheEmptyView() throws Exception {
        Uploader creator = new Uploader("Creator");
        for (int i = 1; i <= 26; i++) {
            creator.upload("seeds", "name", "Seed " + i, "description", "Seed", "seed", Integer.toString(i));
        }
        UTKActivity utk = openSeeds(Screen.asGuest());
        Screen.awaitText(utk, "Seed 26");
        RecyclerView list = Screen.shown(utk.getWindow().getDecorView(), io.utk.R.id.layout_content_list_recycler_view);
        // Of 26 uploads only 25 load at first, which is the page size this test relies on.
        assertEquals(25, list.getAdapter().getItemCount());

        // Scrolling far past the end reaches the last row, which asks for page 2 holding the 26th
        // upload.
        list.scrollBy(0, 100000);
        AppHost.await("the second page", () -> list.getAdapter().getItemCount() == 26);

        selectTab(utk, "FEATURED");
        // Nothing was boosted here, so the featured list is empty and shows the empty view's text
        // instead of rows.
        Screen.awaitText(utk, utk.getString(io.utk.creator.skin.R.string.failure_empty_body));
    }

    @Test
    public void backFromAnUploadsPageShowsTheListAsItWas() throws Exception {
        Uploader creator = new Uploader("Creator");
        creator.upload("seeds", "name", "Desert Temple", "description", "A temple", "seed", "1");
        creator.upload("seeds", "name", "Ice Spikes", "description", "Spikes", "seed", "2");
        UTKActivity utk = openSeeds(Screen.asGuest());
        RecyclerView list = Screen.awaitShown(utk, io.utk.R.id.layout_content_list_recycler_view);
        AppHost.await("the list", () -> list.getChildCount() == 2);

        // Child 1 is the second row, the older Desert Temple; its page shows the uploader's name
        // in capitals.
        list.getChildAt(1).performClick();
        AppHost.idle();
        Screen.awaitText(utk, "CREATOR");
        utk.onBackPressed();
        AppHost.idle();

        assertTrue(Screen.top(utk) instanceof BrowseContentFragment);
        // The same RecyclerView instance is shown after going back, and its rows keep their
        // numbering and order.
        assertEquals(list, Screen.shown(utk.getWindow().getDecorView(), io.utk.R.id.layout_content_list_recycler_view));
        assertEquals(List.of("1. Ice Spikes", "2. Desert Temple"), Screen.texts(list).stream().filter(text -> text.matches("\\d\\. .*")).toList());
    }

    @Test
    public void aTagListsItsUploads() throws Exception {
        Uploader creator = new Uploader("Creator");
        creator.upload("seeds", "name", "Flat Plains", "description", "Plains", "seed", "1", "tags[]", "2");
        creator.upload("seeds", "name", "Deep Ocean", "description", "Ocean", "seed", "2", "tags[]", "5");
        UTKActivity utk = openSeeds(Screen.asGuest());

        selectTab(utk, "TAGS");
        ListView tags = Screen.shown(utk.getWindow().getDecorView(), android.R.id.list);
        // The tag at position 1 lists only the upload tagged "2", not the one tagged "5".
        tags.performItemClick(tags.getChildAt(1), 1, 1);
        AppHost.idle();

        assertTrue(Screen.top(utk) instanceof BrowseContentByTagFragment);
        Screen.awaitText(utk, "Flat Plains");
        assertFalse(Screen.shows(utk, "Deep Ocean"));
    }

    @Test
    public void followingsListTheUploadsOfFollowedUsers() throws Exception {
        Account fan = signIn("Follower", "password1");
        AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
        Uploader followed = new Uploader("Creator");
        followed.upload("seeds", "name", "Mushroom Island", "description", "Mushrooms", "seed", "1");
        new Uploader("Stranger").upload("seeds", "name", "Jungle Temple", "description", "Jungle", "seed", "2");
        // The follow is posted with the uid and token the signed-in account keeps, so the
        // followings list is that account's.
        post("http://api.contenthub.example/user/" + followed.uid + "/follow",
                "me", accounts.getUserData(fan, AuthHelper.USER_DATA_UID), "token", accounts.peekAuthToken(fan, AuthHelper.AUTH_TOKEN_TYPE));
        // Launching after sign-in opens the main activity with that account, not as a guest.
        UTKActivity utk = openSeeds((UTKActivity) AppHost.launch());

        selectTab(utk, "FOLLOWINGS");
        Screen.awaitText(utk, "Mushroom Island");
        assertFalse(Screen.shows(utk, "Jungle Temple"));
    }

    /** Home's "Seeds" button. */
    private static UTKActivity openSeeds(UTKActivity utk) {
        utk.findViewById(io.utk.R.id.layout_home_btn_seeds).performClick();
        AppHost.idle();
        // The Seeds button must put the content list fragment on top before the tabs are awaited.
        assertTrue(Screen.top(utk) instanceof BrowseContentFragment);
        Screen.awaitShown(utk, io.utk.R.id.tabs);
        return utk;
    }

    /** Goes to the tab's page (at once: a tab tap's sliding would need frames drawn). */
    private static void selectTab(Activity activity, String title) {
        TabLayout tabs = Screen.shown(activity.getWindow().getDecorView(), io.utk.R.id.tabs);
        ViewPager pager = Screen.shown(activity.getWindow().getDecorView(), io.utk.R.id.pager);
        // The loop has no break: with two tabs of the same title the last one wins, and an unknown
        // title leaves the pager where it was.
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // contentEquals compares the tab's CharSequence text by its characters.
            if (title.contentEquals(tabs.getTabAt(i).getText())) {
                pager.setCurrentItem(i, false);
            }
        }
        AppHost.idle();
    }
}
