/*
 * Drives the upload screen end to end, one content type per test, under Robolectric. Each test
 * signs in and opens the type's tab through openTab, which stores the tab's form view in form. It
 * then fills fields with type, presses buttons with tap and submit, and answers dialogs with
 * choose, tags and alert. Validation text is read back from TextInputLayout errors, alerts and
 * toasts right after each submit. A successful upload is confirmed by uploaded, which waits for
 * the new content's page and fetches the stored record. Then version compares the server's md5 of
 * the stored file with the md5 of the local file.
 */
package io.utk.ui.features.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import io.utk.R;
import io.utk.content.ContentUtil;
import io.utk.content.MapUtil;
import io.utk.content.model.Country;
import io.utk.testing.AppHost;
import io.utk.testing.AppTest;
import io.utk.testing.DecodeFileAsStream;
import io.utk.testing.Pictures;
import io.utk.testing.Screen;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.features.home.HomeFragment;
import io.utk.ui.fragment.ContentViewFragmentStatic;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Uploads from the drawer's "Upload", one tab per content type. */
@Config(shadows = DecodeFileAsStream.class)
public class AddContentTest extends AppTest {

    /**
     * Activity launched by openTab. uploaded, Pictures.pick and Screen.top all work through it.
     */
    private UTKActivity utk;
    /**
     * Root view of the selected tab's form fragment, set by openTab. type, error and tap all
     * search inside it, so openTab must run before any of them.
     */
    private View form;

    @Test
    public void mapFromTheWorldsWithScreenshotsAndTagsOpensItsPage() throws Exception {
        // level.dat gets 8000 random bytes. levelname.txt beside it gives the world the label that
        // choose("Sky Island") looks for in the world chooser below.
        File world = file(new File(MapUtil.MAP_DIRECTORY, "world1/level.dat"), 8000);
        Files.write(new File(world.getParentFile(), "levelname.txt").toPath(), "Sky Island".getBytes());
        Pictures.image("Pictures/a.png", 800, 400);
        Pictures.image("Pictures/b.png", 800, 400);
        // At 300x300 this is the picture the picker later refuses. a.png and b.png at 800x400 are
        // kept, which is why two screenshots reach the server.
        Pictures.image("Pictures/small.png", 300, 300);
        openTab(1);

        // What every type asks first, one message at a time
        submit();
        assertEquals("Please enter a name.", error(R.id.layout_add_content_name));
        type(R.id.layout_add_content_name, "Sky");
        // "Sky" has 3 characters, under the 6-character floor given in the next message.
        submit();
        assertEquals("Must be between 6 and 100 characters long.", error(R.id.layout_add_content_name));
        type(R.id.layout_add_content_name, "Sky Island Map");
        submit();
        assertEquals("Please enter a description.", error(R.id.layout_add_content_description));
        type(R.id.layout_add_content_description, "An island high in the sky.");
        submit();
        // Name and description now pass. With no screenshots and no world chosen yet, the
        // screenshot count of 0 is what gets reported.
        assertEquals("Please choose at least 2 screenshots (you have 0).", alert());

        // The world, compressed; the screenshots, one of them too small
        tap(R.id.layout_add_content_file_choose_btn);
        choose("Sky Island");
        TextView path = form.findViewById(R.id.layout_add_content_file_path);
        // Compression finishes off the main thread, so idling the looper is not enough. The wait
        // polls the path text until the world1.map name appears.
        AppHost.await("the map compressed", () -> path.getText().toString().contains("world1.map"));
        tap(R.id.layout_add_content_screenshot_btn);
        Pictures.pick(utk, "a.png", "small.png", "b.png");
        // alert also closes the warning. Only a.png and b.png remain picked.
        assertTrue(alert().startsWith("These images are not valid:"));

        // No tag chosen: asked again; then one
        submit();
        // With no rows given, tags only presses OK, leaving the selection empty.
        tags();
        assertEquals("Select between 1 and 4 Tags.", ShadowToast.getTextOfLatestToast());
        // Row index 2 is the third row; the stored record's first tag comes back as 3.
        tags(2);

        // OK with one tag sends the upload; uploaded waits for the page named after it.
        JSONObject map = uploaded(utk, "maps", "Sky Island Map");
        assertEquals("An island high in the sky.", map.getString("description"));
        assertEquals(3, map.getJSONArray("tags").getInt(0));
        assertEquals(2, map.getJSONArray("screenshots").length());
        // The path view shows the file path followed by a space and a parenthesised suffix. The
        // regex cuts from the first " (" to the end, so "…/world1.map (…)" becomes "…/world1.map".
        File compressed = new File(path.getText().toString().replaceFirst(" \\(.*", ""));
        // The type number passed to version is the same as the tab number given to openTab, here 1
        // for maps. The newest stored version must hash like the compressed file.
        assertEquals(md5(compressed), version(1, map));
    }

    @Test
    public void modFolderIsCompressedAndUploadedAfterATooSmallFile() throws Exception {
        // A 2000-byte main.js inside a Rockets folder in the mod directory. Choosing the folder
        // later makes the app compress it.
        file(new File(ContentUtil.MOD_DIRECTORY, "Rockets/main.js"), 2000);
        // A 10-byte file under Download, reached through the sdcard browser rows below, and
        // refused as a mod.
        file(new File(Environment.getExternalStorageDirectory(), "Download/tiny.js"), 10);
        openTab(2);
        // Adds screenshots s1.png and s2.png.
        fillCommon("Rocket Mod", 1);

        tap(R.id.layout_add_content_file_choose_btn);
        choose("Pick from sdcard");
        choose("Download");
        choose("tiny.js");
        // The chosen file is judged only after the tag dialog is answered: submit, row 0, then the
        // alert.
        submit();
        tags(0);
        assertEquals("Something is wrong with your selected Mod, please try choosing one again.", alert());

        tap(R.id.layout_add_content_file_choose_btn);
        choose("Rockets");
        TextView path = form.findViewById(R.id.layout_add_content_file_path);
        // Choosing the folder starts compression to Rockets.zip; the wait polls the path text for
        // that name.
        AppHost.await("the mod compressed", () -> path.getText().toString().contains("Rockets.zip"));
        // No tag dialog is answered on this second submit; the upload goes straight through to the
        // content page.
        submit();
        JSONObject mod = uploaded(utk, "mods", "Rocket Mod");
        assertEquals(1, mod.getInt("format"));
        assertEquals(md5(new File(path.getText().toString().replaceFirst(" \\(.*", ""))), version(2, mod));
    }

    @Test
    public void seedNeedsItsNumber() throws Exception {
        openTab(3);
        // Adds screenshots s3.png and s4.png.
        fillCommon("Village Seed", 3);
        submit();
        tags(0);
        // The seed's error is set only after the tag dialog, like the file checks of the other
        // types.
        assertEquals("Enter your Seed here", error(R.id.layout_add_content_seed));
        // A negative ten-digit value, returned by the server as the same string.
        type(R.id.layout_add_content_seed, "-1234567890");
        submit();
        assertEquals("-1234567890", uploaded(utk, "seeds", "Village Seed").getString("seed"));
    }

    @Test
    public void serverNeedsIpAndPortAndTakesABannerAndCountry() throws Exception {
        // 600x150 is the banner taken with a warning below; 900x300 is the one finally uploaded.
        Pictures.image("Pictures/narrow.png", 600, 150);
        File banner = Pictures.image("Pictures/banner.png", 900, 300);
        openTab(4);
        fillCommon("Sky Server", 5);
        submit();
        tags(0);
        // A single submit sets both the IP and port errors, whereas name and description failed
        // one per submit.
        assertEquals("Enter the Server IP/hostname/domain here", error(R.id.layout_add_content_server_ip));
        assertEquals("Enter the port here", error(R.id.layout_add_content_server_port));
        type(R.id.layout_add_content_server_ip, "play.sky.example");
        type(R.id.layout_add_content_server_port, "19132");

        // A banner lower than 200 px is taken with a warning, and refused at submit
        tap(R.id.layout_add_content_server_banner_btn);
        Pictures.pick(utk, "narrow.png");
        assertEquals("This banner is too small.", alert());
        // The narrow banner stays attached after the warning, so submit refuses it with the fuller
        // rule message.
        submit();
        assertEquals("The banner must be a jpg/jpeg, png or gif file and the resolution should be between 250 and 10000", alert());
        tap(R.id.layout_add_content_server_banner_btn);
        Pictures.pick(utk, "banner.png");

        // The country list holds Country objects; choose matches them by getName.
        tap(R.id.layout_add_content_server_country_btn);
        choose("Germany");
        assertEquals("Germany", ((Button) form.findViewById(R.id.layout_add_content_server_country_btn)).getText().toString());
        submit();
        JSONObject server = uploaded(utk, "servers", "Sky Server");
        assertEquals("play.sky.example", server.getString("ip"));
        assertEquals(19132, server.getInt("port"));
        // The country is stored as its two-letter code, not as the label shown on the button.
        assertEquals("de", server.getString("country"));
        // The record holds a new URL for the banner. The bytes fetched from it must hash like the
        // local file, so the upload kept the image byte for byte.
        assertTrue(server.getString("banner").startsWith("http://s.blockcdn.example/"));
        assertEquals(md5(banner), md5(get(server.getString("banner"))));
    }

    @Test
    public void leavingWhileTheCountrysFlagLoadsGoesBack() throws Exception {
        openTab(4);
        tap(R.id.layout_add_content_server_country_btn);
        // Frames follow the wall clock: the screen's exit animation ends and the screen is gone
        ShadowChoreographer.setPaused(false);
        // The first row is clicked directly, not through choose, so no looper idle runs before the
        // back press. The flag reply is still pending when the screen closes.
        Screen.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).performItemClick(null, 0, 0);
        utk.onBackPressed();
        // Two seconds of wall-clock time let the late reply arrive after the screen has gone. The
        // test then requires the home screen still to be on top.
        long later = System.currentTimeMillis() + 2000;
        AppHost.await("the flag's reply", () -> System.currentTimeMillis() > later);
        assertTrue(Screen.top(utk) instanceof HomeFragment);
    }

    @Test
    public void skinMustBeAValidSkinAndNeedsNoScreenshots() throws Exception {
        // 128x64 is refused as a skin; the 64x64 one is accepted, as the two submits below show.
        Pictures.image(new File(ContentUtil.SKIN_DIRECTORY, "Wide.png"), 128, 64);
        File skin = Pictures.image(new File(ContentUtil.SKIN_DIRECTORY, "Knight.png"), 64, 64);
        openTab(5);
        // No fillCommon here, since skins take no screenshots; only name and description are
        // typed.
        type(R.id.layout_add_content_name, "Knight Skin");
        type(R.id.layout_add_content_description, "A knight in shining armour.");
        tap(R.id.layout_add_content_file_choose_btn);
        choose("Wide");
        submit();
        // Row 0 answers the tag dialog, after which the chosen skin file is judged.
        tags(0);
        assertEquals("Your selected Skin is invalid.", alert());

        tap(R.id.layout_add_content_file_choose_btn);
        choose("Knight");
        // No tag dialog is answered again. The stored version must be the PNG byte for byte.
        submit();
        assertEquals(md5(skin), version(5, uploaded(utk, "skins", "Knight Skin")));
    }

    @Test
    public void texturePackNeedsAZipAndAResolutionPowerOfTwo() throws Exception {
        // Each archive holds one entry, pack.txt. Broken.zip wraps 10 random bytes and is refused;
        // Smooth.zip wraps 4000 and is accepted.
        zip(new File(ContentUtil.TEXTUREPACK_DIRECTORY, "Broken.zip"), 10);
        File pack = zip(new File(ContentUtil.TEXTUREPACK_DIRECTORY, "Smooth.zip"), 4000);
        openTab(6);
        fillCommon("Smooth Textures", 7);
        tap(R.id.layout_add_content_file_choose_btn);
        choose("Broken");
        submit();
        tags(0);
        assertEquals("The selected Texture Pack is invalid.", alert());

        tap(R.id.layout_add_content_file_choose_btn);
        choose("Smooth");
        submit();
        // The resolution is checked only once a valid pack is chosen; an empty field gives
        // "Resolution missing".
        assertEquals("Resolution missing", error(R.id.layout_add_content_texturepack_resolution));
        type(R.id.layout_add_content_texturepack_resolution, "2048");
        submit();
        // 2048 is a power of two yet is refused with a different message, so another bound is
        // checked before the power-of-two rule.
        assertEquals("Invalid resolution", error(R.id.layout_add_content_texturepack_resolution));
        type(R.id.layout_add_content_texturepack_resolution, "24");
        TextView mirror = form.findViewById(R.id.layout_add_content_texturepack_resolution_mirror);
        // 24 is not a power of two. The mirror label already shows the rule after typing alone,
        // before any submit.
        assertEquals("Must be a power of 2 (e.g. 16 or 32)", mirror.getText().toString());
        submit();
        assertEquals("Must be a power of 2 (e.g. 16 or 32)", error(R.id.layout_add_content_texturepack_resolution));
        type(R.id.layout_add_content_texturepack_resolution, "32");
        // 32 passes, and the mirror shows it prefixed with x.
        assertEquals("x32", mirror.getText().toString());
        submit();
        JSONObject texturePack = uploaded(utk, "texturepacks", "Smooth Textures");
        assertEquals(32, texturePack.getInt("resolution"));
        assertEquals(md5(pack), version(6, texturePack));
    }

    @Test
    public void blogTabNeedsNeitherTagsNorScreenshots() throws Exception {
        // Tab 7 is the last of the seven tabs openTab waits for.
        openTab(7);
        type(R.id.layout_add_content_name, "News of the week");
        type(R.id.layout_add_content_description, "Three new maps and a server.");
        // The video field is hidden on the blog form.
        assertEquals(View.GONE, form.findViewById(R.id.layout_add_content_video).getVisibility());
        submit();
        JSONObject blog = uploaded(utk, "blogs", "News of the week");
        assertEquals("Three new maps and a server.", blog.getString("description"));
        // Stored with an empty screenshot list, and no tag dialog was ever answered.
        assertEquals(0, blog.getJSONArray("screenshots").length());
    }

    /** Signs in, opens the drawer's "Upload" and taps the type's tab. */
    private void openTab(int type) throws Exception {
        // signIn runs before launch, so the activity starts already signed in.
        signIn("Uploader", "secret12");
        utk = (UTKActivity) AppHost.launch();
        Screen.navigate(utk, R.id.navigation_upload);
        View tabs = Screen.top(utk).getView();
        TabLayout tabLayout = tabs.findViewById(io.utk.creator.skin.R.id.tabs);
        // Tabs are added after the screen opens. Waiting for all 7 keeps getTabAt from returning
        // null for a later index.
        AppHost.await("the tabs", () -> tabLayout.getTabCount() == 7);
        // type is 1-based while tab and page indexes are 0-based, so openTab(4) selects index 3.
        tabLayout.getTabAt(type - 1).select();
        AppHost.idle();
        ViewPager pager = tabs.findViewById(io.utk.creator.skin.R.id.pager);
        // instantiateItem on a FragmentStatePagerAdapter returns the fragment it already holds for
        // that position, so this is the form on screen rather than a new copy.
        form = ((Fragment) ((FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, type - 1)).getView();
    }

    /** Name, description and the two screenshots every type but skins and blogs needs. */
    private void fillCommon(String name, int screenshotsFrom) throws Exception {
        type(R.id.layout_add_content_name, name);
        type(R.id.layout_add_content_description, "All about " + name + ".");
        // fillCommon(..., 3) creates s3.png and s4.png at 640x360 and then picks both.
        Pictures.image("Pictures/s" + screenshotsFrom + ".png", 640, 360);
        Pictures.image("Pictures/s" + (screenshotsFrom + 1) + ".png", 640, 360);
        tap(R.id.layout_add_content_screenshot_btn);
        Pictures.pick(utk, "s" + screenshotsFrom + ".png", "s" + (screenshotsFrom + 1) + ".png");
    }

    private void type(int id, String text) {
        ((TextInputLayout) form.findViewById(id)).getEditText().setText(text);
    }

    private String error(int id) {
        // String.valueOf turns a missing error into the text "null", so an unexpected pass fails
        // as a mismatch rather than a NullPointerException.
        return String.valueOf(((TextInputLayout) form.findViewById(id)).getError());
    }

    private void tap(int id) {
        form.findViewById(id).performClick();
        // Draining the main looper after the click lets the dialogs, toasts and screen changes it
        // starts exist before the next lookup.
        AppHost.idle();
    }

    private void submit() {
        tap(R.id.layout_add_content_submit_btn);
    }

    /** The tag dialog: ticks the rows and presses OK. */
    private static void tags(int... rows) {
        // The newest dialog is taken as the tag dialog, so this must be called right after the
        // submit that opens it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int row : rows) {
            // Each row is clicked by position; passing a row twice would click it twice.
            dialog.getListView().performItemClick(null, row, row);
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
    }

    /** Waits for the new content's page to show its name; the content as the server serves it. */
    public static JSONObject uploaded(UTKActivity utk, String section, String name) throws Exception {
        // The fragment type alone is not enough: its view may still be null, and the name text
        // must match the content just sent.
        AppHost.await("the new content's page", () -> Screen.top(utk) instanceof ContentViewFragmentStatic && Screen.top(utk).getView() != null
                && name.equals(((TextView) Screen.top(utk).getView().findViewById(R.id.layout_view_content_name)).getText().toString()));
        // The content page's fragment tag is used as the id in the lookup path. The reply holds an
        // array under the section name, and its first record is returned.
        return new JSONObject(post("http://api.contenthub.example/" + section + "/" + Screen.top(utk).getTag()))
                .getJSONArray(section).getJSONObject(0);
    }

    /** The md5 of the newest file version the server keeps of the content. */
    private static String version(int type, JSONObject content) throws Exception {
        // Asks for the content's versions by type number and id; the first entry's md5 is
        // returned.
        return new JSONObject(post("http://api.contenthub.example/" + type + "/" + content.getLong("id") + "/versions"))
                .getJSONArray("versions").getJSONObject(0).getString("md5");
    }

    /** The text of the alert on top, which is then closed. */
    static String alert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The message is read before dismiss, since the dialog's views are used to find it.
        String text = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.dismiss();
        AppHost.idle();
        return text;
    }

    /** Taps the row with that label in the list of the dialog on top. */
    static void choose(String label) {
        ListView list = Screen.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        // Rows are matched by Country name or else by String.valueOf, so any item whose toString
        // gives the label works; the first match wins.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (label.equals(item instanceof Country ? ((Country) item).getName() : String.valueOf(item))) {
                list.performItemClick(null, i, i);
                AppHost.idle();
                return;
            }
        }
        // Reaching here means no row had the label, so the test fails naming it.
        throw new AssertionError("No row " + label);
    }

    private static File file(File file, int size) throws Exception {
        file.getParentFile().mkdirs();
        byte[] data = new byte[size];
        // Seeding Random with the size gives the same bytes for the same size on every run. mkdirs
        // above creates any missing parent folders.
        new Random(size).nextBytes(data);
        Files.write(file.toPath(), data);
        return file;
    }

    private static File zip(File file, int size) throws Exception {
        file.getParentFile().mkdirs();
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            // A single entry, pack.txt, holding size seeded random bytes.
            out.putNextEntry(new ZipEntry("pack.txt"));
            out.write(data);
        }
        return file;
    }

    private static byte[] get(String url) throws Exception {
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            // Reads the whole body; readAllBytes needs Java 9 or later.
            return in.readAllBytes();
        }
    }

    static String md5(File file) throws Exception {
        return md5(Files.readAllBytes(file.toPath()));
    }

    private static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            // %02x on a byte boxes it to Byte, and Formatter prints a negative Byte as its
            // unsigned value, so 0xAB gives "ab". The result is always 32 lowercase hex digits.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
