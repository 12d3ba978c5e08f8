/*
 * Drives the rating prompt through the stored start count and the stored time it was last shown.
 * Each test writes the start count, launches as a signed-in user and reads the latest dialog. The
 * latest dialog staying the same object after a later start is how the tests show that no new
 * prompt appeared.
 */
package io.utk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.RatingBar;

import io.utk.creator.skin.R;
import io.utk.testing.AppHost;
import io.utk.testing.AppTest;
import io.utk.testing.Screen;
import io.utk.ui.activity.UTKActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** After 20 starts the app asks for a rating, then every two days until answered. */
public class RateUtilsTest extends AppTest {

    @Test
    public void twentiethStartAsksForARatingAndALowOneOffersTheContactForm() throws Exception {
        UTKActivity utk = startAfter(20);
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        // 2.5 stars counts as low, so confirming leads to a contact dialog instead of the store.
        rate(rate, 2.5f);
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();

        AlertDialog contact = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(rate, contact);
        assertTrue(contact.isShowing());
        assertEquals(utk.getString(R.string.rate_dialog_contact_positive),
                contact.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        contact.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The contact button starts no activity in this setup.
        assertNull(shadowOf(utk).getNextStartedActivity());
    }

    @Test
    public void fourStarsOpenTheStore() throws Exception {
        UTKActivity utk = startAfter(20);
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        rate(rate, 4f);
        rate.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();

        Intent store = shadowOf(utk).getNextStartedActivity();
        // 4 stars open the app's store page, sent to the store app by package.
        assertEquals("market://details?id=io.utk.creator.skin", store.getDataString());
        assertEquals("com.android.vending", store.getPackage());
        // Answered: never asked again
        AppHost.start(new Intent(utk, UTKActivity.class));
        assertSame(rate, ShadowDialog.getLatestDialog());
    }

    @Test
    public void notBeforeTwentyStartsAndAfterLaterOnlyTwoDaysOn() throws Exception {
        UTKActivity utk = startAfter(19);
        // After 19 starts no dialog is shown at all.
        assertNull(ShadowDialog.getLatestDialog());

        PreferenceUtils.save(utk, "start_count", 20);
        AppHost.start(new Intent(utk, UTKActivity.class));
        AlertDialog rate = (AlertDialog) ShadowDialog.getLatestDialog();
        // The neutral button puts the prompt off without answering it.
        rate.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppHost.idle();
        AppHost.start(new Intent(utk, UTKActivity.class));
        // An immediate restart shows no new prompt.
        assertSame(rate, ShadowDialog.getLatestDialog());

        // Two days on (the app reads the wall clock)
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(utk);
        // Moving rd_last_shown back 2 days (172,800,000 ms) makes the prompt due again without
        // waiting.
        prefs.edit().putLong("rd_last_shown", prefs.getLong("rd_last_shown", 0) - Duration.ofDays(2).toMillis()).commit();
        AppHost.start(new Intent(utk, UTKActivity.class));
        assertNotSame(rate, ShadowDialog.getLatestDialog());
    }

    /** A signed-in user's start after `starts` earlier ones. */
    private UTKActivity startAfter(int starts) throws Exception {
        // Written to the preferences before launch, so the app reads this count when it starts.
        PreferenceUtils.save(RuntimeEnvironment.getApplication(), "start_count", starts);
        return launchAs("Rater");
    }

    private static void rate(Dialog dialog, float stars) {
        Screen.find(dialog.getWindow().getDecorView(), RatingBar.class).setRating(stars);
    }
}
