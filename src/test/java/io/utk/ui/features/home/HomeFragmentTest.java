/*
 * Checks Home's feed as a guest. Uploads are put on the test server, and the feed's random source
 * is fixed through the seed of the shared Random in NumberUtils. The feed is then read and opened.
 * The seed is set before the guest's Home is launched, so the feed's draws come from the fixed
 * sequence.
 */
package io.utk.ui.features.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;

import io.utk.testing.AppHost;
import io.utk.testing.AppTest;
import io.utk.testing.Screen;
import io.utk.testing.Uploader;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.fragment.ContentViewFragmentStatic;
import io.utk.util.NumberUtils;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.Test;

/** Home and its feed, a random pick of new uploads. */
public class HomeFragmentTest extends AppTest {

    @Test
    public void theFeedShowsNewUploadsThatOpenTheirPage() throws Exception {
        new Uploader("Creator").upload("seeds", "name", "Village Seed", "description", "A village at spawn", "seed", "424242");
        feedPicksTheFirstPageOfNewSeeds();
        UTKActivity utk = Screen.asGuest();

        RecyclerView feed = utk.findViewById(io.utk.R.id.layout_home_recycler_view);
        AppHost.await("the feed", () -> feed.getAdapter() != null);
        // The feed sits inside a nested scroll view; scrolling to its top brings its rows on
        // screen so their texts can be found.
        utk.findViewById(io.utk.R.id.layout_home_nested_scroll_view).scrollTo(0, feed.getTop());
        Screen.awaitText(utk, "Village Seed");
        feed.getChildAt(0).performClick();
        AppHost.idle();

        assertTrue(Screen.top(utk) instanceof ContentViewFragmentStatic);
        Screen.awaitText(utk, "CREATOR");
        assertTrue(Screen.texts(utk).contains("Village Seed"));
    }

    @Test
    public void aLargerBatchAddsNineOfIt() throws Exception {
        Uploader creator = new Uploader("Creator");
        for (int i = 1; i <= 12; i++) {
            creator.upload("seeds", "name", "Seed number " + i, "description", "Seed", "seed", Integer.toString(i));
        }
        feedPicksTheFirstPageOfNewSeeds();
        UTKActivity utk = Screen.asGuest();

        RecyclerView feed = utk.findViewById(io.utk.R.id.layout_home_recycler_view);
        AppHost.await("the feed", () -> feed.getAdapter() != null);
        // Of 12 new seeds the feed keeps 9.
        assertEquals(9, feed.getAdapter().getItemCount());
    }

    /** The feed draws its source at random: here the seeds' new list (the 17th of 21 sources), page 1. */
    private static void feedPicksTheFirstPageOfNewSeeds() throws Exception {
        long seed = 0;
        // Seeds are tried from 0 upward until the first two draws of a Random give 16 of 21
        // choices, the 17th source, and 0 of 5, which stands for page 1.
        while (true) {
            Random random = new Random(seed);
            if (random.nextInt(21) == 16 && random.nextInt(5) == 0) {
                break;
            }
            seed++;
        }
        Field field = NumberUtils.class.getDeclaredField("random");
        field.setAccessible(true);
        ((Random) field.get(null)).setSeed(seed);
    }
}
