/*
 * Opens content pages from Home's category lists as a guest and checks what the page and its Get
 * button do for each content type. Maps show screenshots, a video, recommendations and versions,
 * and Get unzips them into the game's worlds folder. Script mods are saved and handed to another
 * app by intent. Seeds are copied to the clipboard. Servers are added to the game's server list
 * only once. Uploads reach the test server through Uploader. Results are read from Robolectric's
 * shadows and from external-storage files. openFirst opens the newest item, and get presses Get
 * once the latest version is known.
 */
package io.utk.ui.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import io.utk.testing.AppHost;
import io.utk.testing.AppTest;
import io.utk.testing.Pictures;
import io.utk.testing.Screen;
import io.utk.testing.Uploader;
import io.utk.ui.activity.UTKActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** A content page (opened from its category's list) and what its "Get" button does. */
public class ContentViewFragmentStaticTest extends AppTest {

    @Test
    public void aPageShowsScreenshotsVideoRecommendationsAndVersions() throws Exception {
        Uploader creator = new Uploader("Creator");
        server.setRank("Creator", 4);
        creator.upload("maps", "name", "Floating Castle", "description", "A castle", "pics[]", Map.entry("castle.png", Pictures.PNG),
                "map", Map.entry("castle.zip", world("Castle")));
        creator.upload("maps", "name", "Sky Islands", "description", "Islands in the sky", "video_id", "https://youtu.be/abcdefghijk",
                "pics[]", Map.entry("one.png", Pictures.PNG), "pics[]", Map.entry("two.png", Pictures.PNG), "map", Map.entry("sky.zip", world("Sky")));
        // Registers the package with Robolectric's package manager before the page opens, so the
        // video check runs with it installed.
        install("com.google.android.youtube");
        UTKActivity utk = Screen.asGuest();
        // The newest upload, Sky Islands, is the first row, and the other map becomes its only
        // recommendation.
        View page = openFirst(utk, io.utk.R.id.layout_home_btn_maps);

        assertTrue(Screen.texts(utk).contains("Sky Islands"));
        ViewPager screenshots = page.findViewById(io.utk.R.id.layout_view_content_screenshot_viewpager);
        // Two pics[] entries give two screenshot pages.
        assertEquals(2, screenshots.getAdapter().getCount());
        page.findViewById(io.utk.R.id.layout_view_content_video_thumbnail_overlay).performClick();
        Intent video = shadowOf(utk).getNextStartedActivity();
        assertEquals("https://youtu.be/abcdefghijk", video.getDataString());

        RecyclerView recommended = page.findViewById(io.utk.R.id.layout_view_content_vertical_recycler_view);
        // Waits for exactly one row, which must be Floating Castle.
        AppHost.await("the recommendations", () -> recommended.isShown() && recommended.getChildCount() == 1);
        TextView recommendation = recommended.getChildAt(0).findViewById(io.utk.R.id.list_item_content_name);
        assertEquals("Floating Castle", recommendation.getText().toString());

        // A long press on the downloads counter opens the versions list; an upload's first version
        // is 1.0.0.
        page.findViewById(io.utk.R.id.layout_view_content_downloads_container).performLongClick();
        AppHost.idle();
        assertTrue(Screen.top(utk) instanceof VersionsListFragment);
        Screen.awaitText(utk, "1.0.0");
    }

    @Test
    public void getDownloadsAMapAndInstallsItAsAWorld() throws Exception {
        new Uploader("Creator").upload("maps", "name", "Sky Islands", "description", "Islands", "map", Map.entry("sky.zip", world("Sky")));
        UTKActivity utk = Screen.asGuest();

        TextView info = get(openFirst(utk, io.utk.R.id.layout_home_btn_maps));

        // The info line shows progress, then a result sentence, so the wait is on the result's
        // prefix.
        AppHost.await("the installation", () -> info.getText().toString().startsWith("Installation completed."));
        // The zip is kept under UTK/maps as name-version with spaces turned into underscores: "Sky
        // Islands" at 1.0.0 gives Sky_Islands-1.0.0.zip.
        assertTrue(storage("UTK/maps/Sky_Islands-1.0.0.zip").isFile());
        // The zip's top folder "Sky/" is dropped, so its files land directly in a folder named
        // like the zip.
        File world = storage("games/com.mojang/minecraftWorlds/Sky_Islands-1.0.0");
        assertEquals("Sky", new String(Files.readAllBytes(new File(world, "levelname.txt").toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(world, "level.dat").isFile());
        assertTrue(new File(world, "db/000001.ldb").isFile());
    }

    @Test
    public void aMapVersionAlreadyInstalledIsNotInstalledAgain() throws Exception {
        new Uploader("Creator").upload("maps", "name", "Sky Islands", "description", "Islands", "map", Map.entry("sky.zip", world("Sky")));
        // A one-byte level.dat sits where this version would be installed.
        File installed = storage("games/com.mojang/minecraftWorlds/Sky_Islands-1.0.0/level.dat");
        installed.getParentFile().mkdirs();
        Files.write(installed.toPath(), new byte[]{1});
        UTKActivity utk = Screen.asGuest();

        TextView info = get(openFirst(utk, io.utk.R.id.layout_home_btn_maps));

        AppHost.await("the installation", () -> info.getText().toString().startsWith("Installation failed."));
        assertEquals("Installation failed. This Version of the Map is already installed.", info.getText().toString());
        // A length that is still 1 shows the existing world was left untouched.
        assertEquals(1, installed.length());
    }

    @Test
    public void aScriptModIsHandedToTheModApp() throws Exception {
        new Uploader("Creator").upload("mods", "name", "Laser Guns", "description", "Lasers", "mod",
                Map.entry("guns.js", "var laser;".getBytes(StandardCharsets.UTF_8)));
        UTKActivity utk = Screen.asGuest();

        TextView info = get(openFirst(utk, io.utk.R.id.layout_home_btn_mods));

        AppHost.await("the installation", () -> info.getText().toString().startsWith("Installation completed."));
        // The saved mod keeps the .js extension of the uploaded file.
        File mod = storage("UTK/mods/Laser_Guns-1.0.0.js");
        assertEquals("var laser;", new String(Files.readAllBytes(mod.toPath()), StandardCharsets.UTF_8));
        Intent handOver = shadowOf(utk).getNextStartedActivity();
        // The other app receives this action and a "scripts" list whose first entry is the saved
        // file's absolute path.
        assertEquals("com.groundhog.mcpemaster.action.SET_TEXTUREPACK", handOver.getAction());
        assertEquals(mod.getAbsolutePath(), handOver.getStringArrayListExtra("scripts").get(0));
    }

    @Test
    public void aModWhoseDownloadFailsIsNeitherHandedOverNorReportedInstalled() throws Exception {
        new Uploader("Creator").upload("mods", "name", "Laser Guns", "description", "Lasers", "mod",
                Map.entry("guns.js", "var laser;".getBytes(StandardCharsets.UTF_8)));
        UTKActivity utk = Screen.asGuest();
        View page = openFirst(utk, io.utk.R.id.layout_home_btn_mods);
        Button get = page.findViewById(io.utk.R.id.layout_view_content_btn_get);
        // The page learns its version while the server is still up; only then is the server
        // stopped, so only the download itself fails.
        AppHost.await("the latest version", () -> get.getText().toString().startsWith("Download ("));

        server.stop();
        TextView info = get(page);

        AppHost.await("the result", () -> info.getText().toString().startsWith("Installation"));
        assertTrue(info.getText().toString(), info.getText().toString().startsWith("Installation failed. Download failed"));
        // A failed download must record no hand-over intent.
        assertNull(shadowOf(utk).getNextStartedActivity());
    }

    @Test
    public void getCopiesASeed() throws Exception {
        new Uploader("Creator").upload("seeds", "name", "Village Seed", "description", "A village", "seed", "424242");
        UTKActivity utk = Screen.asGuest();

        // A seed needs no download, so Get copies its value at once and no await is needed.
        openFirst(utk, io.utk.R.id.layout_home_btn_seeds).findViewById(io.utk.R.id.layout_view_content_btn_get).performClick();

        ClipboardManager clipboard = (ClipboardManager) utk.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("424242", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Seed 424242 copied to the clipboard.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void getAddsAServerToTheGamesListOnce() throws Exception {
        new Uploader("Creator").upload("servers", "name", "Sky Network", "description", "Skyblock", "ip", "play.sky.example", "port", "19132");
        UTKActivity utk = Screen.asGuest();
        Button get = openFirst(utk, io.utk.R.id.layout_home_btn_servers).findViewById(io.utk.R.id.layout_view_content_btn_get);

        get.performClick();
        File servers = storage("games/com.mojang/minecraftpe/external_servers.txt");
        // The server's line joins a leading field, the name, the host and the port with colons.
        assertEquals("1:Sky Network:play.sky.example:19132\n", new String(Files.readAllBytes(servers.toPath()), StandardCharsets.UTF_8));
        // A properties file named host_port is written beside the list.
        assertTrue(new File(servers.getParentFile(), "play.sky.example_19132.properties").isFile());
        assertEquals("Server Sky Network added to Minecraft.", ShadowToast.getTextOfLatestToast());

        get.performClick();
        // A second Get leaves one line and shows the duplicate error instead.
        assertEquals(1, Files.readAllLines(servers.toPath()).size());
        assertEquals(utk.getString(io.utk.creator.skin.R.string.content_server_add_error_duplicate), ShadowToast.getTextOfLatestToast());
    }

    /** Home's category button, then the newest upload in its list: its page, once loaded. */
    private static View openFirst(UTKActivity utk, int homeButton) {
        utk.findViewById(homeButton).performClick();
        // Blocks until the category's list is on screen.
        RecyclerView list = Screen.awaitShown(utk, io.utk.R.id.layout_content_list_recycler_view);
        // Waits for at least one row before clicking the first.
        AppHost.await("the list", () -> list.getChildCount() > 0);
        list.getChildAt(0).performClick();
        AppHost.idle();
        assertTrue(Screen.top(utk) instanceof ContentViewFragmentStatic);
        // The uppercase "CREATOR" label appearing means the page has loaded its content.
        Screen.awaitText(utk, "CREATOR");
        return Screen.top(utk).getView();
    }

    /** "Get" once the page knows the latest version; the download's progress and result line. */
    private static TextView get(View page) {
        Button get = page.findViewById(io.utk.R.id.layout_view_content_btn_get);
        // The label starts with "Download (" only after the page has fetched the latest version,
        // so clicking waits for it.
        AppHost.await("the latest version", () -> get.getText().toString().startsWith("Download ("));
        get.performClick();
        // This line shows the progress and then the result, for example "Installation completed."
        return page.findViewById(io.utk.R.id.view_download_tv_info);
    }

    /** A world as the game keeps it, zipped in its folder (with the folders' entries, as the app zips). */
    private static byte[] world(String name) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // The entries are the world's top folder (from the empty name), its name file, its
            // level data, the db folder and a chunk file; entries ending in "/" are directories
            // with empty bodies.
            for (String[] entry : new String[][]{{"", ""}, {"levelname.txt", name}, {"level.dat", "level"}, {"db/", ""}, {"db/000001.ldb", "chunks"}}) {
                zip.putNextEntry(new ZipEntry(name + "/" + entry[0]));
                zip.write(entry[1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** A file in the device's shared storage. */
    private static File storage(String path) {
        // Paths resolve against Robolectric's external storage directory, where the app also
        // writes.
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    private static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // Adds only the package name to the shadow package manager, so lookups for that package
        // find it installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }
}
