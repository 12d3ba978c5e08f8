/*
 * Converts a generated PC resource pack with two converter screens and checks what each writes.
 * `pcPack` builds the zip in the Download folder, and ToolTest's `pick` walks the app's file
 * browser to it. The first test reads the exported path from the dialog, inspects the archive, and
 * checks the apply intent once the launcher app is installed. The second test checks that picks
 * which can't convert are refused, then installs the pack into the game's resource pack folder and
 * marks it active. Conversions run in the background, so the tests wait on toasts, dialogs or the
 * log text.
 */
package io.utk.tools.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.widget.TextView;

import io.utk.testing.AppHost;
import io.utk.testing.Screen;
import io.utk.tools.ToolTest;
import io.utk.tools.creator.texturepack.ui.fragment.TexturePackConverterFragment;
import io.utk.tools.creator.texturepack.util.ResourcePackUtils;
import io.utk.util.FileUtils;
import io.utk.util.TGAUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/** A PC (Java edition) texture pack converted for BlockLauncher and for Minecraft PE. */
public class ConvertersTest extends ToolTest {

    /** A PC resource pack zip as a user downloads it, in the device's Download folder. */
    static File pcPack(String name) throws Exception {
        // The zip goes in the Download folder under external storage, which is where the app's
        // file browser opens.
        File zip = new File(Environment.getExternalStorageDirectory(), "Download/" + name);
        zip.getParentFile().mkdirs();
        String textures = "assets/minecraft/textures/";
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            // The description here is what the second test later finds in the manifest.
            put(out, "pack.mcmeta", "{\"pack\":{\"pack_format\":3,\"description\":\"Red bricks\"}}".getBytes());
            put(out, "pack.png", png(solid(64, 64, Color.CYAN)));
            // Each texture has its own solid colour, so a single pixel tells which texture ended
            // up in a slot. The five entries under textures/ match the count the second test waits
            // for.
            put(out, textures + "blocks/grass_top.png", png(solid(16, 16, Color.GREEN)));
            put(out, textures + "blocks/brick.png", png(solid(16, 16, Color.RED)));
            put(out, textures + "items/apple.png", png(solid(16, 16, Color.YELLOW)));
            put(out, textures + "entity/pig/pig.png", png(solid(64, 32, Color.MAGENTA)));
            put(out, textures + "models/armor/diamond_layer_1.png", png(solid(64, 32, Color.BLUE)));
        }
        return zip;
    }

    @Test
    public void pcPackIsConvertedForBlockLauncher() throws Exception {
        File pack = pcPack("Bricks.zip");
        home();
        tap(io.utk.R.id.layout_home_btn_texturepack_converter);
        assertTrue(top() instanceof TexturePackConverterFragment);
        tap(io.utk.R.id.layout_convert_texturepack_btn_open);
        pick(pack);
        Screen.awaitToast("Conversion process completed");

        // `.` stops at the newline that message() puts after each text, so the group holds just
        // the path.
        Matcher exported = Pattern.compile("exported to: (.*)").matcher(message());
        assertTrue(exported.find());
        File converted = new File(exported.group(1));
        // The exported name keeps the input's ".zip" and adds a suffix.
        assertEquals("Bricks.zip-pocket-edition-pack.zip", converted.getName());
        // The folder the conversion worked in must be deleted after export.
        assertFalse(new File(converted.getParentFile(), "Bricks.zip-pc-pack").exists());
        File out = new File(Environment.getExternalStorageDirectory(), "out");
        try (ZipFile zip = new ZipFile(converted)) {
            assertTrue(zip.getEntry("assets/images/items-opaque.png") != null);
            assertTrue(zip.getEntry("assets/images/mobs/pig.png") != null);
            // The archive is unpacked so the TGA atlas can be read from a file.
            new net.lingala.zip4j.core.ZipFile(converted).extractAll(out.getPath());
        }
        // The terrain atlas: grass top in the first slot
        assertEquals(Color.GREEN, TGAUtils.readTGA(new File(out, "assets/images/terrain-atlas.tga")).getPixel(3, 3));

        // Apply: BlockLauncher must be there
        confirm(null);
        assertEquals("BlockLauncher is not installed on your device!", ShadowToast.getTextOfLatestToast());
        // The dialog is gone after that toast, so the pack is converted again with the launcher
        // app present.
        install("net.zhuoweizhang.mcpelauncher.pro", 1);
        tap(io.utk.R.id.layout_convert_texturepack_btn_open);
        pick(pack);
        // Both conditions are needed: an older dialog still in the latest slot doesn't count until
        // the new message has arrived.
        AppHost.await("the second conversion", () -> Screen.dialog().isShowing() && message().contains("exported to"));
        confirm(null);
        Intent apply = shadowOf(utk).getNextStartedActivity();
        assertEquals("net.zhuoweizhang.mcpelauncher.action.SET_TEXTUREPACK", apply.getAction());
        // The intent carries the converted file's path as plain data. The second conversion wrote
        // to the same name, so it equals the first path.
        assertEquals(converted.getAbsolutePath(), apply.getData().toString());
    }

    @Test
    public void pcPackIsConvertedAndAppliedToMinecraft() throws Exception {
        File pack = pcPack("Bricks.zip");
        // These two files sit beside the pack, so the browser reaches them through the same
        // folder.
        File notAPack = new File(pack.getParentFile(), "notes.txt");
        FileUtils.writeToFile(notAPack, "not a pack");
        File noTextures = new File(pack.getParentFile(), "Empty.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(noTextures))) {
            // A pack.mcmeta with no textures at all.
            put(out, "pack.mcmeta", "{}".getBytes());
        }
        install("com.mojang.minecraftpe", 871050004);
        home();
        tap(io.utk.R.id.layout_home_btn_resource_pack_converter);
        TextView log = utk.findViewById(io.utk.R.id.layout_resource_converter_tv_log);

        // Only a .zip is taken; a zip without textures doesn't convert
        tap(io.utk.R.id.layout_resource_converter_btn_pick);
        pick(notAPack);
        // A file that isn't a .zip is refused with a toast, and Convert stays disabled.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Invalid file picked."));
        assertFalse(utk.findViewById(io.utk.R.id.layout_resource_converter_btn_convert).isEnabled());
        tap(io.utk.R.id.layout_resource_converter_btn_pick);
        pick(noTextures);
        tap(io.utk.R.id.layout_resource_converter_btn_convert);
        // The empty zip is accepted by the picker, but its conversion fails, and Apply stays off.
        AppHost.await("the failed conversion", () -> log.getText().toString().contains("Converting finished unsuccessfully"));
        assertFalse(utk.findViewById(io.utk.R.id.layout_resource_converter_btn_apply).isEnabled());

        tap(io.utk.R.id.layout_resource_converter_btn_pick);
        pick(pack);
        tap(io.utk.R.id.layout_resource_converter_btn_convert);
        // The log counts the five texture entries; pack.png isn't among them.
        AppHost.await("the conversion", () -> log.getText().toString().contains("Converted 5 textures of Bricks"));
        tap(io.utk.R.id.layout_resource_converter_btn_apply);
        AppHost.await("the pack applied", () -> log.getText().toString().contains("Texture Pack applied"));

        // Here the folder name drops ".zip", unlike the BlockLauncher export name in the first
        // test.
        File installed = new File(ResourcePackUtils.MINECRAFTPE_RESOURCE_PACKS_DIRECTORY, "Bricks-pocket-edition-pack");
        assertTrue(new File(installed, "textures/blocks/brick.png").isFile());
        // The armour layer is renamed on the way: diamond_layer_1 becomes diamond_1.
        assertTrue(new File(installed, "textures/models/armor/diamond_1.png").isFile());
        JSONObject header = new JSONObject(FileUtils.readFromFile(new File(installed, "manifest.json"))).getJSONObject("header");
        assertEquals("Red bricks", header.getString("description"));
        File active = new File(ResourcePackUtils.MINECRAFTPE_RESOURCE_PACKS_DIRECTORY.getParentFile(), "minecraftpe/global_resource_packs.json");
        // The active list lives in a sibling folder of the packs folder, and its first entry must
        // carry the new manifest's uuid.
        assertEquals(header.getString("uuid"), new JSONArray(FileUtils.readFromFile(active)).getJSONObject(0).getString("pack_id"));

        tap(io.utk.R.id.layout_resource_converter_btn_start_mcpe);
        // The start button launches the game's package, which install() above made resolvable.
        assertEquals("com.mojang.minecraftpe", shadowOf(utk).getNextStartedActivity().getComponent().getPackageName());
    }
}
