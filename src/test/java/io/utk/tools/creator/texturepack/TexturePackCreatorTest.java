/*
 * Drives the texture pack creator through the app against the stub API server. newPack registers a
 * generated template zip at the template download path, creates a project under a name, and waits
 * for the editor's resolution label, which marks the template as unpacked. Tests then open the
 * block, item, painting and armour lists, paint pixels in the pixel editor, back out so that the
 * project is written, and poll the project's files until the change lands. paint returns the
 * colour it used, and pixel reads that colour back from disk; pixel returns 0 while a file is
 * still being written, so polling simply retries.
 */
package io.utk.tools.creator.texturepack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import apistub.ApiServer;
import io.utk.content.ContentUtil;
import io.utk.testing.AppHost;
import io.utk.testing.Pictures;
import io.utk.testing.Screen;
import io.utk.tools.ToolTest;
import io.utk.tools.creator.texturepack.ui.fragment.PartListFragment;
import io.utk.tools.creator.texturepack.ui.fragment.TexturePackCreatorFragment;
import io.utk.tools.creator.texturepack.util.ResourcePackUtils;
import io.utk.ui.features.pixeleditor.PixelEditorFragment;
import io.utk.ui.features.upload.AddContentTabs;
import io.utk.util.FileUtils;
import io.utk.widget.EaselView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** Texture pack projects made from the server's template, edited tile by tile. */
public class TexturePackCreatorTest extends ToolTest {

    /**
     * This is the template's header uuid; the apply test expects it as pack_id in the active-packs
     * list, so it must match what template() writes.
     */
    static final String PACK_ID = "6c1a7d3e-54a4-4b6f-9a2e-0d5b8f1e2c33";

    /** A resource pack as the template server hands it out (16x). */
    static byte[] template() throws Exception {
        // The zip is built in memory and served as a static response; every texture is one solid
        // colour, so any pixel shows which file it came from.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // The manifest header names the pack Template; creating a project replaces that name
            // with the project's name.
            put(zip, "manifest.json", ("{\"format_version\":1,\"header\":{\"name\":\"Template\",\"uuid\":\"" + PACK_ID
                    + "\",\"version\":[0,0,1]},\"modules\":[{\"type\":\"resources\",\"uuid\":\"0f3e\",\"version\":[0,0,1]}]}").getBytes());
            put(zip, "pack_icon.png", png(solid(64, 64, Color.MAGENTA)));
            put(zip, "textures/blocks/stone.png", png(solid(16, 16, Color.GRAY)));
            put(zip, "textures/blocks/dirt.png", png(solid(16, 16, 0xFF8B5A2B)));
            // grass_top.png is in the zip, but the blocks list shows only stone and dirt, which
            // newPackFromTemplateIsEditedTileByTile relies on.
            put(zip, "textures/blocks/grass_top.png", png(solid(16, 16, Color.GREEN)));
            // This is the only item, so the items list has exactly one entry.
            put(zip, "textures/items/apple.png", png(solid(16, 16, Color.RED)));
            // The 256x256 painting sheet yields the 26 paintings listed, the first at its top-left
            // corner.
            put(zip, "textures/painting/kz.png", png(solid(256, 256, Color.YELLOW)));
            // Five materials with two layers each give the armour list its 5 entries; diamond sits
            // at position 2.
            for (String armor : new String[]{"chain", "cloth", "diamond", "gold", "iron"}) {
                put(zip, "textures/models/armor/" + armor + "_1.png", png(solid(64, 32, Color.CYAN)));
                put(zip, "textures/models/armor/" + armor + "_2.png", png(solid(64, 32, Color.CYAN)));
            }
        }
        return bytes.toByteArray();
    }

    /** Home, the creator, "New" with the given name; the editor once the template is loaded. */
    TexturePackCreatorFragment newPack(String name) throws Exception {
        // Registering the zip before the tap means the download started by confirm finds it.
        server.putStatic("/texturepacks/download/template/8", template(), "application/zip");
        home();
        tap(io.utk.R.id.layout_home_btn_texturepack_creator);
        tap(io.utk.R.id.layout_create_texturepack_list_new);
        confirm(name);
        // The resolution label fills only after the template is read, so a non-empty label, not
        // just the fragment, marks the editor as ready.
        AppHost.await("the template loaded", () -> top() instanceof TexturePackCreatorFragment
                && ((TextView) utk.findViewById(io.utk.R.id.layout_create_texturepack_resolution)).getText().length() > 0);
        return top();
    }

    @Test
    public void newPackFromTemplateIsEditedTileByTile() throws Exception {
        newPack("My Pack");
        // The space in the name becomes an underscore in the folder name and in the manifest's
        // header name.
        File project = new File(ContentUtil.TEXTUREPACK_DIRECTORY_PROJECTS, "My_Pack");
        // The folder gets a .nomedia file, and the downloaded template.zip is removed once it has
        // been unpacked.
        assertTrue(new File(project, ".nomedia").isFile());
        assertFalse(new File(project, "template.zip").exists());
        assertEquals("My_Pack", new JSONObject(FileUtils.readFromFile(new File(project, "manifest.json")))
                .getJSONObject("header").getString("name"));

        // Blocks: grass is left out; stone opens in the pixel editor
        tap(io.utk.R.id.layout_create_texturepack_blocks);
        PartListFragment blocks = top();
        RecyclerView list = blocks.getView().findViewById(io.utk.R.id.layout_searchable_grid_recycler_view);
        // The list fills asynchronously; its two children are stone and dirt.
        AppHost.await("the blocks listed", () -> list.getAdapter() != null && list.getChildCount() == 2);
        for (TextView name : Screen.all(list, TextView.class)) {
            // Rows are found by their label text, and the tap goes to the row that holds the
            // label.
            if (name.getText().toString().equals("stone")) tap((android.view.View) name.getParent());
        }
        assertTrue(top() instanceof PixelEditorFragment);
        // Paints pixel (3,5) of the 16-pixel tile and keeps the colour the editor reports, to
        // compare with the saved file.
        int colour = paint(16, 3, 5);

        // Back on the pack's screen, the project is saved
        utk.onBackPressed();
        utk.onBackPressed();
        File stone = new File(project, "textures/blocks/stone.png");
        // The save happens in the background, so the test polls until the new colour is in the
        // file.
        AppHost.await("the tile saved", () -> pixel(stone, 3, 5) == colour);
        // (4,5) stays grey: only the touched pixel changed, and the tile was not rescaled.
        assertEquals(Color.GRAY, BitmapFactory.decodeFile(stone.getPath()).getPixel(4, 5));
    }

    @Test
    public void projectsNeedAFreeNameAndTheTemplateAndAreRenamedAndDeleted() throws Exception {
        home();
        tap(io.utk.R.id.layout_home_btn_texturepack_creator);
        // The template server can't be reached: the code's message, and no project is left behind
        server.stop();
        tap(io.utk.R.id.layout_create_texturepack_list_new);
        confirm("First");
        // Waits for a dialog that is not the progress dialog, which is the error shown once the
        // download has failed.
        AppHost.await("the template download to fail", () -> Screen.dialog().isShowing() && !(Screen.dialog() instanceof ProgressDialog));
        assertTrue(message().contains(utk.getString(io.utk.creator.skin.R.string.texturescreator_list_load_template_error)));
        // The failed download leaves no project folder behind.
        assertFalse(new File(ContentUtil.TEXTUREPACK_DIRECTORY_PROJECTS, "First").exists());

        // A new stub server replaces the stopped one, and the template must be registered on it
        // again.
        server = ApiServer.start(80);
        server.putStatic("/texturepacks/download/template/8", template(), "application/zip");
        tap(io.utk.R.id.layout_create_texturepack_list_new);
        // A blank name is refused before any download starts.
        confirm(" ");
        assertEquals(utk.getString(io.utk.creator.skin.R.string.texturescreator_list_name_picker_error_empty), ShadowToast.getTextOfLatestToast());
        tap(io.utk.R.id.layout_create_texturepack_list_new);
        confirm("First");
        AppHost.await("the template loaded", () -> top() instanceof TexturePackCreatorFragment
                && ((TextView) utk.findViewById(io.utk.R.id.layout_create_texturepack_resolution)).getText().length() > 0);
        back();
        tap(io.utk.R.id.layout_create_texturepack_list_new);
        // A second project with an existing name is refused with the duplicate message.
        confirm("First");
        assertEquals(utk.getString(io.utk.creator.skin.R.string.texturescreator_list_name_picker_error_duplicate), ShadowToast.getTextOfLatestToast());

        // Long-press the project: rename it, then delete it
        GridView grid = top().getView().findViewById(io.utk.R.id.gridView);
        // Position 0 is the only project; the long-press menu has rename at index 0 and delete at
        // index 1.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        choose(0);
        confirm("Second");
        File renamed = new File(ContentUtil.TEXTUREPACK_DIRECTORY_PROJECTS, "Second");
        // Renaming moves the whole folder, tiles included, and rewrites the manifest's header
        // name.
        assertTrue(new File(renamed, "textures/blocks/stone.png").isFile());
        assertEquals("Second", new JSONObject(FileUtils.readFromFile(new File(renamed, "manifest.json")))
                .getJSONObject("header").getString("name"));
        // Leaving and reopening the creator builds a new list fragment, so the grid is looked up
        // again.
        back();
        tap(io.utk.R.id.layout_home_btn_texturepack_creator);
        grid = top().getView().findViewById(io.utk.R.id.gridView);
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        choose(1);
        // Deletion is asynchronous, so the test polls until the folder is gone.
        AppHost.await("the project deleted", () -> !renamed.exists());
    }

    /** The pack goes to Minecraft's resource packs, into a zip for the upload screen, to other apps. */
    @Test
    public void packIsAppliedExportedAndShared() throws Exception {
        newPack("Blue");
        // Sharing before any export finds no zip and shows the share error.
        tap(io.utk.R.id.layout_create_texturepack_share);
        assertEquals(utk.getString(io.utk.creator.skin.R.string.texturescreator_share_error), ShadowToast.getTextOfLatestToast());

        tap(io.utk.R.id.layout_create_texturepack_apply);
        Screen.awaitToast(utk.getString(io.utk.creator.skin.R.string.texturescreator_apply_success_body));
        // Applying copies the project into the resource packs directory under its project name.
        File installed = new File(ResourcePackUtils.MINECRAFTPE_RESOURCE_PACKS_DIRECTORY, "Blue");
        assertTrue(new File(installed, "textures/blocks/dirt.png").isFile());
        // The active-packs JSON lives in a minecraftpe folder beside the resource packs directory;
        // its first entry's pack_id is the template's manifest uuid.
        File active = new File(ResourcePackUtils.MINECRAFTPE_RESOURCE_PACKS_DIRECTORY.getParentFile(), "minecraftpe/global_resource_packs.json");
        assertEquals(PACK_ID, new JSONArray(FileUtils.readFromFile(active)).getJSONObject(0).getString("pack_id"));

        tap(io.utk.R.id.layout_create_texturepack_export);
        // confirm(null) accepts the export dialog without typing anything.
        confirm(null);
        AppHost.await("the upload screen", () -> top() instanceof AddContentTabs);
        // Export writes Blue.zip in the texture pack directory, with the manifest, the icon and
        // the tiles at the zip's root.
        File zip = new File(ContentUtil.TEXTUREPACK_DIRECTORY, "Blue.zip");
        try (ZipFile exported = new ZipFile(zip)) {
            assertTrue(exported.getEntry("manifest.json") != null && exported.getEntry("pack_icon.png") != null);
            assertTrue(exported.getEntry("textures/blocks/stone.png") != null);
        }

        back();
        // After the export, share sends a file Uri of that zip.
        tap(io.utk.R.id.layout_create_texturepack_share);
        Intent share = shadowOf(utk).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(zip), share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void paintingsAndArmourAreEdited() throws Exception {
        newPack("Art");
        File project = new File(ContentUtil.TEXTUREPACK_DIRECTORY_PROJECTS, "Art");
        tap(io.utk.R.id.layout_create_texturepack_items);
        RecyclerView items = top().getView().findViewById(io.utk.R.id.layout_searchable_grid_recycler_view);
        // One entry, the apple, is all the items list shows.
        AppHost.await("the items listed", () -> items.getAdapter() != null && items.getChildCount() == 1);
        back();

        // The first painting (1x1 at the sheet's corner)
        tap(io.utk.R.id.layout_create_texturepack_art);
        RecyclerView paintings = top().getView().findViewById(io.utk.R.id.layout_searchable_grid_recycler_view);
        // Waits for all 26 paintings and for a bound view holder at position 0 before tapping it.
        AppHost.await("the paintings listed", () -> paintings.getAdapter() != null && paintings.getAdapter().getItemCount() == 26
                && paintings.findViewHolderForAdapterPosition(0) != null);
        tap(paintings.findViewHolderForAdapterPosition(0).itemView);
        // Because the first painting sits at the sheet's corner, pixel (3,3) in the editor is
        // pixel (3,3) of kz.png.
        int colour = paint(16, 3, 3);
        utk.onBackPressed();
        utk.onBackPressed();
        File sheet = new File(project, "textures/painting/kz.png");
        AppHost.await("the paintings saved", () -> pixel(sheet, 3, 3) == colour);

        // The diamond helmet's front
        tap(io.utk.R.id.layout_create_texturepack_armor);
        RecyclerView armour = top().getView().findViewById(io.utk.R.id.layout_searchable_grid_recycler_view);
        AppHost.await("the armour listed", () -> armour.getAdapter() != null && armour.getAdapter().getItemCount() == 5
                && armour.findViewHolderForAdapterPosition(2) != null);
        // Position 2 is diamond; the first entry of its part grid is the helmet front, painted at
        // (2,2) of an 8-pixel view.
        tap(armour.findViewHolderForAdapterPosition(2).itemView);
        GridView parts = top().getView().findViewById(io.utk.R.id.gridView);
        // performItemClick with a null view still runs the click listener for position 0, and idle
        // lets the editor open.
        parts.performItemClick(null, 0, 0);
        AppHost.idle();
        int helmet = paint(8, 2, 2);
        utk.onBackPressed();
        utk.onBackPressed();
        // Three back presses leave the pixel editor, the armour part grid and the armour list.
        utk.onBackPressed();
        File diamond = new File(project, "textures/models/armor/diamond_1.png");
        // Pixel (2,2) of the helmet front lands at (10,10) in diamond_1.png, so that part starts
        // at (8,8) in the layer file.
        AppHost.await("the armour saved", () -> pixel(diamond, 10, 10) == helmet);
    }

    /** A search in the armour list still holds when the list comes back from an armour. */
    @Test
    public void armourSearchHoldsAfterAnArmourIsOpened() throws Exception {
        newPack("Find");
        tap(io.utk.R.id.layout_create_texturepack_armor);
        RecyclerView armour = top().getView().findViewById(io.utk.R.id.layout_searchable_grid_recycler_view);
        AppHost.await("the armour listed", () -> armour.getAdapter() != null && armour.getAdapter().getItemCount() == 5);
        ((TextView) top().getView().findViewById(io.utk.R.id.layout_searchable_grid_edit_text)).setText("gold");
        AppHost.await("the search", () -> armour.getAdapter().getItemCount() == 1 && armour.findViewHolderForAdapterPosition(0) != null);
        // The filtered adapter is kept so the test can tell when the list builds a new one on
        // return.
        RecyclerView.Adapter<?> searched = armour.getAdapter();
        tap(armour.findViewHolderForAdapterPosition(0).itemView);
        back();
        // Coming back installs a new adapter, and the search text is applied to it again, so it
        // still holds one item.
        AppHost.await("the armour listed again", () -> armour.getAdapter() != searched);
        AppHost.await("the search applied again", () -> armour.getAdapter().getItemCount() == 1);
    }

    /** The resolution is a power of two from 8 to 512; the tiles are rescaled, and from 32 up low memory mode is on. */
    @Test
    public void resolutionChangesRescaleTheTiles() throws Exception {
        newPack("Sharp");
        File stone = new File(ContentUtil.TEXTUREPACK_DIRECTORY_PROJECTS, "Sharp/textures/blocks/stone.png");
        tap(io.utk.R.id.layout_create_texturepack_resolution);
        // 24 is not a power of two and 1024 is beyond 512; both show the error and leave the tiles
        // 16 pixels wide.
        confirm("24");
        assertTrue(message().contains(utk.getString(io.utk.creator.skin.R.string.texturescreator_change_resolution_error_power_of_two)));
        tap(io.utk.R.id.layout_create_texturepack_resolution);
        confirm("1024");
        assertTrue(message().contains(utk.getString(io.utk.creator.skin.R.string.texturescreator_change_resolution_error_power_of_two)));
        assertEquals(16, BitmapFactory.decodeFile(stone.getPath()).getWidth());

        tap(io.utk.R.id.layout_create_texturepack_resolution);
        // 32 is accepted: stone is rescaled to 32 wide, solid grey out to (31,31), and the low
        // memory switch turns on.
        confirm("32");
        Screen.awaitToast(utk.getString(io.utk.creator.skin.R.string.texturescreator_change_resolution_success));
        assertEquals(32, BitmapFactory.decodeFile(stone.getPath()).getWidth());
        assertEquals(Color.GRAY, BitmapFactory.decodeFile(stone.getPath()).getPixel(31, 31));
        assertTrue(((android.widget.CompoundButton) utk.findViewById(io.utk.R.id.layout_create_texturepack_low_memory_switch)).isChecked());
        // The label updates after the rescale, so it is polled rather than read once.
        AppHost.await("the label", () -> ((TextView) utk.findViewById(io.utk.R.id.layout_create_texturepack_resolution)).getText().toString().contains("32"));
    }

    /** The icon: a picture from the device, picked, cropped square, saved as the 64x64 pack_icon.png. */
    @Test
    public void packIconIsPickedCroppedAndResized() throws Exception {
        File picture = new File(android.os.Environment.getExternalStorageDirectory(), "Pictures/logo.png");
        picture.getParentFile().mkdirs();
        // A 128x128 solid blue picture stands for the user's image.
        java.nio.file.Files.write(picture.toPath(), png(solid(128, 128, Color.BLUE)));
        newPack("Logo");
        tap(io.utk.R.id.layout_create_texturepack_iv_icon);
        // Tapping the icon and picking this file makes the app start a crop activity for a result.
        Pictures.pick(utk, "logo.png");

        // The cropper (the host's part) writes its square crop where it was asked to
        Intent crop = shadowOf(utk).getNextStartedActivityForResult().intent;
        Uri output = crop.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        java.nio.file.Files.copy(picture.toPath(), new File(output.getPath()).toPath());
        shadowOf(utk).receiveResult(crop, android.app.Activity.RESULT_OK, new Intent().putExtra(android.provider.MediaStore.EXTRA_OUTPUT, output));
        AppHost.idle();
        File icon = new File(ContentUtil.TEXTUREPACK_DIRECTORY_PROJECTS, "Logo/pack_icon.png");
        // Every pixel is blue, so a blue (0,0) shows the icon was written, and a width of 64 shows
        // it was scaled down from 128.
        AppHost.await("the icon saved", () -> pixel(icon, 0, 0) == Color.BLUE);
        assertEquals(64, BitmapFactory.decodeFile(icon.getPath()).getWidth());
    }

    /** A pixel of a saved image; 0 while the app is still writing it. */
    private static int pixel(File png, int x, int y) {
        // decodeFile returns null for a missing or half-written file, so getPixel throws there.
        try {
            return BitmapFactory.decodeFile(png.getPath()).getPixel(x, y);
        } catch (RuntimeException e) {
            // 0 is transparent black, so a poll that compares against an opaque colour keeps
            // waiting.
            return 0;
        }
    }

    /** Paints pixel (x, y) of the picture the pixel editor shows (pixels wide) in the first recent colour. */
    private int paint(int pixels, int x, int y) {
        android.view.View editor = top().getView();
        // Selects the first recent colour before painting, so the current-colour view's tag holds
        // that colour.
        tap(io.utk.R.id.layout_pixel_editor_recent_color_1);
        ImageView easel = null;
        // Several easels can exist; the one shown and scrolled into its parent's view is the page
        // on screen, and its first child is the image.
        for (EaselView view : Screen.all(editor, EaselView.class)) {
            if (view.isShown() && view.getLeft() == ((android.view.View) view.getParent()).getScrollX()) easel = (ImageView) view.getChildAt(0);
        }
        ImageView shown = easel;
        // A touch before layout would land on a zero-sized view, so the test waits for a height.
        AppHost.await("the picture shown", () -> shown.getHeight() > 0);
        // pixels gives touch the picture's width, so (x, y) can be placed on the view.
        touch(shown, pixels, MotionEvent.ACTION_DOWN, x, y);
        // The editor keeps the current colour as an Integer tag on this view; it is returned for
        // comparison with the saved file.
        return (Integer) utk.findViewById(io.utk.R.id.layout_pixel_editor_current_color).getTag();
    }
}
