package io.utk.tools.creator.texturepack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.TextView;

import io.utk.content.ContentUtil;
import io.utk.testing.AppHost;
import io.utk.tools.ToolTest;
import io.utk.tools.creator.texturepack.ui.fragment.PartListFragment;
import io.utk.tools.creator.texturepack.ui.fragment.TexturePackCreatorFragment;
import io.utk.ui.features.pixeleditor.PixelEditorFragment;
import io.utk.util.FileUtils;

import org.json.JSONObject;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** J49: texture pack projects made from the server's template, edited tile by tile. */
public class TexturePackCreatorTest extends ToolTest {

    static final String PACK_ID = "6c1a7d3e-54a4-4b6f-9a2e-0d5b8f1e2c33";

    /** A resource pack as the template server hands it out (16x). */
    static byte[] template() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            put(zip, "manifest.json", ("{\"format_version\":1,\"header\":{\"name\":\"Template\",\"uuid\":\"" + PACK_ID
                    + "\",\"version\":[0,0,1]},\"modules\":[{\"type\":\"resources\",\"uuid\":\"0f3e\",\"version\":[0,0,1]}]}").getBytes());
            put(zip, "pack_icon.png", png(solid(64, 64, Color.MAGENTA)));
            put(zip, "textures/blocks/stone.png", png(solid(16, 16, Color.GRAY)));
            put(zip, "textures/blocks/dirt.png", png(solid(16, 16, 0xFF8B5A2B)));
            put(zip, "textures/blocks/grass_top.png", png(solid(16, 16, Color.GREEN)));
            put(zip, "textures/items/apple.png", png(solid(16, 16, Color.RED)));
            put(zip, "textures/painting/kz.png", png(solid(256, 256, Color.YELLOW)));
        }
        return bytes.toByteArray();
    }

    private static void put(ZipOutputStream zip, String name, byte[] data) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    /** Home, the creator, "New" with the given name; the editor once the template is loaded. */
    TexturePackCreatorFragment newPack(String name) throws Exception {
        server.putStatic("/texturepacks/download/template/8", template(), "application/zip");
        home();
        tap(io.utk.R.id.layout_home_btn_texturepack_creator);
        tap(io.utk.R.id.layout_create_texturepack_list_new);
        confirm(name);
        AppHost.await("the template loaded", () -> top() instanceof TexturePackCreatorFragment
                && ((TextView) utk.findViewById(io.utk.R.id.layout_create_texturepack_resolution)).getText().length() > 0);
        return top();
    }

    @Test
    public void newPackFromTemplateIsEditedTileByTile() throws Exception {
        newPack("My Pack");
        File project = new File(ContentUtil.TEXTUREPACK_DIRECTORY_PROJECTS, "My_Pack");
        assertTrue(new File(project, ".nomedia").isFile());
        assertFalse(new File(project, "template.zip").exists());
        assertEquals("My_Pack", new JSONObject(FileUtils.readFromFile(new File(project, "manifest.json")))
                .getJSONObject("header").getString("name"));

        // Blocks: grass is left out; stone opens in the pixel editor
        tap(io.utk.R.id.layout_create_texturepack_blocks);
        PartListFragment blocks = top();
        RecyclerView list = blocks.getView().findViewById(io.utk.R.id.layout_searchable_grid_recycler_view);
        AppHost.await("the blocks listed", () -> list.getAdapter() != null && list.getChildCount() == 2);
        for (TextView name : findAll(list, TextView.class)) {
            if (name.getText().toString().equals("stone")) tap((android.view.View) name.getParent());
        }
        PixelEditorFragment editor = top();
        ImageView easel = (ImageView) ((android.view.ViewGroup) editor.getView().findViewById(io.utk.R.id.layout_pixel_editor_easel_single)).getChildAt(0);
        AppHost.await("the tile shown", () -> easel.getHeight() > 0);
        tap(io.utk.R.id.layout_pixel_editor_recent_color_1);
        int colour = (Integer) utk.findViewById(io.utk.R.id.layout_pixel_editor_current_color).getTag();
        touch(easel, 16, MotionEvent.ACTION_DOWN, 3, 5);

        // Back on the pack's screen, the project is saved
        utk.onBackPressed();
        utk.onBackPressed();
        File stone = new File(project, "textures/blocks/stone.png");
        AppHost.await("the tile saved", () -> BitmapFactory.decodeFile(stone.getPath()).getPixel(3, 5) == colour);
        assertEquals(Color.GRAY, BitmapFactory.decodeFile(stone.getPath()).getPixel(4, 5));
    }
}
