/*
 * Drives the skin creator through the running app. Each test first sets up content: an upload on
 * the stub server, an image in storage or the game's options file. It then walks from home through
 * taps and dialog choices, and checks the files the app wrote under ContentUtil.SKIN_DIRECTORY
 * along with the toasts, intents and activity results it produced. The skin helper builds the
 * 64x64 test image whose head-front colour the assertions read back. Points such as (10,10) and
 * (12,12) fall inside the painted square, while (30,30) keeps the grey fill.
 */
package io.utk.tools.creator.skin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.widget.GridView;

import io.utk.content.ContentUtil;
import io.utk.testing.AppHost;
import io.utk.testing.Uploader;
import io.utk.tools.ToolTest;
import io.utk.tools.optionseditor.model.Option;
import io.utk.ui.features.localcontent.model.LocalSkin;
import io.utk.tools.creator.skin.ui.fragment.SkinApplyFragment;
import io.utk.tools.creator.skin.ui.fragment.SkinCreatorFragment;
import io.utk.tools.creator.skin.ui.fragment.SkinCreatorListFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;

/** The skin creator's projects, as a user makes, opens, renames and deletes them. */
public class SkinCreatorTest extends ToolTest {

    /** A 64x64 skin whose head front (8,8)-(15,15) is the given colour. */
    static Bitmap skin(int headColour) {
        // ARGB_8888 holds full colour, and PNG is lossless, so getPixel on the decoded file
        // returns exactly the Color constants the tests compare against.
        Bitmap skin = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        // Everything outside the head square keeps this grey, which newSkinByUsernameIsSavedAsPng
        // checks at (30,30).
        skin.eraseColor(Color.GRAY);
        for (int x = 8; x < 16; x++) for (int y = 8; y < 16; y++) skin.setPixel(x, y, headColour);
        return skin;
    }

    @Test
    public void newSkinByUsernameIsSavedAsPng() throws Exception {
        // Uploading under the name Steve gives the stub server a skin for that username, which the
        // by-username template below downloads.
        new Uploader("Steve").upload("skins", "name", "Steve", "description", "Red head", "skin", Map.entry("Steve.png", png(skin(Color.RED))));
        home();
        tap(io.utk.R.id.layout_home_btn_skin_creator);
        assertTrue(top() instanceof SkinCreatorListFragment);

        tap(io.utk.R.id.layout_create_skin_list_new);
        // Index 0 of the new-skin dialog is the by-username template; the name typed into the next
        // dialog picks the download.
        choose(0);
        confirm("Steve");
        // The download finishes asynchronously, so the test polls until the editor is on top
        // instead of asserting at once.
        AppHost.await("the downloaded skin in the editor", () -> top() instanceof SkinCreatorFragment);

        // The project is stored as the typed name plus .png, and it is already on disk once the
        // editor has opened.
        File saved = new File(ContentUtil.SKIN_DIRECTORY, "Steve.png");
        Bitmap png = BitmapFactory.decodeFile(saved.getAbsolutePath());
        // A height of 64 shows the full layout was kept; red at (10,10) lies inside the head
        // square and grey at (30,30) lies outside it.
        assertEquals(64, png.getHeight());
        assertEquals(Color.RED, png.getPixel(10, 10));
        assertEquals(Color.GRAY, png.getPixel(30, 30));
    }

    @Test
    public void templatesNeedANameAndProjectsAreRenamedAndDeleted() throws Exception {
        // Alex is the only uploader, which makes the Random template's choice certain below.
        new Uploader("Alex").upload("skins", "name", "Alex", "description", "Blue head", "skin", Map.entry("Alex.png", png(skin(Color.BLUE))));
        home();
        tap(io.utk.R.id.layout_home_btn_skin_creator);
        SkinCreatorListFragment list = top();

        // By username: an empty name is refused
        tap(io.utk.R.id.layout_create_skin_list_new);
        choose(0);
        // A name of only spaces is treated as empty and refused with the app's own error string.
        confirm("  ");
        assertEquals(utk.getString(io.utk.creator.skin.R.string.skincreator_download_error_empty), ShadowToast.getTextOfLatestToast());

        // "Random" takes a user from the template list: the only uploader, Alex
        tap(io.utk.R.id.layout_create_skin_list_new);
        // Index 2 is Random; with one uploader it can only pick Alex, so the project is Alex.png
        // with a blue head.
        choose(2);
        AppHost.await("the random skin in the editor", () -> top() instanceof SkinCreatorFragment);
        assertEquals(Color.BLUE, BitmapFactory.decodeFile(new File(ContentUtil.SKIN_DIRECTORY, "Alex.png").getPath()).getPixel(12, 12));
        // Going back returns to the list, so the next template can be chosen from the same screen.
        back();

        // "Human" starts from the built-in skin, under the template's name
        tap(io.utk.R.id.layout_create_skin_list_new);
        // Index 1 opens the editor straight away, with no download, which is why no await is
        // needed here.
        choose(1);
        assertTrue(top() instanceof SkinCreatorFragment);
        back();
        // The project file takes the template's name, Human_skin.png, not a name typed by the
        // user.
        File human = new File(ContentUtil.SKIN_DIRECTORY, "Human_skin.png");
        assertTrue(human.isFile());

        // Newest first: long-press the human skin, rename it, then delete it
        GridView grid = list.getView().findViewById(io.utk.R.id.gridView);
        // There are two projects now, Alex.png and Human_skin.png; position 0 is the newest, the
        // human skin made last.
        assertEquals(2, grid.getAdapter().getCount());
        // The listener is called directly with a null view; the long-press menu has rename at
        // index 0 and delete at index 1.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        choose(0);
        // Renaming moves the file: Bob.png appears and Human_skin.png no longer exists.
        confirm("Bob");
        assertTrue(new File(ContentUtil.SKIN_DIRECTORY, "Bob.png").isFile());
        assertFalse(human.exists());

        // "Open" lists the gallery, the file browser, then the skins on the device
        tap(io.utk.R.id.layout_create_skin_list_open);
        // Index 2 is the first skin on the device, here Alex, and the editor's title is the
        // project name without .png.
        choose(2);
        assertEquals("Alex", ((SkinCreatorFragment) top()).actionBarTitle().toString());
        back();
        // Opening saved it, so it is listed first now
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        choose(1);
        assertFalse(new File(ContentUtil.SKIN_DIRECTORY, "Alex.png").exists());
    }

    @Test
    public void openedImagesMustHaveASkinsSize() throws Exception {
        // The images go in the shared Download folder, where the file browser at index 1 of the
        // open dialog can reach them.
        File download = new File(Environment.getExternalStorageDirectory(), "Download");
        download.mkdirs();
        File big = new File(download, "big.png");
        // A 128x128 image is larger than the 64x64 the browser accepts, so it must be refused.
        Files.write(big.toPath(), png(solid(128, 128, Color.RED)));
        File old = new File(download, "old.png");
        // 64x32 is the older skin layout; the green head front lets the test confirm that the
        // content survives the conversion.
        Bitmap oldSkin = solid(64, 32, Color.GRAY);
        for (int x = 8; x < 16; x++) for (int y = 8; y < 16; y++) oldSkin.setPixel(x, y, Color.GREEN);
        Files.write(old.toPath(), png(oldSkin));
        home();
        tap(io.utk.R.id.layout_home_btn_skin_creator);

        // The file browser takes up to 64x64 (the gallery's pick isn't decoded under the test host)
        tap(io.utk.R.id.layout_create_skin_list_open);
        choose(1);
        pick(big);
        // The error text is formatted with the rejected width and height, so the expected string
        // is built with 128, 128.
        assertTrue(message().contains(utk.getString(io.utk.creator.skin.R.string.skincreator_pick_error_invalid_image_size, 128, 128)));

        // An old 64x32 skin opens as a 64x64 one
        tap(io.utk.R.id.layout_create_skin_list_open);
        choose(1);
        pick(old);
        // The 64x32 image is accepted and the editor opens with no await, so this path completes
        // before the assertion.
        assertTrue(top() instanceof SkinCreatorFragment);
        Bitmap saved = BitmapFactory.decodeFile(new File(ContentUtil.SKIN_DIRECTORY, "old.png").getPath());
        // The image is saved as old.png, 64 rows high, with the head pixel still green: the top
        // rows keep their place while the image grows.
        assertEquals(64, saved.getHeight());
        assertEquals(Color.GREEN, saved.getPixel(12, 12));
    }

    /** The skin made here goes to Minecraft PE's custom skin and to other apps. */
    @Test
    public void skinIsAppliedToMinecraftAndShared() throws Exception {
        // Writes the game's options file with a standard skin selected, so the apply step has a
        // line to change.
        Option.MCPE_OPTIONS.getParentFile().mkdirs();
        Files.write(Option.MCPE_OPTIONS.toPath(), "mp_username:Steve\ngame_lastcustomskinnew:Standard_Steve\n".getBytes());
        // The game's package must appear installed for the apply screen to act on it.
        install("com.mojang.minecraftpe", 871050004);
        home();
        tap(io.utk.R.id.layout_home_btn_skin_creator);
        tap(io.utk.R.id.layout_create_skin_list_new);
        choose(1);
        // Template index 1 again creates Human_skin.png; share and apply below both use this file.
        File project = new File(ContentUtil.SKIN_DIRECTORY, "Human_skin.png");

        // Share sends the saved PNG
        tap(io.utk.R.id.layout_create_skin_share);
        Intent share = shadowOf(utk).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share intent carries a file Uri that points straight at the saved project.
        assertEquals(Uri.fromFile(project), share.getParcelableExtra(Intent.EXTRA_STREAM));

        tap(io.utk.R.id.layout_create_skin_apply);
        assertTrue(top() instanceof SkinApplyFragment);
        tap(io.utk.R.id.layout_apply_skin_btn_minecraftpe);
        assertEquals("Imported. Enjoy your new Skin!", ShadowToast.getTextOfLatestToast());
        // Applying copies the project's bytes unchanged into the game's custom skin file.
        assertArrayEquals(Files.readAllBytes(project.toPath()), Files.readAllBytes(LocalSkin.CUSTOM_SKIN_FILE.toPath()));
        // Only the skin-selection value changes, to Standard_Custom; the username line and the
        // line order stay as written.
        assertEquals("mp_username:Steve\ngame_lastcustomskinnew:Standard_Custom\n", new String(Files.readAllBytes(Option.MCPE_OPTIONS.toPath())));

        // BlockLauncher isn't installed: the app says so and sends nothing
        tap(io.utk.R.id.layout_apply_skin_btn_blocklauncher);
        assertEquals("BlockLauncher is not installed on your device!", ShadowToast.getTextOfLatestToast());
        // Before the launcher package is installed, the tap only shows a toast and starts no
        // activity.
        assertNull(shadowOf(utk).getNextStartedActivity());
        install("net.zhuoweizhang.mcpelauncher", 1);
        tap(io.utk.R.id.layout_apply_skin_btn_blocklauncher);
        Intent setSkin = shadowOf(utk).getNextStartedActivity();
        assertEquals("net.zhuoweizhang.mcpelauncher.action.SET_SKIN", setSkin.getAction());
        // The SET_SKIN data is the bare absolute path, not a file: Uri, as the string comparison
        // shows.
        assertEquals(project.getAbsolutePath(), setSkin.getData().toString());
    }

    /** Another app asks for a skin and gets the content Uri of the one picked. */
    @Test
    public void anotherAppPicksASkin() throws Exception {
        // An image/png GET_CONTENT intent resolves to the app's picker activity; setting its class
        // makes the start explicit.
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/png");
        ResolveInfo picker = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(pick, 0);
        pick.setClassName(picker.activityInfo.packageName, picker.activityInfo.name);

        // No skins yet: nothing to pick
        Activity empty = AppHost.start(pick);
        // With no skins, the picker shows a toast and finishes with RESULT_CANCELED.
        assertEquals("No Skins downloaded/created.", ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(empty).getResultCode());

        // The skin directory may not exist yet, so it is created before the one skin is written.
        ContentUtil.SKIN_DIRECTORY.mkdirs();
        File skin = new File(ContentUtil.SKIN_DIRECTORY, "Steve.png");
        Files.write(skin.toPath(), png(skin(Color.RED)));
        Activity activity = AppHost.start(pick);
        GridView grid = activity.findViewById(io.utk.R.id.gridView);
        assertEquals(1, grid.getAdapter().getCount());
        // Clicking position 0 returns that skin and finishes the picker with RESULT_OK.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Uri uri = shadowOf(activity).getResultIntent().getData();
        // The result is a content Uri, and reading it through the resolver yields exactly the
        // file's bytes.
        assertEquals("content", uri.getScheme());
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(Files.readAllBytes(skin.toPath()), in.readAllBytes());
        }
    }
}
