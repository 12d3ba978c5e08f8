/*
 * Checks settings the app acts on by itself: the image quality, which is kept on the activity and
 * divides the width of screenshot requests, and the language override, which takes effect when the
 * settings screen is left. Each test signs in, launches and navigates to settings through
 * openSettings(). imageQualityDialog() taps the preference and returns the dialog it opened, so it
 * can be called again to read back a saved value.
 */
package io.utk.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.NumberPicker;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import io.utk.testing.AppHost;
import io.utk.testing.AppTest;
import io.utk.testing.Pictures;
import io.utk.testing.Screen;
import io.utk.testing.Uploader;
import io.utk.ui.activity.UTKActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.util.Collection;
import java.util.Map;

/** The settings the app applies itself. */
public class SettingsFragmentTest extends AppTest {

    @Test
    public void imageQualityChosenInSettingsDividesTheListsImageSize() throws Exception {
        UTKActivity utk = openSettings();
        AlertDialog dialog = imageQualityDialog(utk);
        // A fresh install starts at quality 1.
        assertEquals(1, Screen.find(dialog.getWindow().getDecorView(), NumberPicker.class).getValue());
        Screen.find(dialog.getWindow().getDecorView(), NumberPicker.class).setValue(4);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // Once confirmed, the activity's imageQuality field holds the picked value.
        assertEquals(4, utk.imageQuality);

        // The reopened dialog starts at the saved value, so the choice was stored and is read
        // back.
        assertEquals(4, Screen.find(imageQualityDialog(utk).getWindow().getDecorView(), NumberPicker.class).getValue());
    }

    @Test
    public void languageChosenInSettingsIsTheAppsLanguageOnLeaving() throws Exception {
        UTKActivity utk = openSettings();
        settings(utk).findPreference("override_language").performClick();
        AppHost.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        AppHost.idle();
        // Picking the language does not change the running configuration; it stays English until
        // the settings are left.
        assertEquals("en", utk.getResources().getConfiguration().getLocales().get(0).getLanguage());

        // Leaving the settings applies the language. Robolectric's recreate wants the new window's
        // first frame at once: frames are no longer held for the looper's clock.
        ShadowChoreographer.setPaused(false);
        AppHost.idle();
        utk.onBackPressed();
        AppHost.idle();
        Collection<Activity> resumed = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED);
        UTKActivity recreated = (UTKActivity) resumed.iterator().next();
        // Leaving recreates the activity: the resumed one is a new instance, and it carries the
        // chosen locale.
        assertNotSame(utk, recreated);
        assertEquals("de", recreated.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void atImageQuality3AScreenshotIsAskedForAndShownAThirdAsWide() throws Exception {
        // The images are generated and read as bytes: a 64×64 skin and a 640×360 screenshot.
        byte[] skin = Files.readAllBytes(Pictures.image("knight.png", 64, 64).toPath());
        byte[] shot = Files.readAllBytes(Pictures.image("shot.png", 640, 360).toPath());
        new Uploader("Creator").upload("skins", "name", "Knight", "description", "Armour",
                "skin", Map.entry("knight.png", skin), "pics[]", Map.entry("shot.png", shot));
        UTKActivity utk = openSettings();

        // Quality 1 and then 3 are tried in one session, returning to settings at the end of each
        // pass.
        for (int quality : new int[]{1, 3}) {
            AlertDialog dialog = imageQualityDialog(utk);
            Screen.find(dialog.getWindow().getDecorView(), NumberPicker.class).setValue(quality);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Screen.navigate(utk, io.utk.R.id.navigation_home);
            utk.findViewById(io.utk.R.id.layout_home_btn_skins).performClick();
            RecyclerView list = Screen.awaitShown(utk, io.utk.R.id.layout_content_list_recycler_view);
            AppHost.await("the list", () -> list.getChildCount() > 0);
            list.getChildAt(0).performClick();
            View pager = Screen.awaitShown(utk, io.utk.R.id.layout_view_content_screenshot_viewpager);

            // The viewer asks for the screen's width (320 px) divided by the quality
            int width = 320 / quality;
            // For quality 1 the width is 320, and for 3 integer division gives 106; the shown
            // bitmap must be exactly that wide.
            AppHost.await("the screenshot " + width + " px wide", () -> Screen.find(pager, ImageView.class).getDrawable()
                    instanceof BitmapDrawable && ((BitmapDrawable) Screen.find(pager, ImageView.class).getDrawable()).getBitmap().getWidth() == width);
            // The test server's log of CDN requests must hold a screenshot request with w set to
            // that width, so the width went into the URL and not only into scaling.
            assertTrue(server.cdnRequests().stream().anyMatch(path -> path.matches("/screenshots/\\d+\\?w=" + width)));
            Screen.navigate(utk, io.utk.R.id.navigation_settings);
        }
    }

    private UTKActivity openSettings() throws Exception {
        signIn("Settler", "secret123");
        UTKActivity utk = (UTKActivity) AppHost.launch();
        Screen.navigate(utk, io.utk.R.id.navigation_settings);
        return utk;
    }

    private static SettingsFragment settings(UTKActivity utk) {
        // The settings fragment is whatever sits in the activity's main container.
        return (SettingsFragment) utk.getSupportFragmentManager().findFragmentById(io.utk.R.id.activity_utk_container);
    }

    private static AlertDialog imageQualityDialog(UTKActivity utk) {
        settings(utk).findPreference("image_quality").performClick();
        AppHost.idle();
        // idle() lets the dialog show, so the latest dialog is the one this click opened.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
