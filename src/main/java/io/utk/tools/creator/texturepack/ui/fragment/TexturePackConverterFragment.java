/*
 * Converts a zipped resource pack laid out under assets/minecraft/textures into a new zip laid out
 * under assets/images, driven from one screen with an open button and a status log. A click opens
 * a file picker, and a picked regular file starts a ConvertTask. On a background thread the task
 * extracts the zip into a working directory, moves entity and environment textures to new paths,
 * paints block and item textures into grid atlases in array order, moves title backgrounds, zips
 * the result and deletes both working directories. getEntities, getBlocks and getItems supply the
 * fixed source lists, and createDirectory makes each folder that is needed. Progress strings flow
 * through publishProgress into the status view, and the task's result chooses between a success
 * dialog and an error alert.
 */
package io.utk.tools.creator.texturepack.ui.fragment;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import io.utk.common.Toast;
import io.utk.content.PickContent;
import io.utk.creator.skin.R;
import io.utk.ui.fragment.BaseFragment;
import io.utk.util.AppUtils;
import io.utk.util.FileUtils;
import io.utk.util.Helper;
import io.utk.util.ImageUtils;
import io.utk.util.LogUtils;
import io.utk.util.TGAUtils;
import io.utk.util.ViewUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import uk.me.lewisdeane.ldialogs.CustomDialog;

/**
 * Fragment that converts a Minecraft PC texture pack to a BlockLauncher (Minecraft PE) format
 */
public class TexturePackConverterFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Root for all of the converter's work: both per-pack working directories and the finished zip
     * are created directly inside it and named after the input file. It sits on shared external
     * storage, so the app needs write access there for createDirectory and the extraction to
     * succeed.
     */
    private static final File EXTRACTED_RESOURCEPACK_DIRECTORY = new File(Environment.getExternalStorageDirectory(), "UTK/converter");

    /**
     * Bound in init; its clicks are routed to this fragment's onClick.
     */
    private Button btnOpen;
    /**
     * tvStatus collects the conversion log line by line from onProgressUpdate and is cleared
     * before each run; tvTitle is only looked up in init.
     */
    private TextView tvStatus, tvTitle;

    /**
     * Empty public constructor, which the platform needs to recreate fragments.
     */
    public TexturePackConverterFragment() { }

    @Override
    public CharSequence actionBarTitle() {
        return "Convert Texture Pack";
    }

    @Override
    public CharSequence actionBarSubTitle() {
        return null;
    }

    /**
     * Returns false here and in needsInternet, because the conversion only reads and writes local
     * files and reports its own errors through the status log and alerts.
     */
    @Override
    public boolean needsFailureLayout() {
        return false;
    }

    @Override
    public int actionBarColor() {
        // Action bar color as an ARGB int with full alpha.
        return 0xFF3D5AFE;
    }

    @Override
    public boolean needsInternet() {
        return false;
    }

    /**
     * Inflates the converter layout without attaching it to parent (attachToRoot false), binds the
     * title, status and button views, and returns the root for the caller to attach.
     */
    @Override
    public View init(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.layout_convert_texturepack, parent, false);

        tvTitle = (TextView) root.findViewById(io.utk.R.id.layout_convert_texturepack_tv_title);
        tvStatus = (TextView) root.findViewById(io.utk.R.id.layout_convert_texturepack_tv_status);
        btnOpen = (Button) root.findViewById(io.utk.R.id.layout_convert_texturepack_btn_open);
        // The click listener is set on the view that ViewUtils.ripple returns, and those clicks
        // land in onClick below.
        ViewUtils.ripple(btnOpen).setOnClickListener(this);

        return root;
    }

    /**
     * Calls the base handler first, then reacts only to the open button by showing a file picker
     * and handing the chosen file to a new ConvertTask.
     */
    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Only the open button is handled here; every other view is left to the base handler
        // called above.
        if(v.getId() == io.utk.R.id.layout_convert_texturepack_btn_open) {

            PickContent picker = new PickContent();
            picker.setListener(new PickContent.PickerListener() {

                @Override
                public void filePicked(File file) {

                    // Rejects missing paths and directories. Any existing regular file passes, and
                    // its content is not checked here; ConvertTask reports any exception thrown
                    // while it extracts the file.
                    if(file.exists() && file.isFile()) {

                        // Clears the previous run's log before the new task starts appending to
                        // it.
                        tvStatus.setText("");

                        // A fresh task is made for each pick, because an AsyncTask instance can
                        // run only once.
                        new ConvertTask().execute(file);
                    } else {
                        Helper.showErrorAlert(getActivity(), "Invalid Texture Pack selected.", null, true);
                    }
                }
            });
            // The picker opens at the external storage root, and the listener above receives the
            // file the user picks.
            picker.showDialog(getActivity(), Environment.getExternalStorageDirectory());
        }
    }

    /**
     * Creates the given directory if it doesn't exist yet.
     * @param dir {@link File} of the directory to create
     * @param throwOnFail whether a failure throws instead of being logged
     * @return false if the directory couldn't be created, true otherwise
     * @throws IOException if {@code throwOnFail} is true and the directory couldn't be created
     */
    private boolean createDirectory(File dir, boolean throwOnFail) throws IOException {

        // Only acts when nothing exists at the path. An existing directory, or even an existing
        // plain file, counts as success and returns true without further checks.
        if((!dir.exists() && !dir.isDirectory())) {

            // mkdirs also creates missing parents, so one call covers nested paths such as
            // assets/images/entity under outputPe.
            if(!dir.mkdirs()) {

                // These flags record the path's state after the failed mkdirs for the message. For
                // example, isDir false, canRead false and canWrite false mean nothing was created
                // at all.
                boolean isDirectory = dir.isDirectory();
                boolean canRead = dir.canRead();
                boolean canWrite = dir.canWrite();

                String status = "path: " + dir.getAbsolutePath() + ", isDir: " + isDirectory + ", canRead: " + canRead + ", canWrite: " + canWrite;

                String message = "Failed to create directory (" + status + ")";

                // doInBackground passes true for the two top-level working directories, so a
                // failure there aborts the whole run. It passes false for nested output folders,
                // where the caller logs the failure and carries on.
                if(throwOnFail) {
                    throw new IOException(message);
                } else {
                    LogUtils.log(TexturePackConverterFragment.class, message);
                    return false;
                }
            } else { return true; }
        } else {
            return true;
        }
    }

    /**
     * Builds the fixed move list for the entity step; each pair is (source inside the extracted
     * pack, target inside the output pack). Targets are spread across the entity, item, mob and
     * environment output folders passed in, and some names change on the way:
     * chest/normal_double.png becomes chest/double_normal.png, zombie_pigman.png becomes
     * pigzombie.png and pig/pig_saddle.png becomes saddle.png. Sources are not checked for
     * existence here, so a missing one shows up as a failed rename in doInBackground.
     */
    private ArrayList<Pair<File, File>> getEntities(File entityDir, File environmentDir, File entityOutputDir, File itemsOutputDir, File mobsOutputDir, File environmentOutputDir) {

        ArrayList<Pair<File, File>> pairs = new ArrayList<>();

        // Sources from the entity folder. The villager and chest targets keep a subfolder, so
        // doInBackground creates those parent folders before moving.
        pairs.add(new Pair<>(new File(entityDir, "minecart.png"), new File(entityOutputDir, "minecart.png")));
        pairs.add(new Pair<>(new File(entityDir, "sign.png"), new File(itemsOutputDir, "sign.png")));
        pairs.add(new Pair<>(new File(entityDir, "arrow.png"), new File(itemsOutputDir, "arrow.png")));
        pairs.add(new Pair<>(new File(entityDir, "chest/normal.png"), new File(itemsOutputDir, "chest/normal.png")));
        pairs.add(new Pair<>(new File(entityDir, "chest/normal_double.png"), new File(itemsOutputDir, "chest/double_normal.png")));
        pairs.add(new Pair<>(new File(entityDir, "bat.png"), new File(mobsOutputDir, "bat.png")));
        pairs.add(new Pair<>(new File(entityDir, "cow/cow.png"), new File(mobsOutputDir, "cow.png")));
        pairs.add(new Pair<>(new File(entityDir, "creeper/creeper.png"), new File(mobsOutputDir, "creeper.png")));
        pairs.add(new Pair<>(new File(entityDir, "enderman/enderman.png"), new File(mobsOutputDir, "enderman.png")));
        pairs.add(new Pair<>(new File(entityDir, "slime/magmacube.png"), new File(mobsOutputDir, "magmacube.png")));
        pairs.add(new Pair<>(new File(entityDir, "cow/mooshroom.png"), new File(mobsOutputDir, "mooshroom.png")));
        pairs.add(new Pair<>(new File(entityDir, "pig/pig.png"), new File(mobsOutputDir, "pig.png")));
        pairs.add(new Pair<>(new File(entityDir, "zombie_pigman.png"), new File(mobsOutputDir, "pigzombie.png")));
        pairs.add(new Pair<>(new File(entityDir, "pig/pig_saddle.png"), new File(mobsOutputDir, "saddle.png")));
        pairs.add(new Pair<>(new File(entityDir, "silverfish.png"), new File(mobsOutputDir, "silverfish.png")));
        pairs.add(new Pair<>(new File(entityDir, "skeleton/skeleton.png"), new File(mobsOutputDir, "skeleton.png")));
        pairs.add(new Pair<>(new File(entityDir, "slime/slime.png"), new File(mobsOutputDir, "slime.png")));
        pairs.add(new Pair<>(new File(entityDir, "spider/spider.png"), new File(mobsOutputDir, "spider.png")));
        pairs.add(new Pair<>(new File(entityDir, "wolf/wolf.png"), new File(mobsOutputDir, "wolf.png")));
        pairs.add(new Pair<>(new File(entityDir, "wolf/wolf_angry.png"), new File(mobsOutputDir, "wolf_angry.png")));
        pairs.add(new Pair<>(new File(entityDir, "wolf/wolf_collar.png"), new File(mobsOutputDir, "wolf_collar.png")));
        pairs.add(new Pair<>(new File(entityDir, "wolf/wolf_tame.png"), new File(mobsOutputDir, "wolf_tame.png")));
        pairs.add(new Pair<>(new File(entityDir, "zombie/zombie.png"), new File(mobsOutputDir, "zombie.png")));
        pairs.add(new Pair<>(new File(entityDir, "villager/butcher.png"), new File(mobsOutputDir, "villager/butcher.png")));
        pairs.add(new Pair<>(new File(entityDir, "villager/farmer.png"), new File(mobsOutputDir, "villager/farmer.png")));
        pairs.add(new Pair<>(new File(entityDir, "villager/librarian.png"), new File(mobsOutputDir, "villager/librarian.png")));
        pairs.add(new Pair<>(new File(entityDir, "villager/priest.png"), new File(mobsOutputDir, "villager/priest.png")));
        pairs.add(new Pair<>(new File(entityDir, "villager/smith.png"), new File(mobsOutputDir, "villager/smith.png")));
        pairs.add(new Pair<>(new File(entityDir, "villager/villager.png"), new File(mobsOutputDir, "villager/villager.png")));

        // The last six pairs come from the environment folder and keep their file names.
        pairs.add(new Pair<>(new File(environmentDir, "clouds.png"), new File(environmentOutputDir, "clouds.png")));
        pairs.add(new Pair<>(new File(environmentDir, "end_sky.png"), new File(environmentOutputDir, "end_sky.png")));
        pairs.add(new Pair<>(new File(environmentDir, "moon_phases.png"), new File(environmentOutputDir, "moon_phases.png")));
        pairs.add(new Pair<>(new File(environmentDir, "rain.png"), new File(environmentOutputDir, "rain.png")));
        pairs.add(new Pair<>(new File(environmentDir, "snow.png"), new File(environmentOutputDir, "snow.png")));
        pairs.add(new Pair<>(new File(environmentDir, "sun.png"), new File(environmentOutputDir, "sun.png")));

        // A new list on every call, in insertion order; the caller only iterates it.
        return pairs;
    }

    /**
     * Lists block textures in atlas cell order: entry j is drawn at column j % 32 and row j / 32
     * of the terrain atlas, so an entry's position in this array is its place in the layout.
     * Repeated names fill several cells with the same image, and inserting or removing one entry
     * shifts every later cell. For example, entry 0 (grass_top.png) goes to cell (0,0), entry 1 to
     * column 1 of row 0, and entry 32 starts row 1.
     */
    private File[] getBlocks(File blocksDir) {

        // Names are resolved against blocksDir only and none is checked for existence; an entry
        // that cannot be decoded is logged and its cell is left empty.
        return new File[] {
                new File(blocksDir, "grass_top.png"),
                new File(blocksDir, "grass_side_snowed.png"),

                new File(blocksDir, "grass_top.png"),
                new File(blocksDir, "grass_top.png"),
                new File(blocksDir, "grass_top.png"),
                new File(blocksDir, "grass_top.png"),
                new File(blocksDir, "grass_top.png"),
                new File(blocksDir, "grass_top.png"),
                new File(blocksDir, "grass_top.png"),
                new File(blocksDir, "grass_top.png"),
                new File(blocksDir, "grass_top.png"),
                new File(blocksDir, "grass_top.png"),
                new File(blocksDir, "grass_top.png"),
                new File(blocksDir, "grass_top.png"),
                new File(blocksDir, "grass_top.png"),

                new File(blocksDir, "grass_top.png"),
                new File(blocksDir, "grass_top.png"),
                new File(blocksDir, "grass_top.png"),
                new File(blocksDir, "grass_top.png"),

                new File(blocksDir, "stone.png"),
                new File(blocksDir, "stone.png"),
                new File(blocksDir, "stone.png"),
                new File(blocksDir, "stone.png"),
                new File(blocksDir, "stone.png"),
                new File(blocksDir, "stone.png"),
                new File(blocksDir, "stone.png"),
                new File(blocksDir, "cobblestone.png"),
                new File(blocksDir, "cobblestone_mossy.png"),

                new File(blocksDir, "stonebrick.png"),
                new File(blocksDir, "stonebrick.png"),
                new File(blocksDir, "stonebrick.png"),
                new File(blocksDir, "stonebrick.png"),

                new File(blocksDir, "bedrock.png"),
                new File(blocksDir, "obsidian.png"),
                new File(blocksDir, "clay.png"),
                new File(blocksDir, "sand.png"),
                new File(blocksDir, "red_sand.png"),
                new File(blocksDir, "sandstone_bottom.png"),
                new File(blocksDir, "sandstone_carved.png"),
                new File(blocksDir, "sandstone_normal.png"),
                new File(blocksDir, "sandstone_smooth.png"),
                new File(blocksDir, "sandstone_top.png"),
                new File(blocksDir, "gravel.png"),
                new File(blocksDir, "dirt.png"),
                new File(blocksDir, "dirt_podzol_top.png"),
                new File(blocksDir, "dirt_podzol_side.png"),

                new File(blocksDir, "planks_acacia.png"),
                new File(blocksDir, "planks_big_oak.png"),
                new File(blocksDir, "planks_birch.png"),
                new File(blocksDir, "planks_jungle.png"),
                new File(blocksDir, "planks_oak.png"),
                new File(blocksDir, "planks_spruce.png"),

                new File(blocksDir, "stone_slab_top.png"),
                new File(blocksDir, "stone_slab_side.png"),

                new File(blocksDir, "brick.png"),
                new File(blocksDir, "tnt_side.png"),
                new File(blocksDir, "tnt_top.png"),
                new File(blocksDir, "tnt_bottom.png"),
                new File(blocksDir, "bookshelf.png"),
                new File(blocksDir, "web.png"),

                new File(blocksDir, "flower.png"),
                new File(blocksDir, "flower_allium.png"),
                new File(blocksDir, "flower_blue_orchid.png"),
                new File(blocksDir, "flower_dandelion.png"),
                new File(blocksDir, "flower_houstonia.png"),
                new File(blocksDir, "flower_oxeye_daisy.png"),
                new File(blocksDir, "flower_paeonia.png"),
                new File(blocksDir, "flower_pot.png"),
                new File(blocksDir, "flower_rose.png"),
                new File(blocksDir, "flower_tulip_orange.png"),

                new File(blocksDir, "double_plant_fern_bottom.png"),
                new File(blocksDir, "double_plant_grass_bottom.png"),
                new File(blocksDir, "double_plant_paeonia_bottom.png"),
                new File(blocksDir, "double_plant_rose_bottom.png"),
                new File(blocksDir, "double_plant_sunflower_bottom.png"),
                new File(blocksDir, "double_plant_syringa_bottom.png"),

                new File(blocksDir, "double_plant_fern_top.png"),
                new File(blocksDir, "double_plant_grass_top.png"),
                new File(blocksDir, "double_plant_paeonia_top.png"),
                new File(blocksDir, "double_plant_rose_top.png"),
                new File(blocksDir, "double_plant_sunflower_top.png"),
                new File(blocksDir, "double_plant_syringa_top.png"),

                new File(blocksDir, "double_plant_grass_bottom.png"),
                new File(blocksDir, "double_plant_grass_top.png"),
                new File(blocksDir, "double_plant_sunflower_front.png"),
                new File(blocksDir, "double_plant_sunflower_back.png"),

                new File(blocksDir, "sapling.png"),
                new File(blocksDir, "sapling_acacia.png"),
                new File(blocksDir, "sapling_birch.png"),
                new File(blocksDir, "sapling_jungle.png"),
                new File(blocksDir, "sapling_oak.png"),
                new File(blocksDir, "sapling_roofed_oak.png"),

                new File(blocksDir, "log_acacia.png"),
                new File(blocksDir, "log_acacia_top.png"),
                new File(blocksDir, "log_big_oak.png"),
                new File(blocksDir, "log_big_oak_top.png"),
                new File(blocksDir, "log_birch.png"),
                new File(blocksDir, "log_birch_top.png"),
                new File(blocksDir, "log_jungle.png"),
                new File(blocksDir, "log_jungle_top.png"),
                new File(blocksDir, "log_oak.png"),
                new File(blocksDir, "log_oak_top.png"),
                new File(blocksDir, "log_spruce.png"),
                new File(blocksDir, "log_spruce_top.png"),

                new File(blocksDir, "iron_block.png"),
                new File(blocksDir, "gold_block.png"),
                new File(blocksDir, "diamond_block.png"),
                new File(blocksDir, "coal_block.png"),
                new File(blocksDir, "lapis_block.png"),
                new File(blocksDir, "emerald_block.png"),
                new File(blocksDir, "redstone_block.png"),
                new File(blocksDir, "quartz_block.png"),
                new File(blocksDir, "mushroom_red.png"),
                new File(blocksDir, "mushroom_brown.png"),

                new File(blocksDir, "gold_ore.png"),
                new File(blocksDir, "iron_ore.png"),
                new File(blocksDir, "coal_ore.png"),
                new File(blocksDir, "lapis_ore.png"),
                new File(blocksDir, "diamond_ore.png"),
                new File(blocksDir, "redstone_ore.png"),
                new File(blocksDir, "emerald_ore.png"),
                new File(blocksDir, "quartz_ore.png"),

                new File(blocksDir, "tallgrass.png"),
                new File(blocksDir, "tallgrass.png"),
                new File(blocksDir, "tallgrass.png"),
                new File(blocksDir, "tallgrass.png"),
                new File(blocksDir, "tallgrass.png"),

                new File(blocksDir, "crafting_table_front.png"),
                new File(blocksDir, "crafting_table_side.png"),
                new File(blocksDir, "crafting_table_top.png"),

                new File(blocksDir, "furnace_front_off.png"),
                new File(blocksDir, "furnace_front_on.png"),
                new File(blocksDir, "furnace_side.png"),
                new File(blocksDir, "furnace_top.png"),
                new File(blocksDir, "stonecutter.png"),
                new File(blocksDir, "stonecutter.png"),
                new File(blocksDir, "stonecutter.png"),
                new File(blocksDir, "stonecutter.png"),
                new File(blocksDir, "sponge.png"),
                new File(blocksDir, "glass.png"),

                new File(blocksDir, "leaves.png"),
                new File(blocksDir, "leaves.png"),
                new File(blocksDir, "leaves.png"),
                new File(blocksDir, "leaves.png"),
                new File(blocksDir, "leaves.png"),
                new File(blocksDir, "leaves.png"),
                new File(blocksDir, "leaves.png"),
                new File(blocksDir, "leaves.png"),
                new File(blocksDir, "leaves_opaque.png"),
                new File(blocksDir, "leaves_opaque.png"),
                new File(blocksDir, "leaves_opaque.png"),
                new File(blocksDir, "leaves_opaque.png"),
                new File(blocksDir, "leaves2.png"),
                new File(blocksDir, "leaves2.png"),
                new File(blocksDir, "leaves2.png"),
                new File(blocksDir, "leaves2.png"),
                new File(blocksDir, "leaves_opaque2.png"),
                new File(blocksDir, "leaves_opaque2.png"),

                new File(blocksDir, "mob_spawner.png"),
                new File(blocksDir, "snow.png"),
                new File(blocksDir, "ice.png"),
                new File(blocksDir, "ice_packed.png"),

                new File(blocksDir, "cactus.png"),
                new File(blocksDir, "cactus.png"),
                new File(blocksDir, "cactus.png"),

                new File(blocksDir, "jukebox_side.png"),
                new File(blocksDir, "jukebox_top.png"),
                new File(blocksDir, "waterlily.png"),
                new File(blocksDir, "waterlily.png"),
                new File(blocksDir, "mycelium.png"),
                new File(blocksDir, "mycelium.png"),

                new File(blocksDir, "torch_on.png"),
                new File(blocksDir, "redstone_torch_on.png"),
                new File(blocksDir, "redstone_torch_off.png"),

                new File(blocksDir, "door.png"),
                new File(blocksDir, "door.png"),
                new File(blocksDir, "door.png"),
                new File(blocksDir, "door.png"),

                new File(blocksDir, "ladder.png"),
                new File(blocksDir, "trapdoor.png"),
                new File(blocksDir, "iron_bars.png"),
                new File(blocksDir, "farmland.png"),
                new File(blocksDir, "farmland.png"),

                new File(blocksDir, "wheat.png"),
                new File(blocksDir, "wheat.png"),
                new File(blocksDir, "wheat.png"),
                new File(blocksDir, "wheat.png"),
                new File(blocksDir, "wheat.png"),
                new File(blocksDir, "wheat.png"),
                new File(blocksDir, "wheat.png"),
                new File(blocksDir, "wheat.png"),

                new File(blocksDir, "lever.png"),
                new File(blocksDir, "pumpkin.png"),
                new File(blocksDir, "pumpkin.png"),
                new File(blocksDir, "pumpkin.png"),
                new File(blocksDir, "pumpkin.png"),
                new File(blocksDir, "netherrack.png"),
                new File(blocksDir, "nether_brick.png"),
                new File(blocksDir, "nether_wart.png"),
                new File(blocksDir, "nether_wart.png"),
                new File(blocksDir, "nether_wart.png"),
                new File(blocksDir, "soul_sand.png"),
                new File(blocksDir, "glowstone.png"),

                new File(blocksDir, "piston_top_normal.png"),
                new File(blocksDir, "piston_side.png"),
                new File(blocksDir, "piston_inner.png"),
                new File(blocksDir, "piston_bottom.png"),

                new File(blocksDir, "melon.png"),
                new File(blocksDir, "melon.png"),
                new File(blocksDir, "melon_stem.png"),
                new File(blocksDir, "melon_stem.png"),
                new File(blocksDir, "pumpkin_stem.png"),
                new File(blocksDir, "pumpkin_stem.png"),

                new File(blocksDir, "rail_normal.png"),
                new File(blocksDir, "rail_normal_turned.png"),
                new File(blocksDir, "rail_golden.png"),
                new File(blocksDir, "rail_golden_powered.png"),
                new File(blocksDir, "rail_detector.png"),
                new File(blocksDir, "rail_detector_powered.png"),
                new File(blocksDir, "rail_activator.png"),
                new File(blocksDir, "rail_activator_powered.png"),
                new File(blocksDir, "bed.png"),
                new File(blocksDir, "bed.png"),
                new File(blocksDir, "bed.png"),
                new File(blocksDir, "bed.png"),
                new File(blocksDir, "bed.png"),
                new File(blocksDir, "bed.png"),
                new File(blocksDir, "cauldron_top.png"),
                new File(blocksDir, "cauldron_inner.png"),
                new File(blocksDir, "cauldron_side.png"),
                new File(blocksDir, "cauldron_bottom.png"),
                new File(blocksDir, "brewing_stand.png"),
                new File(blocksDir, "cake_bottom.png"),
                new File(blocksDir, "cake_inner.png"),
                new File(blocksDir, "cake_top.png"),
                new File(blocksDir, "cake_side.png"),
                new File(blocksDir, "mushroom_block.png"),
                new File(blocksDir, "mushroom_block.png"),
                new File(blocksDir, "mushroom_block.png"),
                new File(blocksDir, "mushroom_block.png"),
                new File(blocksDir, "vine.png"),
                new File(blocksDir, "vine.png"),
                new File(blocksDir, "repeater_off.png"),
                new File(blocksDir, "repeater_on.png"),
                new File(blocksDir, "glass_pane_top.png"),
                new File(blocksDir, "end_stone.png"),
                new File(blocksDir, "endframee.png"),
                new File(blocksDir, "endframee.png"),
                new File(blocksDir, "endframee.png"),
                new File(blocksDir, "redstone_dust_cross.png"),
                new File(blocksDir, "redstone_dust_cross_overlay.png"),

                new File(blocksDir, "redstone_dust_line.png"),
                new File(blocksDir, "redstone_dust_line_overlay.png"),
                new File(blocksDir, "redstone_lamp_off.png"),
                new File(blocksDir, "redstone_lamp_on.png"),
                new File(blocksDir, "enchanting_table_bottom.png"),
                new File(blocksDir, "enchanting_table_side.png"),
                new File(blocksDir, "enchanting_table_top.png"),
                new File(blocksDir, "dragon_egg.png"),

                new File(blocksDir, "hayblock.png"),
                new File(blocksDir, "hayblock.png"),

                new File(blocksDir, "cocoa.png"),
                new File(blocksDir, "cocoa.png"),
                new File(blocksDir, "cocoa.png"),
                new File(blocksDir, "trip_wire.png"),
                new File(blocksDir, "trip_wire_source.png"),
                new File(blocksDir, "command_block.png"),
                new File(blocksDir, "itemframe_background.png"),
                new File(blocksDir, "flower_pot.png"),

                new File(blocksDir, "carrots.png"),
                new File(blocksDir, "carrots.png"),
                new File(blocksDir, "carrots.png"),
                new File(blocksDir, "carrots.png"),

                new File(blocksDir, "potatoes.png"),
                new File(blocksDir, "potatoes.png"),
                new File(blocksDir, "potatoes.png"),
                new File(blocksDir, "potatoes.png"),

                new File(blocksDir, "beetroot.png"),
                new File(blocksDir, "beetroot.png"),
                new File(blocksDir, "beetroot.png"),
                new File(blocksDir, "beetroot.png"),
                new File(blocksDir, "anvil_top_damaged_x.png"),
                new File(blocksDir, "anvil_top_damaged_x.png"),

                new File(blocksDir, "anvil_top_damaged_x.png"),
                new File(blocksDir, "reactor_core.png"),
                new File(blocksDir, "reactor_core.png"),
                new File(blocksDir, "reactor_core.png"),
                new File(blocksDir, "glowing_obsidian.png"),

                new File(blocksDir, "destroy_stage_0.png"),
                new File(blocksDir, "destroy_stage_1.png"),
                new File(blocksDir, "destroy_stage_2.png"),
                new File(blocksDir, "destroy_stage_3.png"),
                new File(blocksDir, "destroy_stage_4.png"),
                new File(blocksDir, "destroy_stage_5.png"),
                new File(blocksDir, "destroy_stage_6.png"),
                new File(blocksDir, "destroy_stage_7.png"),
                new File(blocksDir, "destroy_stage_8.png"),
                new File(blocksDir, "destroy_stage_9.png"),

                new File(blocksDir, "chest_inventory.png"),
                new File(blocksDir, "chest_inventory.png"),
                new File(blocksDir, "chest_inventory.png"),

                new File(blocksDir, "missing_tile.png"),

                new File(blocksDir, "wool_colored_white.png"),
                new File(blocksDir, "wool_colored_orange.png"),
                new File(blocksDir, "wool_colored_magenta.png"),
                new File(blocksDir, "wool_colored_light_blue.png"),
                new File(blocksDir, "wool_colored_yellow.png"),
                new File(blocksDir, "wool_colored_lime.png"),
                new File(blocksDir, "wool_colored_pink.png"),
                new File(blocksDir, "wool_colored_gray.png"),
                new File(blocksDir, "wool_colored_silver.png"),
                new File(blocksDir, "wool_colored_cyan.png"),
                new File(blocksDir, "wool_colored_purple.png"),
                new File(blocksDir, "wool_colored_blue.png"),
                new File(blocksDir, "wool_colored_brown.png"),
                new File(blocksDir, "wool_colored_green.png"),
                new File(blocksDir, "wool_colored_red.png"),
                new File(blocksDir, "wool_colored_black.png"),
                new File(blocksDir, "hardened_clay.png"),
                new File(blocksDir, "stained_clay.png"),
                new File(blocksDir, "stained_clay.png"),
                new File(blocksDir, "stained_clay.png"),
                new File(blocksDir, "stained_clay.png"),
                new File(blocksDir, "stained_clay.png"),
                new File(blocksDir, "stained_clay.png"),
                new File(blocksDir, "stained_clay.png"),
                new File(blocksDir, "stained_clay.png"),
                new File(blocksDir, "stained_clay.png"),
                new File(blocksDir, "stained_clay.png"),
                new File(blocksDir, "stained_clay.png"),
                new File(blocksDir, "stained_clay.png"),
                new File(blocksDir, "stained_clay.png"),
                new File(blocksDir, "stained_clay.png"),
                new File(blocksDir, "stained_clay.png"),
                new File(blocksDir, "stained_clay.png"),

                new File(blocksDir, "fire.png"),
                new File(blocksDir, "fire.png"),
                new File(blocksDir, "still_water.png"),
                new File(blocksDir, "still_lava.png"),
                new File(blocksDir, "flowing_water.png"),
                new File(blocksDir, "flowing_lava.png"),

        };
    }

    /**
     * Same scheme for the items atlas, but with 16 cells per row: entry j lands at column j % 16
     * and row j / 16, so entry 16 starts the second row and at most 14 × 16 = 224 entries are
     * drawn. The fifteen spawn_egg.png entries fill fifteen consecutive cells with one image.
     */
    private File[] getItems(File itemsDir) {

        // Order defines placement here as well, so moving an entry moves its sprite to another
        // cell of items-opaque.png.
        return new File[] {

                new File(itemsDir, "apple.png"),
                new File(itemsDir, "apple_golden.png"),
                new File(itemsDir, "arrow.png"),
                new File(itemsDir, "wood_axe.png"),
                new File(itemsDir, "stone_axe.png"),
                new File(itemsDir, "iron_axe.png"),
                new File(itemsDir, "gold_axe.png"),
                new File(itemsDir, "diamond_axe.png"),
                new File(itemsDir, "bed.png"),
                new File(itemsDir, "beef_cooked.png"),
                new File(itemsDir, "beef_raw.png"),
                new File(itemsDir, "blaze_powder.png"),
                new File(itemsDir, "blaze_rod.png"),
                new File(itemsDir, "boat.png"),
                new File(itemsDir, "bone.png"),
                new File(itemsDir, "book_enchanted.png"),
                new File(itemsDir, "book_normal.png"),
                new File(itemsDir, "book_writable.png"),
                new File(itemsDir, "book_written.png"),
                new File(itemsDir, "leather_boots.png"),
                new File(itemsDir, "chainmail_boots.png"),
                new File(itemsDir, "iron_boots.png"),
                new File(itemsDir, "gold_boots.png"),
                new File(itemsDir, "diamond_boots.png"),
                new File(itemsDir, "bowl.png"),
                new File(itemsDir, "bow_pulling_0.png"),
                new File(itemsDir, "bow_pulling_1.png"),
                new File(itemsDir, "bow_pulling_2.png"),
                new File(itemsDir, "bow_standby.png"),
                new File(itemsDir, "bread.png"),
                new File(itemsDir, "brewing_stand.png"),
                new File(itemsDir, "brick.png"),
                new File(itemsDir, "bucket_empty.png"),
                new File(itemsDir, "bucket_milk.png"),
                new File(itemsDir, "bucket_water.png"),
                new File(itemsDir, "bucket_lava.png"),

                new File(itemsDir, "cake.png"),
                new File(itemsDir, "carrot.png"),
                new File(itemsDir, "carrot_golden.png"),
                new File(itemsDir, "carrot_on_a_stick.png"),
                new File(itemsDir, "beetroot.png"),
                new File(itemsDir, "cauldron.png"),
                new File(itemsDir, "charcoal.png"),
                new File(itemsDir, "leather_chestplate.png"),
                new File(itemsDir, "chainmail_chestplate.png"),
                new File(itemsDir, "iron_chestplate.png"),
                new File(itemsDir, "gold_chestplate.png"),
                new File(itemsDir, "diamond_chestplate.png"),
                new File(itemsDir, "chicken_cooked.png"),
                new File(itemsDir, "chicken_raw.png"),
                new File(itemsDir, "clay_ball.png"),
                new File(itemsDir, "coal.png"),
                new File(itemsDir, "comparator.png"),
                new File(itemsDir, "cookie.png"),
                new File(itemsDir, "diamond.png"),
                new File(itemsDir, "diamond_horse_armor.png"),
                new File(itemsDir, "door_iron.png"),
                new File(itemsDir, "door_wood.png"),
                new File(itemsDir, "dye_powder_black.png"),
                new File(itemsDir, "dye_powder_red.png"),
                new File(itemsDir, "dye_powder_green.png"),
                new File(itemsDir, "dye_powder_brown.png"),
                new File(itemsDir, "dye_powder_blue.png"),
                new File(itemsDir, "dye_powder_purple.png"),
                new File(itemsDir, "dye_powder_light_blue.png"),
                new File(itemsDir, "dye_powder_silver.png"),
                new File(itemsDir, "dye_powder_gray.png"),
                new File(itemsDir, "dye_powder_pink.png"),
                new File(itemsDir, "dye_powder_lime.png"),
                new File(itemsDir, "dye_powder_yellow.png"),
                new File(itemsDir, "dye_powder_cyan.png"),
                new File(itemsDir, "dye_powder_magenta.png"),
                new File(itemsDir, "dye_powder_orange.png"),
                new File(itemsDir, "dye_powder_white.png"),
                new File(itemsDir, "egg.png"),
                new File(itemsDir, "emerald.png"),
                new File(itemsDir, "empty_armor_slot_boots.png"),
                new File(itemsDir, "empty_armor_slot_chestplate.png"),
                new File(itemsDir, "empty_armor_slot_helmet.png"),
                new File(itemsDir, "empty_armor_slot_leggings.png"),
                new File(itemsDir, "ender_eye.png"),
                new File(itemsDir, "ender_pearl.png"),
                new File(itemsDir, "experience_bottle.png"),
                new File(itemsDir, "feather.png"),
                new File(itemsDir, "fireball.png"),
                new File(itemsDir, "fireworks.png"),
                new File(itemsDir, "fireworks_charge.png"),
                new File(itemsDir, "fireworks_charge_overlay.png"),
                new File(itemsDir, "fishing_rod_cast.png"),
                new File(itemsDir, "fishing_rod_uncast.png"),
                new File(itemsDir, "fish_cod_cooked.png"),
                new File(itemsDir, "fish_cod_raw.png"),
                new File(itemsDir, "flint.png"),
                new File(itemsDir, "flint_and_steel.png"),
                new File(itemsDir, "flower_pot.png"),
                new File(itemsDir, "ghast_tear.png"),
                new File(itemsDir, "glowstone_dust.png"),
                new File(itemsDir, "gold_horse_armor.png"),
                new File(itemsDir, "gold_ingot.png"),
                new File(itemsDir, "gold_nugget.png"),
                new File(itemsDir, "gunpowder.png"),
                new File(itemsDir, "leather_helmet.png"),
                new File(itemsDir, "chainmail_helmet.png"),
                new File(itemsDir, "iron_helmet.png"),
                new File(itemsDir, "gold_helmet.png"),
                new File(itemsDir, "diamond_helmet.png"),
                new File(itemsDir, "wood_hoe.png"),
                new File(itemsDir, "stone_hoe.png"),
                new File(itemsDir, "iron_hoe.png"),
                new File(itemsDir, "gold_hoe.png"),
                new File(itemsDir, "diamond_hoe.png"),
                new File(itemsDir, "hopper.png"),
                new File(itemsDir, "iron_horse_armor.png"),
                new File(itemsDir, "iron_ingot.png"),
                new File(itemsDir, "item_frame.png"),
                new File(itemsDir, "lead.png"),
                new File(itemsDir, "leather.png"),
                new File(itemsDir, "leather_leggings.png"),
                new File(itemsDir, "chainmail_leggings.png"),
                new File(itemsDir, "iron_leggings.png"),
                new File(itemsDir, "gold_leggings.png"),
                new File(itemsDir, "diamond_leggings.png"),
                new File(itemsDir, "magma_cream.png"),
                new File(itemsDir, "map_empty.png"),
                new File(itemsDir, "map_filled.png"),
                new File(itemsDir, "melon.png"),
                new File(itemsDir, "melon_speckled.png"),
                new File(itemsDir, "minecart_chest.png"),
                new File(itemsDir, "minecart_furnace.png"),
                new File(itemsDir, "minecart_hopper.png"),
                new File(itemsDir, "minecart_normal.png"),
                new File(itemsDir, "minecart_tnt.png"),
                new File(itemsDir, "mushroom_stew.png"),
                new File(itemsDir, "mushroom_stew.png"),
                new File(itemsDir, "name_tag.png"),
                new File(itemsDir, "netherbrick.png"),
                new File(itemsDir, "nether_star.png"),
                new File(itemsDir, "nether_wart.png"),
                new File(itemsDir, "painting.png"),
                new File(itemsDir, "paper.png"),
                new File(itemsDir, "wood_pickaxe.png"),
                new File(itemsDir, "stone_pickaxe.png"),
                new File(itemsDir, "iron_pickaxe.png"),
                new File(itemsDir, "gold_pickaxe.png"),
                new File(itemsDir, "diamond_pickaxe.png"),
                new File(itemsDir, "porkchop_cooked.png"),
                new File(itemsDir, "porkchop_raw.png"),
                new File(itemsDir, "potato.png"),
                new File(itemsDir, "potato_baked.png"),
                new File(itemsDir, "potato_poisonous.png"),
                new File(itemsDir, "potion_bottle_drinkable.png"),
                new File(itemsDir, "potion_bottle_empty.png"),
                new File(itemsDir, "potion_bottle_splash.png"),
                new File(itemsDir, "potion_overlay.png"),
                new File(itemsDir, "pumpkin_pie.png"),
                new File(itemsDir, "quartz.png"),
                new File(itemsDir, "quiver.png"),
                new File(itemsDir, "record_11.png"),
                new File(itemsDir, "record_13.png"),
                new File(itemsDir, "record_blocks.png"),
                new File(itemsDir, "record_cat.png"),
                new File(itemsDir, "record_chirp.png"),
                new File(itemsDir, "record_far.png"),
                new File(itemsDir, "record_mall.png"),
                new File(itemsDir, "record_mellohi.png"),
                new File(itemsDir, "record_stal.png"),
                new File(itemsDir, "record_strad.png"),
                new File(itemsDir, "record_wait.png"),
                new File(itemsDir, "record_ward.png"),
                new File(itemsDir, "redstone_dust.png"),
                new File(itemsDir, "reeds.png"),
                new File(itemsDir, "repeater.png"),
                new File(itemsDir, "rotten_flesh.png"),
                new File(itemsDir, "ruby.png"),
                new File(itemsDir, "saddle.png"),
                new File(itemsDir, "seeds_melon.png"),
                new File(itemsDir, "seeds_pumpkin.png"),
                new File(itemsDir, "seeds_wheat.png"),
                new File(itemsDir, "seeds_beetroot.png"),
                new File(itemsDir, "shears.png"),
                new File(itemsDir, "wood_shovel.png"),
                new File(itemsDir, "stone_shovel.png"),
                new File(itemsDir, "iron_shovel.png"),
                new File(itemsDir, "gold_shovel.png"),
                new File(itemsDir, "diamond_shovel.png"),
                new File(itemsDir, "sign.png"),
                new File(itemsDir, "skull_creeper.png"),
                new File(itemsDir, "skull_skeleton.png"),
                new File(itemsDir, "skull_steve.png"),
                new File(itemsDir, "skull_wither.png"),
                new File(itemsDir, "skull_zombie.png"),
                new File(itemsDir, "slimeball.png"),
                new File(itemsDir, "snowball.png"),

                new File(itemsDir, "spawn_egg.png"),
                new File(itemsDir, "spawn_egg.png"),
                new File(itemsDir, "spawn_egg.png"),
                new File(itemsDir, "spawn_egg.png"),
                new File(itemsDir, "spawn_egg.png"),
                new File(itemsDir, "spawn_egg.png"),
                new File(itemsDir, "spawn_egg.png"),
                new File(itemsDir, "spawn_egg.png"),
                new File(itemsDir, "spawn_egg.png"),
                new File(itemsDir, "spawn_egg.png"),
                new File(itemsDir, "spawn_egg.png"),
                new File(itemsDir, "spawn_egg.png"),
                new File(itemsDir, "spawn_egg.png"),
                new File(itemsDir, "spawn_egg.png"),
                new File(itemsDir, "spawn_egg.png"),

                new File(itemsDir, "spider_eye.png"),
                new File(itemsDir, "spider_eye_fermented.png"),
                new File(itemsDir, "stick.png"),
                new File(itemsDir, "string.png"),
                new File(itemsDir, "sugar.png"),
                new File(itemsDir, "wood_sword.png"),
                new File(itemsDir, "stone_sword.png"),
                new File(itemsDir, "iron_sword.png"),
                new File(itemsDir, "gold_sword.png"),
                new File(itemsDir, "diamond_sword.png"),
                new File(itemsDir, "wheat.png"),
                new File(itemsDir, "clock_item.png"),
                new File(itemsDir, "compass_item.png")

        };
    }

    /**
     * Runs one conversion off the UI thread. The input File goes in, String log lines come out as
     * progress updates, and the result is the Throwable that stopped the run, or null on success.
     * Its two fields are written in doInBackground and read in onPostExecute for the dialog text
     * and the launcher intent.
     */
    private class ConvertTask extends AsyncTask<File, String, Throwable> {

        /**
         * Both fields stay null if the run fails before they are set, and onPostExecute checks for
         * that.
         */
        File texturePackPath = null, texturePackOutput = null;

        @Override
        protected Throwable doInBackground(File... params) {

            try {

                // Start of the whole run, used for the total time logged at the end.
                final long start = System.currentTimeMillis();

                // Only the first argument is used. Calling execute with no files throws
                // ArrayIndexOutOfBoundsException here, which the catch below turns into an error
                // result while texturePackPath is still null.
                texturePackPath = params[0];

                // Working directories are named after the input file: for pack.zip they are
                // pack.zip-pc-pack and pack.zip-pocket-pack under the converter root. A later run
                // on the same file name reuses them, because createDirectory accepts directories
                // that already exist.
                File outputPc = new File(EXTRACTED_RESOURCEPACK_DIRECTORY, texturePackPath.getName() + "-pc-pack");
                File outputPe = new File(EXTRACTED_RESOURCEPACK_DIRECTORY, texturePackPath.getName() + "-pocket-pack");

                publishProgress("Trying to convert resource pack located at: " + texturePackPath.getAbsolutePath() + "\n\n");
                publishProgress("Creating outputPc directory (" + outputPc.getAbsolutePath() + ")");

                // throwOnFail is true because nothing can be extracted or written without these
                // directories, so a failure jumps straight to the catch block.
                createDirectory(outputPc, true);

                publishProgress("OutputPc directory created");
                publishProgress("Creating outputPe directory (" + outputPe.getAbsolutePath() + ")");

                createDirectory(outputPe, true);

                publishProgress("OutputPe directory created");

                publishProgress("\n\nExtracting input texture pack (" + texturePackPath.getAbsolutePath() + "), this may take a while...");

                // Holds the start time first, then is overwritten with the elapsed milliseconds.
                long extractTime = System.currentTimeMillis();

                // zip4j extracts the whole archive into outputPc and keeps its internal paths,
                // which the assets/minecraft/textures folders below rely on.
                ZipFile zipFile = new ZipFile(texturePackPath);
                zipFile.extractAll(outputPc.getAbsolutePath());

                extractTime = System.currentTimeMillis() - extractTime;
                publishProgress("Successfully extracted, took " + extractTime + "ms.");

                publishProgress("\n\nStarting conversion process");

                // Source folders in the extracted pack. Blocks, items and backgrounds are only
                // processed when their folder exists, while the entity moves fail one file at a
                // time.
                File blocksDir = new File(outputPc, "assets/minecraft/textures/blocks");
                File entityDir = new File(outputPc, "assets/minecraft/textures/entity");
                File environmentDir = new File(outputPc, "assets/minecraft/textures/environment");
                File itemsDir = new File(outputPc, "assets/minecraft/textures/items");
                File guiBackgrounds = new File(outputPc, "assets/minecraft/textures/gui/title/background");

                // Output locations, all under outputPe/assets so the final zip can take that
                // folder as a whole.
                File terrainAtlas = new File(outputPe, "assets/images/terrain-atlas.tga");
                File entityOutput = new File(outputPe, "assets/images/entity");
                File mobsOutput = new File(outputPe, "assets/images/mobs");
                File environmentOutput = new File(outputPe, "assets/images/environment");
                File itemsOutput = new File(outputPe, "assets/images/item/");
                File itemsAtlas = new File(outputPe, "assets/images/items-opaque.png");
                File guiBackgroundsOutput = new File(outputPe, "assets/images/gui/background");

                // The tile size for the whole terrain atlas comes from the first component of
                // brick.png's size pair, so a 16-pixel brick gives BRICK_SIZE 16 and a 32-pixel
                // one gives 32. The other block textures are drawn at their own size, so the grid
                // only lines up when they share this size.
                final int BRICK_SIZE = (int) ImageUtils.getBitmapSizeFromFile(new File(blocksDir, "brick.png")).first;

                // Logged so the user can see which tile size drives the atlas dimensions below.
                publishProgress("\n\nDetected Texture Pack Resolution: " + BRICK_SIZE + "x" + BRICK_SIZE);

                // first, move the entity textures to their correct places
                for(Pair<File, File> sourceTarget : getEntities(entityDir, environmentDir, entityOutput, itemsOutput, mobsOutput, environmentOutput)) {

                    // Each pair is (source in outputPc, target in outputPe). renameTo moves rather
                    // than copies, and both trees live under the same converter root.
                    File source = sourceTarget.first;
                    File target = sourceTarget.second;

                    publishProgress("Moving " + source.getAbsolutePath() + " to " + target.getAbsolutePath());

                    // Parent folders such as mobs/villager or item/chest are created on demand; if
                    // that fails, the pair is skipped instead of aborting the run.
                    if(!target.getParentFile().exists()) {

                        if(!createDirectory(target.getParentFile(), false)) {

                            publishProgress("<b>Failed to create directory: " + target.getParentFile().getAbsolutePath() + "</b>");
                            continue;
                        }
                    }

                    // A false result, for example when the pack has no such texture, is only
                    // logged, and the loop goes on with the next pair.
                    if(!source.renameTo(target)) {
                        publishProgress("<b>Failed to move " + source.getAbsolutePath() + " to " + target.getAbsolutePath() + "</b>");
                    }
                }

                /*
                 * ==============================================================
                 *  Blocks Atlas Creation
                 * ==============================================================
                 */

                if(blocksDir.exists() && blocksDir.isDirectory() && blocksDir.listFiles() != null) {

                    publishProgress("Blocks directory found (" + blocksDir.getAbsolutePath() + ")");

                    // throwOnFail is false, so a failure is only logged and the atlas is still
                    // built and saved.
                    if(!createDirectory(terrainAtlas.getParentFile(), false))
                        publishProgress("<b>Failed to create directory: " + terrainAtlas.getParentFile().getAbsolutePath() + "</b>");

                    // The atlas is 32 tiles wide and 16 tall: BRICK_SIZE 16 gives 512 × 256
                    // pixels, and 32 gives 1024 × 512.
                    int terrainAtlasWidth = 32 * BRICK_SIZE;
                    int terrainAtlasHeight = 16 * BRICK_SIZE;

                    publishProgress("Creating bitmap to hold the blocks (" + terrainAtlasWidth + "x" + terrainAtlasHeight + ")");

                    // ARGB_8888 keeps an alpha channel, so cells that receive no texture stay
                    // transparent.
                    Bitmap terrainAtlasBitmap = Bitmap.createBitmap(terrainAtlasWidth, terrainAtlasHeight, Bitmap.Config.ARGB_8888);
                    Canvas canvas2 = new Canvas(terrainAtlasBitmap);

                    // j is the index into blocks; it starts at -1 and is incremented before use,
                    // so the first cell reads entry 0.
                    int j = -1;

                    // Only 11 of the atlas's 16 tile rows are filled, so at most 11 × 32 = 352
                    // block entries are drawn and rows 11 to 15 stay empty.
                    int rows = 11;
                    int cols = 32;

                    File[] blocks = getBlocks(blocksDir);

                    // Row-major walk with j = row * 32 + col: row 0 takes entries 0 to 31, then
                    // row 1 takes 32 to 63.
                    lbl:
                    for(int row = 0; row < rows; row++) {
                        for(int col = 0; col < cols; col++) {

                            j++;

                            // The labeled break leaves both loops once the list runs out, so a
                            // shorter list leaves the remaining cells blank instead of indexing
                            // past its end.
                            if(j >= blocks.length)
                                break lbl;

                            File blockImg = blocks[j];

                            // Pixel position of the cell: with BRICK_SIZE 16, entry 33 (row 1,
                            // column 1) is drawn at x 16, y 16.
                            int x = col * BRICK_SIZE, y = row * BRICK_SIZE;

                            publishProgress("Drawing block (" + blockImg.getAbsolutePath() + ") on the coordinates x: " + x + ", y: " + y);

                            // decodeFile returns null for a missing or undecodable file, so each
                            // bad texture costs only its own cell.
                            Bitmap blockBitmap = BitmapFactory.decodeFile(blockImg.getAbsolutePath());

                            if(blockBitmap == null) {

                                // Records the file's state for the log, so a missing file (isFile
                                // false, length 0) can be told apart from one that exists but is
                                // not a decodable image.
                                String info = "path: " + blockImg.getAbsolutePath() + ", isFile: " + blockImg.isFile() + ", canRead: " + blockImg.canRead() + ", canWrite: " + blockImg.canWrite() +
                                        ", length: " + blockImg.length();
                                publishProgress("<b>Can't draw block (" + info + ") because it can't be opened as a bitmap.</b>");
                                continue;
                            }

                            // Drawn unscaled with its top-left corner at the cell's corner; a null
                            // Paint means default drawing.
                            canvas2.drawBitmap(blockBitmap, x, y, null);
                            // Each tile is released right after it is drawn, so memory holds only
                            // the atlas and one tile at a time.
                            blockBitmap.recycle();
                        }
                    }

                    publishProgress("Saving blocks bitmap to " + terrainAtlas.getAbsolutePath());

                    // Saved before the mips are made; they need this bitmap as their source, so it
                    // is recycled only after the loop.
                    TGAUtils.saveBitmap(terrainAtlasBitmap, terrainAtlas);

                    publishProgress("Creating mip files for " + terrainAtlas.getAbsolutePath());

                    Bitmap terrainAtlasMip;

                    // Four downscaled copies: 2 << i gives the divisors 2, 4, 8 and 16, so a 512 ×
                    // 256 atlas yields 256 × 128, 128 × 64, 64 × 32 and 32 × 16, saved as
                    // terrain-atlas_mip0 to terrain-atlas_mip3.
                    for(int i = 0; i < 4; i++) {

                        // filter false scales by nearest neighbor, so neighboring tiles are not
                        // blended into each other.
                        terrainAtlasMip = Bitmap.createScaledBitmap(terrainAtlasBitmap,
                                terrainAtlasBitmap.getWidth() / (2 << i), terrainAtlasBitmap.getHeight() / (2 << i), false);
                        TGAUtils.saveBitmap(terrainAtlasMip, new File(outputPe, "assets/images/terrain-atlas_mip" + i + ".tga"));
                        terrainAtlasMip.recycle();
                    }

                    publishProgress("mip files created.");

                    publishProgress("Blocks saved, recycling bitmap");

                    // Released last, after the full-size save and every mip have used it.
                    terrainAtlasBitmap.recycle();
                }

                /*
                 * ==============================================================
                 *  Items Atlas Creation
                 * ==============================================================
                 */

                final int SPRITE_SIZE = (int) ImageUtils.getBitmapSizeFromFile(new File(itemsDir, "apple.png")).first;

                // SPRITE_SIZE comes from apple.png, read just above and outside this check, and
                // sizes each items cell the way BRICK_SIZE sizes blocks. The atlas is only built
                // when the items folder exists.
                if(itemsDir.exists() && itemsDir.isDirectory() && itemsDir.listFiles() != null) {

                    publishProgress("Items directory found (" + itemsDir.getAbsolutePath() + ")");

                    // itemsAtlas and itemsOutput share the parent folder assets/images, so the
                    // message names the same folder that was being created. A failure is only
                    // logged.
                    if(!createDirectory(itemsAtlas.getParentFile(), false))
                        publishProgress("<b>Failed to create directory: " + itemsOutput.getParentFile().getAbsolutePath() + "</b>");

                    // The canvas is a square of 32 × 32 sprites, for example 512 × 512 pixels at
                    // SPRITE_SIZE 16. The loop below fills only 16 columns and 14 rows, which is
                    // the left half of the top 14 rows.
                    int itemsAtlasSize = 32 * SPRITE_SIZE;

                    publishProgress("Creating bitmap to hold the items (" + itemsAtlasSize + "x" + itemsAtlasSize + ")");

                    Bitmap sourceItemsAtlasBitmap = Bitmap.createBitmap(itemsAtlasSize, itemsAtlasSize, Bitmap.Config.ARGB_8888);

                    Canvas canvas3 = new Canvas(sourceItemsAtlasBitmap);

                    File[] items = getItems(itemsDir);

                    // Same indexing as the blocks loop, but 16 wide: j = row * 16 + col, so entry
                    // 20 lands in column 4 of row 1.
                    int j = -1;
                    for(int row = 0; row < 14; row++) {

                        for(int col = 0; col < 16; col++) {

                            j++;

                            // This break only ends the column loop. Each later row increments j
                            // once more and breaks again, so nothing more is drawn once items is
                            // used up.
                            if(j >= items.length)
                                break;

                            File itemsSprite = items[j];

                            int x = col * SPRITE_SIZE, y = row * SPRITE_SIZE;

                            publishProgress("Drawing item (" + itemsSprite.getAbsolutePath() + ") on the coordinates x: " + x + ", y: " + y);

                            // A sprite that fails to decode is logged with its file state, its
                            // cell stays transparent and the loop moves on.
                            Bitmap itemBitmap = BitmapFactory.decodeFile(itemsSprite.getAbsolutePath());

                            if(itemBitmap == null) {

                                String info = "path: " + itemsSprite.getAbsolutePath() + ", isFile: " + itemsSprite.isFile() + ", canRead: " + itemsSprite.canRead() + ", canWrite: " + itemsSprite.canWrite() +
                                        ", length: " + itemsSprite.length();
                                publishProgress("<b>Can't draw item (" + info + ") because it can't be opened as a bitmap.</b>");
                                continue;
                            }

                            // Drawn at native size at the cell corner, then released at once, so
                            // only one sprite is held besides the atlas.
                            canvas3.drawBitmap(itemBitmap, x, y, null);
                            itemBitmap.recycle();
                        }
                    }

                    publishProgress("Saving items bitmap to " + itemsAtlas.getAbsolutePath());

                    // Unlike the terrain atlas, this one is written by ImageUtils to the .png path
                    // in itemsAtlas, and no mips are made.
                    ImageUtils.saveBitmap(sourceItemsAtlasBitmap, itemsAtlas);

                    publishProgress("Items saved, recycling bitmap");

                    sourceItemsAtlasBitmap.recycle();
                }

                /*
                 * ==============================================================
                 *  GUI Backgrounds
                 * ==============================================================
                 */

                if(guiBackgrounds.exists() && guiBackgrounds.isDirectory() && guiBackgrounds.listFiles() != null) {

                    publishProgress("Backgrounds directory found (" + guiBackgrounds.getAbsolutePath() + ")");

                    // A failure is logged, but the moves are still attempted; each of them then
                    // fails and is logged on its own.
                    if(!createDirectory(guiBackgroundsOutput, false)) {
                        publishProgress("<b>Failed to create directory: " + guiBackgroundsOutput.getAbsolutePath() + "</b>");
                    }

                    publishProgress("Moving background files from " + guiBackgrounds.getAbsolutePath() + " to " + guiBackgroundsOutput.getAbsolutePath());

                    // listFiles is called again here, and every entry in the folder is moved under
                    // its own name, with no filter on file type.
                    for(File backgroundFile : guiBackgrounds.listFiles()) {

                        File target = new File(guiBackgroundsOutput, backgroundFile.getName());

                        publishProgress("Moving " + backgroundFile.getAbsolutePath() + " to " + target.getAbsolutePath());

                        // The same move-by-rename as in the entity step; a failure is logged and
                        // the loop continues.
                        if(!backgroundFile.renameTo(target)) {
                            publishProgress("<b>Failed to move " + backgroundFile.getAbsolutePath() + " to " + target.getAbsolutePath() + "</b>");
                        }

                    }
                }

                // Set only after all atlas and move steps have run, so it stays null on any
                // earlier failure.
                texturePackOutput = new File(EXTRACTED_RESOURCEPACK_DIRECTORY, texturePackPath.getName() + "-pocket-edition-pack.zip");

                publishProgress("\n\nAll files are in place, creating a .zip archive out of the texture pack directory. Target: " + texturePackOutput.getAbsolutePath());

                // zip4j writes the archive to texturePackOutput; the parameters choose deflate at
                // its strongest level.
                ZipFile zipTool = new ZipFile(texturePackOutput);
                ZipParameters parameters = new ZipParameters();
                parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
                parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_ULTRA);

                // addFolder stores the folder itself, so the archive entries begin with assets/
                // rather than with the outputPe directory name.
                zipTool.addFolder(new File(outputPe, "assets/"), parameters);

                // The comment text comes from FileUtils and is written into the finished archive.
                zipTool.setComment(FileUtils.getZipFileComment());

                publishProgress("Zip archive (" + texturePackOutput.getAbsolutePath() + ") created");

                publishProgress("\n\nStarting clean-up task");
                publishProgress("Deleting extracted PC resource pack directory (" + outputPc.getAbsolutePath() + ")");

                // Cleanup only runs when every step above succeeded; after an exception the catch
                // returns early and both working directories stay on disk.
                FileUtils.deleteRecursive(outputPc);

                publishProgress("OutputPc deleted.");
                publishProgress("Deleting pocket edition texture pack directory (" + outputPe.getAbsolutePath() + ")");

                // Afterwards only the zip for this pack remains in the converter root.
                FileUtils.deleteRecursive(outputPe);

                publishProgress("OutputPe deleted.");

                // end becomes the total milliseconds elapsed since start.
                long end = System.currentTimeMillis();

                end -= start;

                publishProgress("\n\n\nConversion process finished after " + end + "ms.");

            } catch (Exception e) {
                // Any Exception, including zip4j and I/O errors and the IOException from
                // createDirectory, is logged to the status view and passed to onPostExecute as the
                // result.
                publishProgress("\n\n\n<b>Error: " + e.getLocalizedMessage() + "</b>");
                return e;
            }

            // null tells onPostExecute that the run succeeded.
            return null;
        }

        /**
         * Runs on the UI thread for each publishProgress call. Every call in doInBackground passes
         * one string, so values[0] is the whole message; the full array also goes to the log.
         */
        @Override
        protected void onProgressUpdate(String... values) {

            LogUtils.log(ConvertTask.class, Arrays.toString(values));
            // append keeps the earlier lines, building a running log that filePicked clears before
            // each run.
            tvStatus.append(values[0] + "\n");
        }

        /**
         * Runs on the UI thread with doInBackground's result: null leads to a toast and a success
         * dialog, and anything else to an error alert.
         */
        @Override
        protected void onPostExecute(final Throwable error) {

            // The fragment may have been detached during a long conversion; without an activity no
            // toast or dialog can be shown, so the result is dropped.
            if(getActivity() == null)
                return;

            if(error == null) {

                Toast.makeText(getActivity(), "Conversion process completed", Toast.LENGTH_SHORT).show();

                // Guards the dialog text and the intent below, which both dereference
                // texturePackOutput.
                if(texturePackOutput == null)
                    return;

                // The positive button offers to apply the zip in the launcher; cancelling does
                // nothing and leaves the zip where it is.
                new CustomDialog.Builder(getActivity()).setTitle("Success!").setContent("The resource pack has been successfully converted" +
                        " and exported to: " + texturePackOutput.getAbsolutePath()).setPositiveColor(0xFF3B8686).setPositiveText("Apply to BlockLauncher")
                        .setNegativeText(R.string.generic_cancel).setClickListener(new CustomDialog.ClickListener() {
                    @Override
                    public void onConfirmClick(DialogInterface dialog) {

                        // Checked first, so a missing launcher gets its own message instead of the
                        // generic one from the ActivityNotFoundException path.
                        if(!AppUtils.isBlockLauncherInstalled(getActivity())) {
                            Toast.makeText(getActivity(), "BlockLauncher is not installed on your device!", Toast.LENGTH_LONG).show();
                            return;
                        }

                        try {

                            // A custom action with the plain absolute path parsed as a Uri, with
                            // no scheme, and a custom MIME type; the receiving app must accept
                            // this exact pair.
                            Intent intent = new Intent("net.zhuoweizhang.mcpelauncher.action.SET_TEXTUREPACK");
                            intent.setDataAndType(Uri.parse(texturePackOutput.getAbsolutePath()), "application/utk.texturepack");
                            // NEW_TASK starts the receiving activity in its own task.
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            getActivity().startActivity(intent);
                        } catch (ActivityNotFoundException ignored) {
                            // Reached when no installed activity matches this action and type,
                            // even if the installed-app check above passed.
                            Toast.makeText(getActivity(), "No app found to handle the file", Toast.LENGTH_SHORT).show();
                        }
                    }

                    // Cancel needs no action: the dialog closes and the zip stays in the converter
                    // root.
                    @Override
                    public void onCancelClick(DialogInterface dialog) {

                    }
                }).show();

            } else {

                // texturePackPath is null only when the run failed before reading its argument, so
                // the message then shows the text null. The error itself is passed on for the
                // alert to show.
                Helper.showErrorAlert(getActivity(),
                        "Failed to convert Texture Pack (" + (texturePackPath == null ? "null" : texturePackPath.getAbsolutePath()) + ")", error, true);
            }
        }
    }
}
