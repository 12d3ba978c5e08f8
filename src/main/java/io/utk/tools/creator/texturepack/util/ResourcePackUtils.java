/*
 * Works on Minecraft PE resource packs through plain files. convert unpacks a PC pack zip into a
 * cache folder, finds its root, copies the textures it knows into a pocket edition folder and
 * writes a fresh manifest. apply then copies that folder into the game's pack folder, renames the
 * pack in its manifest and calls moveResourceToTop to list it first. Manifests are always found
 * through getManifestFile and read through readJson, so both manifest names and a byte order mark
 * are handled everywhere. The external storage paths are resolved once, when the class loads.
 */
package io.utk.tools.creator.texturepack.util;

import android.app.Activity;
import android.os.Environment;
import android.util.Pair;

import io.utk.content.ContentUtil;
import io.utk.tools.converter.ResourcePackConverterFragment;
import io.utk.tools.creator.texturepack.model.CreateTexturePack;
import io.utk.util.FileUtils;
import io.utk.util.LogUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.UUID;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Minecraft PE resource packs: the folder the game loads them from, their manifest.json, the list
 * of active packs (global_resource_packs.json, first entry on top) and the conversion of a PC
 * (Java edition) resource pack zip into the pocket edition layout.
 */
public class ResourcePackUtils {

    public static final File MINECRAFTPE_RESOURCE_PACKS_DIRECTORY = new File(Environment.getExternalStorageDirectory(),
            "games/com.mojang/resource_packs/");

    private static final File GLOBAL_RESOURCE_PACKS_FILE = new File(Environment.getExternalStorageDirectory(),
            "games/com.mojang/minecraftpe/global_resource_packs.json");

    private static final String MANIFEST = "manifest.json";
    /**
     * The manifest's name in packs made for Minecraft PE 0.16/0.17.
     */
    private static final String OLD_MANIFEST = "pack_manifest.json";

    /**
     * PC texture folders copied as they are, as {PC folder, pocket edition folder}: PC packs for
     * 1.13 and later name the block and item folders in the singular.
     */
    private static final String[][] TEXTURE_FOLDERS = {
            {"blocks", "blocks"}, {"block", "blocks"}, {"items", "items"}, {"item", "items"},
            {"entity", "entity"}, {"environment", "environment"}, {"colormap", "colormap"},
            {"misc", "misc"}, {"particle", "particle"}
    };

    /**
     * PC armor names and their pocket edition names.
     */
    private static final String[][] ARMOR_NAMES = {
            {"chainmail", "chain"}, {"leather", "cloth"}, {"diamond", "diamond"}, {"gold", "gold"},
            {"iron", "iron"}
    };

    /**
     * manifest.json wins when it exists, and the old name is used only when it alone is present;
     * with neither, the manifest.json path is returned, so writers create a file under the new
     * name.
     */
    private static File getManifestFile(File packDirectory) {
        File manifest = new File(packDirectory, MANIFEST);
        File oldManifest = new File(packDirectory, OLD_MANIFEST);
        return !manifest.isFile() && oldManifest.isFile() ? oldManifest : manifest;
    }

    private static JSONObject readJson(File file) throws IOException, JSONException {
        // A byte order mark would stop the parser.
        return new JSONObject(FileUtils.readFromFile(file).replace("\uFEFF", ""));
    }

    /**
     * A new resources manifest with fresh pack and module ids, version 0.0.1.
     */
    private static JSONObject newManifest(String name, String description) throws JSONException {
        // Pack and module each get their own random UUID, so every call yields ids of its own; the
        // module type resources is what makes this a resource pack manifest.
        JSONObject header = new JSONObject()
                .put("name", name)
                .put("description", description)
                .put("uuid", UUID.randomUUID().toString())
                .put("version", new JSONArray().put(0).put(0).put(1));
        JSONObject module = new JSONObject()
                .put("type", "resources")
                .put("description", description)
                .put("uuid", UUID.randomUUID().toString())
                .put("version", new JSONArray().put(0).put(0).put(1));
        // format_version 1 with a single resources module is the whole manifest; the description
        // appears in both header and module.
        return new JSONObject()
                .put("format_version", 1)
                .put("header", header)
                .put("modules", new JSONArray().put(module));
    }

    /**
     * Writes the name into the pack's manifest (header.name). A pack without a manifest gets a new
     * one, so the game can load it.
     */
    public static void setNameInResourcesJson(File packDirectory, String name) throws IOException, JSONException {
        // Resolved before the branch, so the name goes back into whichever file was read, old name
        // included, or into a new manifest.json.
        File manifestFile = getManifestFile(packDirectory);
        JSONObject manifest;
        if (manifestFile.isFile()) {
            manifest = readJson(manifestFile);
            // A manifest without a header object gets one and keeps its other fields; only
            // header.name changes.
            JSONObject header = manifest.optJSONObject("header");
            if (header == null) {
                header = new JSONObject();
                manifest.put("header", header);
            }
            header.put("name", name);
        } else {
            // No manifest yet: a full new one with an empty description and fresh ids.
            manifest = newManifest(name, "");
        }
        // Pretty-printed with a four-space indent.
        FileUtils.writeToFile(manifestFile, manifest.toString(4));
    }

    /**
     * Activates the pack as the top one: its entry (pack_id and version from its manifest) is put
     * first in the game's list of active packs, and any older entry of the same pack is dropped.
     */
    public static void moveResourceToTop(File packDirectory) throws IOException, JSONException {
        // The pack id comes only from a manifest, so a pack without one, or whose header lacks a
        // non-empty uuid, throws before the active list is read or written.
        File manifestFile = getManifestFile(packDirectory);
        if (!manifestFile.isFile()) {
            throw new FileNotFoundException("No manifest in " + packDirectory.getAbsolutePath());
        }
        JSONObject header = readJson(manifestFile).optJSONObject("header");
        if (header == null || header.optString("uuid", "").isEmpty()) {
            throw new IOException("The manifest " + manifestFile.getAbsolutePath() + " has no pack id");
        }
        String packId = header.getString("uuid");
        // The version is optional here; a missing one is written as 0.0.1 below, matching
        // newManifest.
        JSONArray version = header.optJSONArray("version");

        JSONArray active = new JSONArray();
        // A missing or blank list file counts as no active packs, and a byte order mark is
        // stripped as in readJson; content that doesn't parse as an array throws a JSONException
        // and nothing is written.
        if (GLOBAL_RESOURCE_PACKS_FILE.isFile()) {
            String content = FileUtils.readFromFile(GLOBAL_RESOURCE_PACKS_FILE).replace("\uFEFF", "").trim();
            if (!content.isEmpty()) active = new JSONArray(content);
        }

        // The new list starts with this pack, then the old entries in their order minus any with
        // the same pack_id, e.g. [A, P, B] becomes [P, A, B]; entries that are not JSON objects
        // are dropped.
        JSONArray reordered = new JSONArray();
        reordered.put(new JSONObject()
                .put("pack_id", packId)
                .put("version", version == null ? new JSONArray().put(0).put(0).put(1) : version));
        for (int i = 0; i < active.length(); i++) {
            JSONObject entry = active.optJSONObject(i);
            if (entry != null && !packId.equals(entry.optString("pack_id"))) reordered.put(entry);
        }
        // The whole list is written back at once, with the other packs in their previous relative
        // order.
        FileUtils.writeToFile(GLOBAL_RESOURCE_PACKS_FILE, reordered.toString(4));
    }

    /**
     * Copies a converted pack into the game's resource packs folder and puts it on top. A pack of
     * the same name is replaced when overwrite is true; otherwise this one is installed under a
     * new name.
     *
     * @return the message to show.
     */
    public static String apply(File convertedResourcePack, boolean overwrite) throws IOException, JSONException {
        // Needs an existing folder, such as the one convert returns; null or a plain file throws
        // FileNotFoundException.
        if (convertedResourcePack == null || !convertedResourcePack.isDirectory()) {
            throw new FileNotFoundException("No converted resource pack (" + convertedResourcePack + ")");
        }
        File target = new File(MINECRAFTPE_RESOURCE_PACKS_DIRECTORY, convertedResourcePack.getName());
        // On a name clash with overwrite false, the copy goes to the same name plus a dash and the
        // current time in milliseconds, leaving the old pack in place; with overwrite true the old
        // folder is deleted first, and a failed delete throws.
        if (target.exists()) {
            if (overwrite) {
                FileUtils.deleteRecursiveOrThrow(target);
            } else {
                target = new File(MINECRAFTPE_RESOURCE_PACKS_DIRECTORY, target.getName() + "-" + System.currentTimeMillis());
            }
        }
        FileUtils.copyDirectory(convertedResourcePack, target);
        // The manifest name is set to the final folder name, so a suffixed copy shows its suffix;
        // this also creates a manifest if the folder had none, which moveResourceToTop requires.
        setNameInResourcesJson(target, target.getName());
        moveResourceToTop(target);
        return "Applied " + target.getName();
    }

    /**
     * Converts a PC resource pack zip (assets/minecraft/textures/..., pack.png, pack.mcmeta) into a
     * pocket edition pack folder in UTK/converter/: textures/blocks, items, entity, ... as they
     * are, armor as textures/models/armor/{name}_1.png and _2.png, the paintings as
     * textures/painting/kz.png, pack_icon.png and a new manifest.json.
     *
     * @return the message to show and the converted pack folder.
     */
    public static Pair<String, File> convert(ResourcePackConverterFragment.ConvertResourcePack task, Activity activity, File zipFile)
            throws IOException, ZipException, JSONException {
        // The zip name without a .zip ending of any case names every folder, e.g. MyPack.ZIP gives
        // the work folder resource-pack-converter/MyPack and the output
        // MyPack-pocket-edition-pack.
        String name = zipFile.getName().replaceAll("(?i)\\.zip$", "");
        // External cache when there is one, else internal cache; the work folder is scratch space
        // only.
        File cacheDirectory = activity.getExternalCacheDir() != null ? activity.getExternalCacheDir() : activity.getCacheDir();
        File work = new File(cacheDirectory, "resource-pack-converter/" + name);
        File output = new File(ContentUtil.UTK_DIRECTORY, "converter/" + name + "-pocket-edition-pack");

        task.progressUpdate("Extracting " + zipFile.getName() + "...");
        // A work folder left from an earlier run is cleared so old files can't mix into this
        // extraction.
        FileUtils.deleteRecursive(work);
        extract(zipFile, work);

        // The try covers everything after extraction, so the work folder is deleted whether the
        // conversion succeeds or throws.
        try {
            File pcRoot = findPackRoot(work);
            if (pcRoot == null) {
                throw new IOException("Not a Minecraft PC resource pack: assets/minecraft/textures is missing");
            }
            File pcTextures = new File(pcRoot, "assets/minecraft/textures");
            File peTextures = new File(output, "textures");
            // The old output is removed only after a pack root is found, so a zip that isn't a PC
            // pack leaves a previous conversion in place.
            FileUtils.deleteRecursive(output);

            // Counts copied texture files; the pack icon copied below is not counted.
            int converted = 0;
            // Singular and plural PC folders map to the same pocket edition folder, so a pack
            // holding both is merged into one, and every copied file is counted.
            for (String[] folder : TEXTURE_FOLDERS) {
                task.progressUpdate("Converting " + folder[0] + "...");
                converted += copyImages(new File(pcTextures, folder[0]), new File(peTextures, folder[1]));
            }

            task.progressUpdate("Converting armor...");
            // Five armor names times two layers, e.g. models/armor/chainmail_layer_1.png becomes
            // models/armor/chain_1.png; a missing layer adds 0.
            for (String[] armor : ARMOR_NAMES) {
                for (int layer = 1; layer <= 2; layer++) {
                    converted += copyImage(new File(pcTextures, "models/armor/" + armor[0] + "_layer_" + layer + ".png"),
                            new File(peTextures, "models/armor/" + armor[1] + "_" + layer + ".png"));
                }
            }

            task.progressUpdate("Converting paintings...");
            converted += copyImage(new File(pcTextures, "painting/paintings_kristoffer_zetterstrand.png"),
                    new File(peTextures, "painting/kz.png"));

            // Nothing copied means the zip had none of the known textures, and the conversion
            // fails instead of producing an empty pack.
            if (converted == 0) {
                throw new IOException("No textures found in " + zipFile.getName());
            }

            // The icon is optional: a missing pack.png copies nothing and is not an error.
            copyImage(new File(pcRoot, "pack.png"), new File(output, "pack_icon.png"));

            String description = "";
            File mcmeta = new File(pcRoot, "pack.mcmeta");
            if (mcmeta.isFile()) {
                // A pack.mcmeta that isn't valid JSON only costs the description: the error is
                // logged and the conversion goes on with an empty one, while file read errors
                // still propagate.
                try {
                    JSONObject pack = readJson(mcmeta).optJSONObject("pack");
                    if (pack != null) description = pack.optString("description", "");
                } catch (JSONException e) {
                    LogUtils.log(ResourcePackUtils.class, "Ignoring unreadable " + mcmeta.getAbsolutePath(), e);
                }
            }
            // Always a fresh manifest named after the zip, so the converted pack gets new ids on
            // every conversion.
            FileUtils.writeToFile(new File(output, MANIFEST), newManifest(name, description).toString(4));

            return new Pair<>("Converted " + converted + " textures of " + name, output);
        } finally {
            FileUtils.deleteRecursive(work);
        }
    }

    /**
     * Refuses invalid or encrypted zips, then runs CreateTexturePack.checkEntriesInsideDirectory
     * on the entries before extractAll writes anything into the folder.
     */
    private static void extract(File zipFile, File directory) throws IOException, ZipException {
        ZipFile zip = new ZipFile(zipFile);
        if (!zip.isValidZipFile() || zip.isEncrypted()) {
            throw new ZipException("Invalid or encrypted zip file (" + zipFile.getAbsolutePath() + ")");
        }
        CreateTexturePack.checkEntriesInsideDirectory(zip, directory);
        zip.extractAll(directory.getAbsolutePath());
    }

    /**
     * The folder holding assets/minecraft/textures: the extracted folder or one folder below it.
     */
    private static File findPackRoot(File extracted) {
        // Handles a zip with assets at its top as well as one that wraps the pack in a single
        // folder, e.g. MyPack/assets/minecraft/textures; deeper nesting returns null, and when
        // several children match, the first listed wins.
        if (new File(extracted, "assets/minecraft/textures").isDirectory()) return extracted;
        File[] children = extracted.listFiles();
        if (children == null) return null;
        for (File child : children) {
            if (new File(child, "assets/minecraft/textures").isDirectory()) return child;
        }
        return null;
    }

    /**
     * Copies the .png and .tga files of a folder and its subfolders.
     *
     * @return the number of files copied.
     */
    private static int copyImages(File from, File to) throws IOException {
        // listFiles gives null for a missing folder, so a texture folder the pack lacks counts 0
        // without error.
        File[] children = from.listFiles();
        if (children == null) return 0;
        int count = 0;
        for (File child : children) {
            if (child.isDirectory()) {
                // Subfolders are mirrored under the target with the same names; a target folder is
                // created only when an image lands in it.
                count += copyImages(child, new File(to, child.getName()));
            } else {
                count += copyImage(child, new File(to, child.getName()));
            }
        }
        return count;
    }

    private static int copyImage(File from, File to) throws IOException {
        // The extension check ignores case, so TEXTURE.PNG is copied too; any other file, or a
        // missing source, returns 0 without touching the target.
        String lowerName = from.getName().toLowerCase();
        if (!from.isFile() || !(lowerName.endsWith(".png") || lowerName.endsWith(".tga"))) return 0;
        // Parent folders are created on demand, and a failure to create them throws before the
        // copy is tried.
        if (!to.getParentFile().isDirectory() && !to.getParentFile().mkdirs()) {
            throw new IOException("Cannot create dir " + to.getParentFile().getAbsolutePath());
        }
        FileUtils.copyFile(from, to);
        return 1;
    }
}
