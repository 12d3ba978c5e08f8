/*
 * Drives the upload editor end to end as a signed-in uploader. Each test seeds an upload on the
 * test server, opens it from Home and enters its Edit tabs, then checks both the screen's reaction
 * and what the server stored. The helpers share two fields that must be set in order: edit() sets
 * the activity, and the seeding step sets the id that stored(), the versions path and the download
 * URL are built from. The mod tests go one tab further, to the New Version page, where a folder
 * picked from the mod directory is zipped and submitted with a version number and a changelog.
 */
package io.utk.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.EditText;
import android.widget.TextView;

import io.utk.content.ContentUtil;
import io.utk.testing.AppHost;
import io.utk.testing.ContentJobTest;
import io.utk.testing.Pictures;
import io.utk.testing.Screen;
import io.utk.testing.Uploader;
import io.utk.ui.activity.UTKActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.ZipInputStream;

/** Editing an upload and adding a new version, from the upload's page through its Edit tabs. */
public class EditContentTabsTest extends ContentJobTest {

    /**
     * Activity launched by edit(); top(), click() targets and the image picker all read it, so it
     * must be set before any of them run.
     */
    private UTKActivity utk;
    /**
     * Server id of the upload under test, assigned by whichever seeding step runs first; stored()
     * reads a meaningful record only after that.
     */
    private long id;

    /** Bobby's upload of that name (made already), opened from Home's button, then its Edit tabs. */
    private Fragment edit(int homeButton, String name) throws Exception {
        utk = launchAs("Bobby");
        Fragment page = openFromHome(utk, homeButton, name);
        click(page, io.utk.R.id.layout_view_content_btn_edit);
        // Both conditions are needed: the tabs fragment can be on top before its children attach,
        // and an EditContentFragment without a view would make the click() calls that follow fail.
        AppHost.await("the edit tab", () -> top(utk) instanceof EditContentTabs && top(utk).getChildFragmentManager()
                .getFragments().stream().anyMatch(f -> f instanceof EditContentFragment && f.getView() != null));
        // The first EditContentFragment child is the edit page; the New Version page is a
        // different child, looked up separately in the mod helper.
        return top(utk).getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof EditContentFragment).findFirst().get();
    }

    /**
     * The id is assigned before edit() runs, so stored() can read this seed's record once the edit
     * page is open.
     */
    private Fragment editSeed() throws Exception {
        id = seed(new Uploader("Bobby"), "Village Seed");
        return edit(io.utk.R.id.layout_home_btn_seeds, "Village Seed");
    }

    private JSONObject stored(String section) throws Exception {
        // For example, section "seeds" and id 42 read "/seeds/42" and take element 0 of its
        // "seeds" array, so one helper serves seeds, servers and mods.
        return new JSONObject(read("/" + section + "/" + id)).getJSONArray(section).getJSONObject(0);
    }

    /** Two images on the device's storage, then the picker the app asked for, returning the chosen ones. */
    private void pickImages(String... names) throws Exception {
        // Both files are written whatever names are passed, so a test that picks one still has two
        // images on storage to choose from.
        Pictures.image("Pictures/a.png", 64, 36);
        Pictures.image("Pictures/b.png", 64, 36);
        // A cancelled pick would leave the page unchanged, and the toast waits that follow would
        // time out rather than fail here.
        assertEquals(Activity.RESULT_OK, shadowOf(Pictures.pick(utk, names)).getResultCode());
    }

    @Test
    public void renameAnUpload() throws Exception {
        Fragment tab = editSeed();
        click(tab, io.utk.R.id.layout_edit_content_name);
        // The name dialog's only EditText comes prefilled with the stored name, which is checked
        // before it is replaced.
        EditText field = Screen.all(Screen.dialog().getWindow().getDecorView(), EditText.class).get(0);
        assertEquals("Village Seed", field.getText().toString());
        field.setText("Village Seed II");
        Screen.press(DialogInterface.BUTTON_POSITIVE);
        Screen.awaitToast("Updated name");
        // The rename is confirmed on the server's record, not only by the toast.
        assertEquals("Village Seed II", stored("seeds").getString("name"));
        AppHost.idle();
        // Once the queued work runs, the edit tabs are gone and the upload's own page is back on
        // top.
        assertTrue(top(utk) instanceof ContentViewFragmentStatic);
    }

    @Test
    public void anEmptyFieldOrABadVideoLinkChangesNothing() throws Exception {
        Fragment tab = editSeed();
        click(tab, io.utk.R.id.layout_edit_content_description);
        type("");
        Screen.press(DialogInterface.BUTTON_POSITIVE);
        // The empty check happens on the device: a toast, and no request is sent.
        assertEquals("Field may not be empty", ShadowToast.getTextOfLatestToast());

        click(tab, io.utk.R.id.layout_edit_content_video);
        type("https://videos.example/watch/1");
        Screen.press(DialogInterface.BUTTON_POSITIVE);
        // A non-empty link does reach the server, which refuses it with an error dialog whose text
        // ends with code 400.
        AppHost.await("the refusal", () -> texts(Screen.dialog().getWindow().getDecorView())
                .contains("That is not a YouTube link.\n\nError Code: 400"));
        // Neither refusal may change the record: the description stays as seeded and the video id
        // stays empty.
        assertEquals("A seed with a village.", stored("seeds").getString("description"));
        assertEquals("", stored("seeds").getString("video_id"));
    }

    @Test
    public void newScreenshotsThroughTheImagePicker() throws Exception {
        Fragment tab = editSeed();
        click(tab, io.utk.R.id.layout_edit_content_screenshot);
        pickImages("a.png", "b.png");
        Screen.awaitToast("Updated Screenshots");
        // Two picked images give exactly two screenshots on the record.
        assertEquals(2, stored("seeds").getJSONArray("screenshots").length());
    }

    @Test
    public void aServersNewBannerThroughTheImagePicker() throws Exception {
        // A server upload is seeded with its own banner file, so there is an old banner URL to
        // compare against.
        id = new Uploader("Bobby").upload("servers", "banner", Map.entry("old.png", Pictures.PNG),
                "name", "Sky Server", "description", "Islands.", "ip", "127.0.0.1", "port", "19132");
        String old = stored("servers").getString("banner");
        Fragment tab = edit(io.utk.R.id.layout_home_btn_servers, "Sky Server");
        click(tab, io.utk.R.id.layout_edit_content_choose_server_banner);
        pickImages("a.png");
        // The chosen banner is previewed on the page before its upload finishes.
        assertTrue(tab.getView().findViewById(io.utk.R.id.layout_edit_content_server_banner).isShown());
        Screen.awaitToast("Updated banner");
        String banner = stored("servers").getString("banner");
        // Passing the URL as the message prints it on failure; the new banner must be on the CDN's
        // banners path and must differ from the seeded one.
        assertTrue(banner, banner.startsWith("http://s.blockcdn.example/banners/") && !banner.equals(old));
    }

    /** Bobby's mod (version 1.0.0), its "New Version" tab, and a mod folder picked from the device's UTK/mods. */
    private Fragment newVersionOfAPickedModFolder() throws Exception {
        // The mod starts at version 1.0.0, which any new version has to exceed.
        id = new Uploader("Bobby").upload("mods", "mod", Map.entry("tnt.js", "// more tnt".getBytes()), "name", "More TNT", "description", "Boom.");
        File folder = new File(ContentUtil.MOD_DIRECTORY, "MoreTNT");
        folder.mkdirs();
        // The manifest makes the folder non-empty, so the zip has an entry to check after
        // download.
        Files.write(new File(folder, "manifest.json").toPath(), "{\"name\":\"More TNT\"}".getBytes());
        edit(io.utk.R.id.layout_home_btn_mods, "More TNT");
        // Page 1 of the edit pager holds the New Version tab; idle() lets its fragment attach
        // before it is searched for.
        Screen.all(top(utk).getView(), ViewPager.class).get(0).setCurrentItem(1);
        AppHost.idle();
        Fragment tab = top(utk).getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof UpdateContentFragment).findFirst().get();
        click(tab, io.utk.R.id.layout_update_content_file_choose_btn);
        choose("MoreTNT");
        TextView path = tab.getView().findViewById(io.utk.R.id.layout_update_content_file_path);
        // The label shows the zip's name followed by a parenthesised part only once zipping is
        // done, so this await marks the end of that background work.
        AppHost.await("the zipped folder", () -> path.getText().toString().contains("MoreTNT.zip ("));
        return tab;
    }

    /**
     * Fills major, minor and patch, then the changelog, whose layout is a container holding the
     * EditText, and submits; the caller checks whatever follows.
     */
    private static void version(Fragment tab, String major, String minor, String patch, String changelog) {
        ((EditText) tab.getView().findViewById(io.utk.R.id.layout_update_content_version_1)).setText(major);
        ((EditText) tab.getView().findViewById(io.utk.R.id.layout_update_content_version_2)).setText(minor);
        ((EditText) tab.getView().findViewById(io.utk.R.id.layout_update_content_version_3)).setText(patch);
        Screen.all(tab.getView().findViewById(io.utk.R.id.layout_update_content_changelog), EditText.class).get(0).setText(changelog);
        click(tab, io.utk.R.id.layout_update_content_submit_btn);
    }

    @Test
    public void aNewVersionFromAModFolder() throws Exception {
        Fragment tab = newVersionOfAPickedModFolder();
        version(tab, "1", "1", "0", "More explosions, bigger craters.");
        Screen.awaitToast("Updated!");

        // Entry 0 of the version list is the newest version.
        JSONObject latest = new JSONObject(read("/2/" + id + "/versions")).getJSONArray("versions").getJSONObject(0);
        assertEquals("1.1.0", latest.getString("versionName"));
        assertEquals("More explosions, bigger craters.", latest.getString("changelog"));
        assertEquals("1.2", stored("mods").getString("target_version"));
        // Fetches the file stored for exactly the new version, by its version id.
        byte[] file = new URL("http://dl.blockcdn.example/2/" + id + "/download/version=" + latest.getLong("versionId"))
                .openStream().readAllBytes();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(file))) {
            // Backslashes are normalised so an entry written with either separator compares equal;
            // the picked folder's name stays as the top directory.
            assertEquals("MoreTNT/manifest.json", zip.getNextEntry().getName().replace('\\', '/'));
        }
    }

    @Test
    public void aNewVersionNeedsAVersionAboveTheLastAndAChangelog() throws Exception {
        Fragment tab = newVersionOfAPickedModFolder();
        // An empty minor part counts as no version number and is refused on the device with a
        // toast.
        version(tab, "1", "", "0", "More explosions, bigger craters.");
        assertEquals("You have to enter a new version number", ShadowToast.getTextOfLatestToast());

        // "Short" has 5 characters, under the 10-character minimum, so the changelog field gets an
        // error and nothing is sent.
        version(tab, "1", "0", "0", "Short");
        assertEquals("You should use between 10 and 255 characters",
                Screen.all(tab.getView().findViewById(io.utk.R.id.layout_update_content_changelog), EditText.class).get(0).getError());

        // 1.0.0 passes the local checks but is not above the current 1.0.0, so the server refuses
        // it with code 400.
        version(tab, "1", "0", "0", "More explosions, bigger craters.");
        AppHost.await("the refusal", () -> texts(Screen.dialog().getWindow().getDecorView())
                .contains("The new version must be higher than 1.0.0.\n\nError Code: 400"));
        // After all three attempts the mod still has only its original version.
        assertEquals(1, new JSONObject(read("/2/" + id + "/versions")).getJSONArray("versions").length());
    }
}
