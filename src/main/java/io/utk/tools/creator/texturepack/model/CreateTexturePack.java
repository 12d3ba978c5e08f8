package io.utk.tools.creator.texturepack.model;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.util.Pair;
import android.view.inputmethod.EditorInfo;

import hugo.weaving.DebugLog;

import io.utk.Constants;
import io.utk.common.Toast;
import io.utk.content.ContentUtil;
import io.utk.creator.skin.R;
import io.utk.tools.creator.texturepack.util.ResourcePackUtils;
import io.utk.util.FileUtils;
import io.utk.util.Helper;
import io.utk.util.ImageUtils;
import io.utk.util.LogUtils;
import io.utk.util.NumberUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import org.json.JSONException;

import uk.me.lewisdeane.ldialogs.CustomDialog;

/**
 * Texture Pack creator class.
 */
public class CreateTexturePack {
    private File src, extracted, exported;
    private String name;
    private int resolution;
    private Bitmap packIcon;

    private ArrayList<Armor> armors;
    private ArrayList<Block> blocks;
    private ArrayList<Item> items;
    private ArrayList<Object> mobs;
    private ArrayList<Painting> paintings;

    private boolean lowMemoryMode;

    /**
     * Creates a new instance of the TexturePack class with the specified file.
     * If the name is empty, the file name without ".zip" is used.
     */
    public CreateTexturePack(String name, File src) {
        this.src = src;
        // replace() strips every ".zip" in the name, not just a trailing one: "a.zip.pack.zip"
        // becomes "a.pack".
        this.name = TextUtils.isEmpty(name) ? src.getName().replace(".zip", "") : name;
    }

    /**
     * Enables low memory mode which may be necessary for resolutions above 64.
     * Self-explanatory. Will lower the memory used but reduce performance.
     */
    public void enableLowMemoryMode(boolean lowMemory) {
        this.lowMemoryMode = lowMemory;
    }

    /**
     * Returns the name of this TexturePack project.
     */
    public String getName() {
        return name;
    }

    /**
     * @return The original file that is set to be the source of this project.
     */
    public File getSourceFile() {
        return this.src;
    }

    /**
     * Sets the name of this Texture Pack project.
     * It will rename the project directory and change the name in the resources json file.
     *
     * @param newProjectName The new name to change it to.
     * @throws IOException  If the project isn't loaded, the specified new name is empty or in use by another project, or the project directory can't be renamed.
     * @throws JSONException If the new name can't be written to the resources json file.
     */
    public void setName(String newProjectName) throws IOException, JSONException {
        // The parent directory is where the renamed project goes, so a project with no parent
        // cannot be renamed.
        if (!isLoaded() || this.extracted == null || this.extracted.getParentFile() == null) {
            throw new IOException("Can't change name because Texture Pack isn't correctly loaded yet.");
        }

        if (TextUtils.isEmpty(newProjectName))
            throw new IOException("The new name may not be empty");

        // The directory name is passed through Helper.clean, while the JSON below receives the
        // name as given.
        final File newProjectDir = new File(this.extracted.getParentFile(), Helper.clean(newProjectName));

        // Check for already existing project with the same name
        if (newProjectDir.exists()) {
            throw new IOException("The new Texture Pack name is already in use by another project");
        }

        // The directory is renamed before the JSON is written. If that write fails, the project
        // already lives under the new directory and this.extracted already points to it.
        boolean success = this.extracted.renameTo(newProjectDir);

        if (success) {
            this.extracted = newProjectDir;
            this.name = newProjectName;
        } else {
            // Failed to change name...
            throw new IOException("Failed to rename project directory (" + this.extracted.getAbsolutePath() + ")");
        }

        // Try to set the new name in the resources json file.
        ResourcePackUtils.setNameInResourcesJson(this.extracted, newProjectName);
    }

    /**
     * Shows a custom dialog that allows the user to enter a new project name.
     */
    public void showNameChangeDialog(final Context context) {
        final TextInputLayout ilName = new TextInputLayout(context);
        TextInputEditText etName = new TextInputEditText(context);
        ilName.addView(etName);
        ilName.setHint(context.getString(R.string.texturescreator_rename_dialog_input_hint));

        ilName.getEditText().setSingleLine();
        ilName.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);

        // Pre-set the old name
        ilName.getEditText().setText(getName());
        ilName.getEditText().setSelection(ilName.getEditText().getText().length());

        new CustomDialog.Builder(context)
                .setTitle(R.string.texturescreator_rename_dialog_title)
                .setPositiveText(R.string.texturescreator_rename_dialog_positive)
                .setPositiveColor(-12756226)
                .setNegativeText(R.string.generic_cancel)
                .setCustomView(ilName)
                .setClickListener(new CustomDialog.ClickListener() {
                    @Override
                    public void onConfirmClick(DialogInterface dialog) {
                        if (TextUtils.isEmpty(ilName.getEditText().getText().toString().trim())) {
                            Toast.makeText(context, "The new name can't be empty", Toast.LENGTH_LONG).show();
                        } else {
                            // The name is cleaned here and cleaned again inside setName.
                            String newProjectName = Helper.clean(ilName.getEditText().getText().toString().trim());

                            try {
                                setName(newProjectName);

                                Toast.makeText(context, R.string.texturescreator_rename_success, Toast.LENGTH_LONG).show();
                            } catch (IOException | JSONException e) {
                                Helper.showErrorAlert(context, context.getString(R.string.texturescreator_rename_error), e, true);
                            }
                        }
                    }

                    @Override
                    public void onCancelClick(DialogInterface dialog) {
                        // Do nothing
                    }
                })
                .show();
    }

    /**
     * Gets the resolution (size) of the textures in this Texture Pack.
     * This is a pretty heavy queue so please avoid spamming it.
     *
     * @param firstCheck Whether to check the resolution again even if one is cached.
     * @return The resolution of this Texture Pack while checking 1 tile to determine what it is.
     * If it can't load a tile to check, it will return 16 which is the default.
     */
    @DebugLog
    public synchronized int getResolution(boolean firstCheck) {
        // A resolution of 0 means not measured yet. Passing true forces a new measurement even
        // when a value is cached.
        if (this.resolution == 0 || firstCheck) {
            try {
                final ArrayList<Block> blocks = getBlocks(false);

                // Needs at least two loaded blocks. Index 1 is whichever file listFiles returned
                // second, so the sample tile is not tied to a particular texture name.
                final Block grassBlock = blocks.get(1);
                final Tile randomTile = grassBlock.getTiles().get(NumberUtils.randInt(0, grassBlock.getTiles().size() - 1));
                final File file = randomTile.getTextureFile();

                LogUtils.log(CreateTexturePack.class, "Checking resolution from " + file.getAbsolutePath());

                Pair<Integer, Integer> imageSize = ImageUtils.getBitmapSizeFromFile(file);
                int width = imageSize.first, height = imageSize.second;
                // Only the width is taken as the resolution. The height is used only to reject
                // undecodable images, which fall back to 16 as a read failure does.
                resolution = width;

                if (width <= 0 || height <= 0) {
                    resolution = 16;
                }

                LogUtils.log(CreateTexturePack.class, "Resolution: " + resolution);
                return resolution;
            } catch (IOException e) {
                LogUtils.log(CreateTexturePack.class, "Failed to get texture pack resolution.", e);

                resolution = 16;
                return resolution;
            }
        } else {
            return this.resolution;
        }
    }

    /**
     * Sets the resolution of this Texture Pack by scaling up or down all the textures.
     * Clears the loaded textures afterwards.
     */
    @DebugLog
    public synchronized void setResolution(int newResolution) throws IOException, NullPointerException {
        // Read before any file is rewritten; after this point the cached value still reports the
        // old resolution.
        final int oldResolution = getResolution(false);

        LogUtils.log(CreateTexturePack.class, "Trying to change resolution from " + oldResolution + " to " + newResolution);

        // Create original/scaled bitmaps
        Bitmap og = null, scaled = null;

        // Scale blocks
        for (Block block : getBlocks(false)) {
            for (Tile tile : block.getTiles()) {
                // Scale bitmap of the block tile
                og = BitmapFactory.decodeFile(tile.getTextureFile().getAbsolutePath());
                scaled = Bitmap.createScaledBitmap(og, newResolution, newResolution, false);

                // Save bitmap to tile, overwrite original file
                ImageUtils.saveBitmap(scaled, tile.getTextureFile());

                // Recycle for the next loop
                og.recycle();
                scaled.recycle();
            }
        }

        // Scale items
        for (Item item : getItems(true)) {
            for (Tile tile : item.getTiles()) {
                // Scale bitmap of the item tile
                og = BitmapFactory.decodeFile(tile.getTextureFile().getAbsolutePath());
                scaled = Bitmap.createScaledBitmap(og, newResolution, newResolution, false);

                // Save bitmap to tile, overwrite original file
                ImageUtils.saveBitmap(scaled, tile.getTextureFile());

                // Recycle for the next loop
                og.recycle();
                scaled.recycle();
            }
        }

        // Scale armor
        final String[] armorNames = {"chain", "cloth", "diamond", "gold", "iron"};
        // An empty list makes the next getArmors call reload, because the cache is only reused
        // when non-empty.
        armors = new ArrayList<>();

        final File armorDirectory = new File(this.extracted, "textures/models/armor/");

        // Scale primary and secondary armor to the desired resolution.
        for (String fileName : armorNames) {
            for (int i = 1; i <= 2; i++) {
                // Scale both armor files in this foreach...
                final File path = new File(armorDirectory, fileName + "_" + i + ".png");

                LogUtils.log(CreateTexturePack.class, "Scaling armor (" + path + ")");

                og = BitmapFactory.decodeFile(path.getAbsolutePath());
                // Armor sheets are 4:2 in resolution units, e.g. newResolution 32 gives 128x64.
                // Both the "_1" and "_2" file of each name are rewritten.
                scaled = Bitmap.createScaledBitmap(og, 4 * newResolution, 2 * newResolution, false);

                // Save bitmap to tile, overwrite original file
                ImageUtils.saveBitmap(scaled, path);

                // Recycle for the next loop
                og.recycle();
                scaled.recycle();
            }
        }

        LogUtils.log(CreateTexturePack.class, "All armor files scaled");

        // Scale art
        final File artPath = new File(this.extracted, "textures/painting/kz.png");

        og = BitmapFactory.decodeFile(artPath.getAbsolutePath());
        // The painting sheet is 16 by 16 resolution units, e.g. 32 gives 512x512. getPaintings
        // later demands exactly this size.
        scaled = Bitmap.createScaledBitmap(og, 16 * newResolution, 16 * newResolution, false);

        ImageUtils.saveBitmap(scaled, artPath);

        // Recycle for the next loop
        og.recycle();
        scaled.recycle();

        LogUtils.log(CreateTexturePack.class, "Art (" + artPath.getAbsolutePath() + ") scaled.");

        // Get new resolution
        final int newCheckedResolution = getResolution(false);
        LogUtils.log(CreateTexturePack.class, "Scaling from " + newCheckedResolution + " to " + newResolution + " successfully finished");

        // The field is updated only after every file has been rewritten, and clear() then drops
        // all lists so they reload from the scaled files.
        this.resolution = newResolution;

        // And now clear due to the new resolution
        clear();
    }

    /**
     * Returns the exported Texture Pack.
     */
    public File getExportedFile() {
        return this.exported;
    }

    /**
     * Returns true if the {@link CreateTexturePack#load()} method has been called before.
     * This is a quick way to avoid having to call the {@link CreateTexturePack#load()} method more than once.
     */
    public boolean isLoaded() {
        // Loaded only means a project directory has been assigned. It says nothing about whether
        // the texture lists are cached.
        return this.extracted != null;
    }

    /**
     * Recycles the current pack icon (if it isn't null) and loads it again.
     * If you just want the pack icon, call {@link CreateTexturePack#getPackIcon()}.
     *
     * @see CreateTexturePack#getPackIcon() (to get the pack icon without resetting it first)
     */
    public void resetPackIcon() {
        // After recycling, getPackIcon sees the recycled bitmap and decodes a fresh one from disk.
        if (packIcon != null)
            packIcon.recycle();

        packIcon = getPackIcon();
    }

    public Bitmap getPackIcon() {
        final File packicon = new File(this.extracted, "pack_icon.png");
        // The cached icon is reused until it is null or recycled. BitmapFactory returns null when
        // the file is missing or can't be decoded, so callers may receive null.
        if (packIcon == null || packIcon.isRecycled()) {
            packIcon = BitmapFactory.decodeFile(packicon.getAbsolutePath());
        }
        return packIcon;
    }

    /**
     * @return The file of the Pack Icon.
     */
    public File getPackIconFile() {
        return new File(this.extracted,"pack_icon.png");
    }

    /**
     * Loads all the block textures from the "blocks" folder.
     * Returns the already loaded "blocks" array if it isn't empty to avoid extra resource usage. If the parameter "loadAgain" is set to true, it will be loaded again.
     *
     * @param loadAgain If true, forces the method to try to load all block textures again.
     * @return An ArrayList with all the textures loaded from the "blocks" folder if it is valid.
     * @throws IOException If the blocks folder doesn't exist or is empty.
     */
    @DebugLog
    public ArrayList<Block> getBlocks(boolean loadAgain) throws IOException {
        // The cache is reused only when non-empty; an empty list is treated as not loaded and
        // triggers a full rescan.
        if (!loadAgain && blocks != null && !blocks.isEmpty()) {
            // Blocks still contains data and we don't need to load again. Return the ArrayList immediately.
            return blocks;
        } else {

            // Start loading time
            final long startTime = System.currentTimeMillis();

            // Check if files are valid for the Texture Pack
            final File blocksDir = new File(this.extracted, "textures/blocks/");
            if (!blocksDir.exists() || !blocksDir.isDirectory()
                    || blocksDir.listFiles() == null || blocksDir.listFiles().length == 0) {
                throw new IOException("Blocks dir (" + blocksDir.getAbsolutePath() + ") is empty!");
            } else {
                blocks = new ArrayList<>();

                for (File file : blocksDir.listFiles()) {
                    // Files starting with "grass_" (case-insensitive) are always left out of the
                    // block list.
                    if (file.getName().toLowerCase().startsWith("grass_")) {
                        LogUtils.logv(CreateTexturePack.class, String.format(Constants.STRING_FORMAT_LOCALE, "Not adding %1$s because grass editing is current disabled.", file.getName()));
                    } else if (file.exists() && file.isFile() && file.length() != 0) {
                        if (file.getName().toLowerCase().endsWith(".png")) {
                            // The id is the file name's String hash, so two blocks share an id
                            // only if their names hash equal. The extension check ignores case,
                            // but replace() does not, so "STONE.PNG" keeps its extension in the
                            // name.
                            blocks.add(new Block(file.getName().hashCode(),
                                    file.getName().replace(".png", "").replace(".tga", ""),
                                    Collections.singletonList(new Tile(file.getName().replace(".png", "").replace(".tga", ""),
                                            file,
                                            0,
                                            0,
                                            0,
                                            0))));
                        } else if (file.getName().toLowerCase().endsWith(".tga")) {
                            blocks.add(new Block(file.getName().hashCode(),
                                    file.getName().replace(".png", "").replace(".tga", ""),
                                    Collections.singletonList(new Tile(file.getName().replace(".png", "").replace(".tga", ""),
                                            file,
                                            0,
                                            0,
                                            0,
                                            0))));
                        }
                    } else {
                        LogUtils.log(CreateTexturePack.class, String.format(Constants.STRING_FORMAT_LOCALE, "Invalid file (%1$s) in blocks dir (%2$s)", file.getAbsolutePath(), blocksDir.getAbsolutePath()));
                    }
                }

                final long endTime = System.currentTimeMillis() - startTime;
                LogUtils.log(CreateTexturePack.class, "Get blocks finished after " + endTime + "ms.");

                return blocks;
            }
        }
    }

    /**
     * Same description as the {@link CreateTexturePack#getBlocks(boolean)} method, but this time loads from the "items" folder from "textures/items/".
     */
    @DebugLog
    public ArrayList<Item> getItems(boolean loadAgain) throws IOException {
        if (!loadAgain && items != null && !items.isEmpty()) {
            // Items still contains data and we don't need to load again. Return the ArrayList immediately.
            return items;
        } else {

            // Start loading time
            final long startTime = System.currentTimeMillis();

            // Check if files are valid for the Texture Pack
            final File itemsDir = new File(this.extracted, "textures/items/");
            if (!itemsDir.exists() || !itemsDir.isDirectory()
                    || itemsDir.listFiles() == null || itemsDir.listFiles().length == 0) {
                throw new IOException("Items dir (" + itemsDir.getAbsolutePath() + ") is empty!");
            } else {
                items = new ArrayList<>();

                for (File file : itemsDir.listFiles()) {
                    // Same filtering as blocks except that no file name is excluded.
                    if (file.exists() && file.isFile() && file.length() != 0) {
                        if (file.getName().toLowerCase().endsWith(".png")) {
                            items.add(new Item(file.getName().hashCode(),
                                    file.getName().replace(".png", "").replace(".tga", ""),
                                    Collections.singletonList(new Tile(file.getName().replace(".png", "").replace(".tga", ""),
                                            file,
                                            0,
                                            0,
                                            0,
                                            0))));
                        } else if (file.getName().toLowerCase().endsWith(".tga")) {
                            items.add(new Item(file.getName().hashCode(),
                                    file.getName().replace(".png", "").replace(".tga", ""),
                                    Collections.singletonList(new Tile(file.getName().replace(".png", "").replace(".tga", ""),
                                            file,
                                            0,
                                            0,
                                            0,
                                            0))));
                        }
                    } else {
                        LogUtils.log(CreateTexturePack.class, String.format(Constants.STRING_FORMAT_LOCALE, "Invalid file (%1$s) in items dir (%2$s)", file.getAbsolutePath(), itemsDir.getAbsolutePath()));
                    }
                }

                final long endTime = System.currentTimeMillis() - startTime;
                LogUtils.log(CreateTexturePack.class, "Get items finished after " + endTime + "ms.");

                return items;
            }
        }
    }

    /**
     * Same description as the {@link CreateTexturePack#getBlocks(boolean)} method, but this time loads from the "armor" folder from "textures/models/armor/".
     */
    @DebugLog
    public ArrayList<Armor> getArmors(boolean loadAgain) throws IOException {
        if (!loadAgain && armors != null && !armors.isEmpty()) {
            // Armors still contains data and we don't need to load again. Return the ArrayList immediately.
            return armors;
        } else {

            // Start loading time
            final long startTime = System.currentTimeMillis();

            final String[] armorNames = {"chain", "cloth", "diamond", "gold", "iron"};
            armors = new ArrayList<>();

            final File armorDirectory = new File(this.extracted, "textures/models/armor/");

            for (String name : armorNames) {
                // Passes the cached field, not getResolution(), so armor built before the
                // resolution is known receives 0.
                armors.add(new Armor(name, armorDirectory, resolution));
            }

            final long endTime = System.currentTimeMillis() - startTime;
            LogUtils.log(CreateTexturePack.class, "Get armor finished after " + endTime + "ms.");

            return armors;
        }
    }

    /**
     * Same description as the {@link CreateTexturePack#getBlocks(boolean)} method, but this time loads from the "textures/painting/kz.png" file.
     */
    @DebugLog
    public ArrayList<Painting> getPaintings(boolean loadAgain) throws IOException {
        if (!loadAgain && paintings != null && !paintings.isEmpty()) {
            // Paintings still contains data and we don't need to load again. Return the ArrayList immediately.
            return paintings;
        } else {

            // Start loading time
            final long startTime = System.currentTimeMillis();

            final File artFile = new File(this.extracted, "textures/painting/kz.png");
            if (!artFile.exists() || !artFile.isFile()) {
                throw new FileNotFoundException(artFile.getAbsolutePath() + " not found or invalid.");
            }

            Bitmap artBitmap = BitmapFactory.decodeFile(artFile.getAbsolutePath());
            if (artBitmap == null)
                throw new IOException("Failed to decode " + artFile.getAbsolutePath());

            // The sheet must be exactly 16r by 16r, e.g. 256x256 at resolution 16. With resolution
            // still 0 only a 0x0 image could pass, so the resolution must be known before this is
            // called.
            if (artBitmap.getWidth() != 16 * resolution || artBitmap.getHeight() != 16 * resolution) {
                throw new IOException("Art file (" + artFile.getAbsolutePath() + ") does not match the required size for the resolution "
                        + resolution + ". The file dimension should be " + (16 * resolution) + "x" + (16 * resolution) + " instead of " + artBitmap.getWidth() + "x" + artBitmap.getHeight());
            }

            // All positions below are multiples of the resolution r. The id's tens digit groups a
            // size class (10s = 1x1, 20s = 2x1 and so on), and the name string repeats across
            // groups, so only the id is unique.
            paintings = new ArrayList<>();

            // 1x1 tiles
            for (int i = 0; i < 7; i++) {
                final int x = i * (resolution * 1);
                final int y = 0 * (resolution * 1);
                final int width = 1 * resolution;
                final int height = 1 * resolution;

                paintings.add(new Painting(10 + i,
                        Integer.toString(i),
                        artBitmap,
                        lowMemoryMode ? null:ImageUtils.cropBitmap(artBitmap, x, y, width, height),
                        x,
                        y,
                        width,
                        height));
            }

            // 2x1 tiles
            for (int i = 0; i < 5; i++) {
                final int x = i * (resolution * 2);
                // 2x1 paintings sit in row 2r, stepping 2r across. At r = 16, i = 3 lies at (96,
                // 32) with size 32x16.
                final int y = 1 * (resolution * 2);
                final int width = 2 * resolution;
                final int height = 1 * resolution;

                paintings.add(new Painting(20 + i,
                        Integer.toString(i),
                        artBitmap,
                        lowMemoryMode ? null:ImageUtils.cropBitmap(artBitmap, x, y, width, height),
                        x,
                        y,
                        width,
                        height));
            }

            // 1x2 tiles
            for (int i = 0; i < 2; i++) {
                final int x = i * (1 * resolution);
                // 1x2 paintings start at y = 4r, one unit apart horizontally: x = 0 and x = r.
                final int y = 1 * (resolution * 4);
                final int width = 1 * resolution;
                final int height = 2 * resolution;

                paintings.add(new Painting(30 + i,
                        Integer.toString(i),
                        artBitmap,
                        lowMemoryMode ? null:ImageUtils.cropBitmap(artBitmap, x, y, width, height),
                        x,
                        y,
                        width,
                        height));
            }

            // 4x2 tile
            paintings.add(new Painting(40,
                    Integer.toString(1),
                    artBitmap,
                    lowMemoryMode ? null:ImageUtils.cropBitmap(artBitmap, 0 * resolution, 6 * resolution, 4 * resolution, 2 * resolution),
                    0 * resolution,
                    6 * resolution,
                    4 * resolution,
                    2 * resolution));

            // 2x2 tiles
            for (int i = 0; i < 5; i++) {
                final int x = i * (2 * resolution);
                // 2x2 paintings take row 8r, five of them spanning x 0 to 10r.
                final int y = 1 * (8 * resolution);
                final int width = 2 * resolution;
                final int height = 2 * resolution;

                paintings.add(new Painting(50 + i,
                        Integer.toString(i),
                        artBitmap,
                        lowMemoryMode ? null:ImageUtils.cropBitmap(artBitmap, x, y, width, height),
                        x,
                        y,
                        width,
                        height));
            }

            // 4x4 tiles
            for (int i = 0; i < 3; i++) {
                final int x = i * (4 * resolution);
                // 4x4 paintings take the bottom band from y = 12r, at x = 0, 4r and 8r.
                final int y = 1 * (12 * resolution);
                final int width = 4 * resolution;
                final int height = 4 * resolution;

                paintings.add(new Painting(60 + i,
                        Integer.toString(i),
                        artBitmap,
                        lowMemoryMode ? null:ImageUtils.cropBitmap(artBitmap, x, y, width, height),
                        x,
                        y,
                        width,
                        height));
            }

            // 4x3 tiles
            for (int i = 0; i < 2; i++) {
                final int x = 1 * (12 * resolution);
                // 4x3 paintings are stacked in the right column at x = 12r, at y = 4r and y = 7r.
                // At r = 16 that is (192, 64) and (192, 112).
                final int y = (4 * resolution + (3 * resolution) * i);
                final int width = 4 * resolution;
                final int height = 3 * resolution;

                paintings.add(new Painting(70 + i,
                        Integer.toString(i),
                        artBitmap,
                        lowMemoryMode ? null:ImageUtils.cropBitmap(artBitmap, x, y, width, height),
                        x,
                        y,
                        width,
                        height));
            }

            // 4x4 tile in the top right corner
            final int x = 12 * resolution;
            final int y = 0 * resolution;
            final int width = 4 * resolution;
            final int height = 4 * resolution;

            paintings.add(new Painting(80,
                    Integer.toString(80),
                    artBitmap,
                    lowMemoryMode ? null:ImageUtils.cropBitmap(artBitmap, x, y, width, height),
                    x,
                    y,
                    width,
                    height));

            final long endTime = System.currentTimeMillis() - startTime;
            LogUtils.log(CreateTexturePack.class, "Get paintings finished after " + endTime + "ms.");

            return paintings;
        }
    }

    /**
     * This will load the Texture Pack from the file.
     * Extracts the archive to a project directory with the same name as this TexturePack.
     *
     * @throws IOException If it fails to extract the file correctly or the source is an incompatible project.
     */
    @DebugLog
    public synchronized void load() throws IOException, JSONException, ZipException {
        // Clear the arrays so nothing previously loaded is kept.
        blocks = null;
        items = null;
        armors = null;
        mobs = null;
        paintings = null;

        // (DEBUG) List all containing files
        final String tree = FileUtils.getDirectoryContent(this.src);
        LogUtils.log(CreateTexturePack.class, "Files in project: " + tree);

        // The lists are cleared before this check, so calling load() on a loaded project still
        // drops every cached texture list. It then returns without re-extracting.
        if (isLoaded()) {
            return;
        }

        // A directory source is used in place, with no copy, and must contain a "textures"
        // directory. The "assets" and "images" layouts are rejected with their own messages; any
        // other layout ends in FileNotFoundException.
        if (this.src != null && this.src.exists() && this.src.isDirectory() && this.src.listFiles() != null) {
            // A directory source has to be an already extracted project containing a textures directory.
            final File textures = new File(this.src, "textures");
            if (textures.exists() && textures.isDirectory() && textures.listFiles() != null) {
                this.extracted = this.src;
                ResourcePackUtils.setNameInResourcesJson(this.extracted, this.extracted.getName());

                LogUtils.log(CreateTexturePack.class, "Texture Pack source is an already extracted project, not a zip or template");
                return;
            } else if (new File(this.src, "assets").exists()) {
                // This Texture Pack might've been created for Minecraft PE 0.14.0.
                throw new IOException("Texture Packs created for Minecraft PE 0.14.0 are not compatible. Please create a new Texture Pack creator project.");
            } else if (new File(this.src, "images").exists()) {
                throw new IOException("Texture Packs created for Minecraft PE 0.15.x are not compatible. Please create a new Texture Pack creator project.");
            }
            // If code reaches here, then no known directory exists and we shouldn't proceed at all.
            throw new FileNotFoundException("Expected to find an textures directory (" + textures.getAbsolutePath() + ") but it either doesn't exist or is invalid.");
        } else if (this.src != null && this.src.exists() && this.src.isFile()) {
            final ZipFile zip;

            // Define the project directory to extract the zip file into
            this.extracted = new File(ContentUtil.TEXTUREPACK_DIRECTORY_PROJECTS, this.name);
            // A same-named directory is reused only when it holds at most one entry. Anything
            // fuller is treated as another project, and a millisecond timestamp is appended
            // instead, e.g. "MyPack-1700000000000".
            if (this.extracted.exists() && this.extracted.isDirectory() && this.extracted.listFiles().length > 1) {
                // There's already another project with the same name so use a new directory name.
                this.extracted = new File(ContentUtil.TEXTUREPACK_DIRECTORY_PROJECTS, this.name + "-" + System.currentTimeMillis());
            }

            try {
            zip = new ZipFile(this.src);

            if (zip.isValidZipFile() && !zip.isEncrypted()) {
                // Must run before extractAll: the check throws before extraction starts, so a
                // rejected archive leaves no files on disk.
                checkEntriesInsideDirectory(zip, this.extracted);
                zip.extractAll(this.extracted.getAbsolutePath());

                LogUtils.log(CreateTexturePack.class, "Successfully extracted " + this.src.getAbsolutePath() + " to " + this.extracted.getAbsolutePath());

                // Only a source named exactly "template.zip" is removed after extraction. A failed
                // delete is logged and never thrown.
                if (this.src.getName().equals("template.zip")) {
                    LogUtils.log(CreateTexturePack.class, "Deleting extracted template texture pack");
                    if (this.src.delete()) {
                        LogUtils.log(CreateTexturePack.class, "Successfully deleted template.");
                    } else {
                        LogUtils.log(CreateTexturePack.class, "Failed to delete template (" + this.src.getAbsolutePath() + ")");
                    }
                }

                if (this.extracted.exists() && this.extracted.isDirectory()) {
                    // Marks the project directory so media scanners skip its images. An existing
                    // marker is left as is.
                    File nomedia = new File(this.extracted, ".nomedia");
                    if (nomedia.createNewFile()) {
                        // If your code ever gets here, it means the nomedia file didn't exist so it created a new one.
                        LogUtils.log(CreateTexturePack.class, "Created .nomedia file (" + nomedia.getAbsolutePath() + ")");
                    } else {
                        LogUtils.log(CreateTexturePack.class, ".nomedia file already exists (" + nomedia.getAbsolutePath() + ")");
                    }
                }

                // Set default resolution; we assume all the texture packs are at 16x, even if it isn't.
                this.resolution = 16;
                ResourcePackUtils.setNameInResourcesJson(this.extracted, this.extracted.getName());
            } else {
                throw new ZipException("Invalid zip file");
            }
            } catch (Exception e) {
                // Leave the project unloaded so a later load() tries again.
                this.extracted = null;
                throw e;
            }
        } else {
            // Invalid or non-existent path
            throw new ZipException("Invalid file! (" + (this.src == null ? "src == null" : "path: " + this.src.getAbsolutePath() + ", size: " + this.src.length() + ", canRead: " + this.src.canRead() + ", canWrite: " + this.src.canWrite()) + ") Either it doesn't exist or is too small");
        }
    }

    /**
     * Makes sure every entry of the zip file resolves to a location inside the given directory.
     */
    public static void checkEntriesInsideDirectory(ZipFile zip, File directory) throws IOException, ZipException {
        // Every entry path is canonicalised before comparing, so "../" segments and symlinked
        // parents are resolved first. An entry that resolves outside the target directory aborts
        // the whole load before anything is written. The prefix ends with a separator so that a
        // sibling such as "projects/foo-1" does not pass as being inside "projects/foo".
        final String basePath = directory.getCanonicalPath();
        final String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        for (Object header : zip.getFileHeaders()) {
            final String entryName = ((FileHeader) header).getFileName();
            final String entryPath = new File(directory, entryName).getCanonicalPath();
            if (!entryPath.equals(basePath) && !entryPath.startsWith(basePrefix)) {
                throw new ZipException("Invalid zip entry (" + entryName + ")");
            }
        }
    }

    /**
     * Saves the currently loaded project which will be ignored if not loaded.
     * The purpose of this method is to craft/modify the bitmap textures and write it to the texture pack.
     */
    @DebugLog
    public synchronized void save() throws IOException {
        if (!isLoaded()) {
            LogUtils.log(CreateTexturePack.class, "Didn't save Texture Pack because it isn't loaded.");
            return;
        }

        long startTime = System.currentTimeMillis();

        if (!this.extracted.setLastModified(System.currentTimeMillis())) {
            LogUtils.log(CreateTexturePack.class, "Failed to set last modified date of the project folder (" + this.extracted.getAbsolutePath() + ")");
        }

        LogUtils.log(CreateTexturePack.class, "Attempting to save Blocks");
        // Save all modified textures to existing projects, overwriting the files.
        if (blocks != null && !blocks.isEmpty()) {
            for (Block block : blocks) {
                for (Tile t : block.getTiles()) {
                    t.save();
                }
            }
        }
        LogUtils.log(CreateTexturePack.class, "Blocks saved");
        LogUtils.log(CreateTexturePack.class, "Attempting to save Items");
        if (items != null && !items.isEmpty()) {
            for (Item item : items) {
                for (Tile t : item.getTiles()) {
                    t.save();
                }
            }
        }
        LogUtils.log(CreateTexturePack.class, "Items saved");

        if (armors != null && !armors.isEmpty()) {
            for (Armor a : armors) {
                LogUtils.logv(CreateTexturePack.class, "Saving " + a.toString());
                a.save();
            }
        }

        LogUtils.log(CreateTexturePack.class, "All armors saved");

        if (paintings != null && !paintings.isEmpty()) {
            // First stitch back the previously separated bitmap then overwrite the file.
            final Bitmap output = Bitmap.createBitmap(16 * resolution, 16 * resolution, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(output);

            for (Painting t : paintings) {
                Bitmap tex = t.getTexture(true);

                if (tex != null && !tex.isRecycled()) {
                    LogUtils.logv(CreateTexturePack.class, "Stitching back " + t.toString());

                    canvas.drawBitmap(tex, t.getX(), t.getY(), null);
                } else {
                    LogUtils.logv(CreateTexturePack.class, "Not stitching " + t.toString() + " because it's apparently not modified.");
                }
            }

            ImageUtils.saveBitmap(output, new File(this.extracted, "textures/painting/kz.png"));

            output.recycle();
        }

        LogUtils.log(CreateTexturePack.class, "All paintings saved");

        // Save pack_icon.png
        ImageUtils.saveBitmap(this.getPackIcon(), new File(this.extracted, "pack_icon.png"));

        long endTime = System.currentTimeMillis() - startTime;
        LogUtils.log(CreateTexturePack.class, "Project save finished in " + endTime + "ms.");
    }

    /**
     * Forces the ArrayLists in this TexturePack class to be null so the next time you would try accessing for example the Blocks ArrayList, it would attempt to load all the blocks again.
     */
    @DebugLog
    public synchronized void clear() {
        // Setting the lists to null instead of emptying them makes every getter reload from disk
        // on its next call.
        blocks = null;
        items = null;
        armors = null;
        mobs = null;
        paintings = null;
    }

    /**
     * Copies the Texture Pack to the Minecraft PE resource packs directory and moves it to the top.
     * If a pack with the same name exists and forceApply is false, it is installed under a new name instead.
     */
    @DebugLog
    public void apply(boolean forceApply) throws IOException, JSONException {
        long startTime = System.currentTimeMillis();

        // The target is named after this.name, not after the project directory, which may differ
        // after a timestamped extraction.
        File f = new File(ResourcePackUtils.MINECRAFTPE_RESOURCE_PACKS_DIRECTORY, name);
        LogUtils.log(CreateTexturePack.class, String.format(Constants.STRING_FORMAT_LOCALE, "Copying texture pack from %1$s to %2$s", this.extracted, f));

        // Without forceApply an existing installed pack is kept, and this one gets a timestamped
        // directory. With forceApply the copy is made into the existing directory.
        if (f.exists() && !forceApply) {
            // Keep the previously installed Texture Pack and install this one under a new name.
            f = new File(f.getParentFile(), f.getName() + "-" + System.currentTimeMillis());

            // Update name in the JSON
            ResourcePackUtils.setNameInResourcesJson(this.extracted, f.getName());
        }

        FileUtils.copyDirectory(this.extracted, f);
        ResourcePackUtils.moveResourceToTop(f);

        long endTime = System.currentTimeMillis() - startTime;
        LogUtils.log(CreateTexturePack.class, "Applying finished after " + endTime + "ms.");
    }

    /**
     * Saves the project and zips the Texture Pack into the given file.
     */
    @DebugLog
    public void export(File exported) throws IOException, ZipException {
        long startTime = System.currentTimeMillis();

        LogUtils.log(CreateTexturePack.class, "Exporting " + this.name + " to " + exported.getAbsolutePath());

        exported.getParentFile().mkdirs();

        LogUtils.log(CreateTexturePack.class, "Step 1, save all modified textures");
        // Saving first puts in-memory edits on disk before any file is zipped.
        this.save();

        // The old archive is removed so the new one is built from scratch rather than added to the
        // existing file.
        if (exported.exists()) {
            exported.delete();
        }

        exported.getParentFile().mkdirs();

        // Compress project
        ZipFile zip = new ZipFile(exported);
        ZipParameters params = new ZipParameters();
        params.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
        params.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_MAXIMUM);

        // Add root files
        for (String f : new String[]{"manifest.json", "textures.list", "pack_icon.png"}) {
            File file = new File(this.extracted, f);

            if (file.exists() && file.isFile() && file.length() > 0) {
                zip.addFile(file, params);
            }
        }

        // Add textures dir
        for (File t : new File[]{new File(this.extracted, "textures/")}) {
            if (t.exists() && t.isDirectory() && t.listFiles() != null) {
                zip.addFolder(t, params);
            }
        }

        zip.setComment(FileUtils.getZipFileComment());

        // Recorded only after zipping finished; a throw earlier leaves the previous export in
        // place.
        this.exported = exported;

        long endTime = System.currentTimeMillis() - startTime;
        LogUtils.log(CreateTexturePack.class, "Exporting finished after " + endTime + "ms.");
    }
}
