/*
 * Tests the "On device" tab of the maps, servers, texture packs and skins categories. Each test
 * first writes files into the folders the app scans, or saves a server through LocalServer, and
 * only then opens Home with home(). local() then taps the category and turns its pager to the last
 * page. Items are opened with performItemClick or the long-click listener. Dialog entries are
 * taken with choose or confirm, and the results are checked on the file system, in toasts or in
 * the started activity.
 */
package io.utk.ui.features.localcontent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.widget.ListView;

import io.utk.content.ContentUtil;
import io.utk.content.MapUtil;
import io.utk.content.model.Server;
import io.utk.testing.AppHost;
import io.utk.testing.Screen;
import io.utk.tools.ToolTest;
import io.utk.tools.creator.texturepack.util.ResourcePackUtils;
import io.utk.ui.features.localcontent.model.LocalContent;
import io.utk.ui.features.localcontent.model.LocalServer;
import io.utk.ui.fragment.ContentViewFragmentStatic;
import io.utk.util.FileUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;

/** The "On device" tab of maps, servers, skins and texture packs. */
public class LocalContentTest extends ToolTest {

    /** Home, the category's button, then its last tab ("On device"); the list there. */
    private ListView local(int categoryButton) {
        tap(categoryButton);
        // The pager holding the category's tabs; its adapter's count gives the last tab's index.
        ViewPager pager = utk.findViewById(io.utk.R.id.pager);
        // Goes to index count - 1 without smooth scrolling, so the page is current at once.
        // AppHost.idle then lets it lay out.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1, false);
        AppHost.idle();
        // The pager can hold one ListView per page. Only the visible one is this tab's. get()
        // throws if none is shown.
        return Screen.all(pager, ListView.class).stream().filter(ListView::isShown).findFirst().get();
    }

    /** A server saved from its page here, as its "Get" does. */
    private static void saveServer(long id, String name) throws Exception {
        // Builds a Server from literal values with a status parsed from an empty JSON object; only
        // its id, name, ip and port are passed on below.
        Server server = new Server(id, name, "Alex", 7, 1, "Sky islands", "", "", "DE", "play.sky.example", 19133,
                Server.getStatusFromJSON(new org.json.JSONObject()), 0, 0, 0, 0, 1, false, 0, 0,
                new ArrayList<Integer>(), new ArrayList<String>());
        // Stores the server the way the app's own save does, in LocalServer's store.
        LocalServer.addServer(new LocalServer(server, server.getId(), server.getName(), server.getIp(), server.getPort()));
    }

    private static String name(ListView list, int position) {
        // The tab's adapter items are LocalContent, whose getName is what the row shows.
        return ((LocalContent) list.getAdapter().getItem(position)).getName();
    }

    @Test
    public void worldsAreListedPlayedAndDeleted() throws Exception {
        // Worlds as the game leaves them; one hidden by its leading underscore, one empty
        File world = new File(MapUtil.MAP_DIRECTORY, "AbCdEfG=");
        // The world's shown name comes from levelname.txt; the trailing newline must not reach the
        // list ("Castle\n" is listed as "Castle").
        FileUtils.writeToFile(new File(world, "levelname.txt"), "Castle\n");
        FileUtils.writeToFile(new File(world, "level.dat"), "level");
        FileUtils.writeToFile(new File(MapUtil.MAP_DIRECTORY, "_backup/levelname.txt"), "Backup");
        new File(MapUtil.MAP_DIRECTORY, "empty").mkdirs();
        home();
        ListView maps = local(io.utk.R.id.layout_home_btn_maps);
        // Only one of the three folders is listed: the underscore folder and the empty folder are
        // left out.
        assertEquals(1, maps.getAdapter().getCount());
        assertEquals("Castle", name(maps, 0));

        maps.performItemClick(null, 0, 0);
        AppHost.idle();
        // Entry 0 of the world's dialog plays it. Without the game installed it only shows a
        // toast.
        choose(0);
        assertEquals("Minecraft PE not installed", ShadowToast.getTextOfLatestToast());
        // Registers the game's package with a version code so that the same entry can launch it.
        install("com.mojang.minecraftpe", 871050004);
        maps.performItemClick(null, 0, 0);
        AppHost.idle();
        choose(0);
        // The started intent targets the game's package.
        assertEquals("com.mojang.minecraftpe", shadowOf(utk).getNextStartedActivity().getComponent().getPackageName());

        maps.performItemClick(null, 0, 0);
        AppHost.idle();
        // Entry 1 deletes; confirm(null) accepts the confirmation dialog.
        choose(1);
        confirm(null);
        Screen.awaitToast(utk.getString(io.utk.creator.skin.R.string.local_content_delete_success));
        // The world's whole folder is gone and the list is emptied with it.
        assertFalse(world.exists());
        assertEquals(0, maps.getAdapter().getCount());
    }

    @Test
    public void savedServersAreListedAndOpened() throws Exception {
        // The game's own server list, and a server saved from its page here (as its "Get" does)
        FileUtils.writeToFile(LocalServer.SERVERS_FILE, "1:Friends:192.168.1.20:19132\n");
        saveServer(42, "Sky Wars");
        home();
        ListView servers = local(io.utk.R.id.layout_home_btn_servers);
        // Only the server saved through LocalServer is in the list.
        assertEquals(1, servers.getAdapter().getCount());
        assertEquals("Sky Wars", name(servers, 0));
        servers.performItemClick(null, 0, 0);
        AppHost.idle();
        // Opening a saved server shows a static content page built from the stored data.
        assertTrue(top() instanceof ContentViewFragmentStatic);
    }

    @Test
    public void aSavedServerWithAColonInItsNameIsListed() throws Exception {
        saveServer(43, "Sky Wars: Season 2");
        home();
        ListView servers = local(io.utk.R.id.layout_home_btn_servers);
        assertEquals(1, servers.getAdapter().getCount());
        // The colon is dropped from the listed name: "Sky Wars: Season 2" shows as "Sky Wars
        // Season 2".
        assertEquals("Sky Wars Season 2", name(servers, 0));
    }

    @Test
    public void skinsAndTexturePacksOnTheDeviceAreListed() throws Exception {
        FileUtils.writeToFile(new File(ContentUtil.SKIN_DIRECTORY, "Steve.png"), "png");
        FileUtils.writeToFile(new File(ContentUtil.TEXTUREPACK_DIRECTORY, "Faithful.zip"), "zip");
        FileUtils.writeToFile(new File(ContentUtil.TEXTUREPACK_DIRECTORY_PROJECTS, "Mine/manifest.json"), "{}");
        FileUtils.writeToFile(new File(ResourcePackUtils.MINECRAFTPE_RESOURCE_PACKS_DIRECTORY, "vanilla_plus/manifest.json"), "{}");
        home();
        ListView packs = local(io.utk.R.id.layout_home_btn_texturepacks);
        // Three packs, from three sources: a zip in the pack folder, a project folder and a folder
        // in the game's resource packs.
        assertEquals(3, packs.getAdapter().getCount());
        // The zip is listed without its ".zip" extension.
        assertEquals("Faithful", name(packs, 0));
        assertEquals("Mine", name(packs, 1));
        assertEquals("vanilla_plus", name(packs, 2));
        // A tap on the game's pack only shows how to delete it.
        packs.performItemClick(null, 2, 2);
        assertEquals("Long press to delete this texture pack", ShadowToast.getTextOfLatestToast());
        // Back to Home before opening the skins category.
        utk.onBackPressed();
        AppHost.idle();

        ListView skins = local(io.utk.R.id.layout_home_btn_skins);
        // A skin is listed by its file name without ".png".
        assertEquals("Steve", name(skins, 0));
        // The long-click listener is called directly with a null view; it only needs the position.
        skins.getOnItemLongClickListener().onItemLongClick(skins, null, 0, 0);
        AppHost.idle();
        confirm(null);
        // The delete is awaited rather than asserted at once, so the file may be removed after the
        // dialog closes.
        AppHost.await("the skin deleted", () -> !new File(ContentUtil.SKIN_DIRECTORY, "Steve.png").exists());
    }
}
