/*
 * Scans fixed folders on external storage and builds arrays of local maps, mods, servers, skins
 * and texture packs. Each getter first checks that its folder exists, is a directory and can be
 * listed, and returns an empty array otherwise. It then sorts the entries by pathname and keeps
 * only those of the expected shape, such as non-empty folders or non-empty files. The folder
 * constants are shared with DownloadUtil, which writes downloads into them.
 */
package io.utk.content;

import android.os.Environment;

import hugo.weaving.DebugLog;

import io.utk.tools.creator.texturepack.util.ResourcePackUtils;
import io.utk.ui.features.localcontent.model.LocalMap;
import io.utk.ui.features.localcontent.model.LocalMod;
import io.utk.ui.features.localcontent.model.LocalServer;
import io.utk.ui.features.localcontent.model.LocalSkin;
import io.utk.ui.features.localcontent.model.LocalTexturePack;
import io.utk.util.FileUtils;
import io.utk.util.LogUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

public class ContentUtil {

    /**
     * App-managed content is kept under this root; the mod, skin, texture pack and map download
     * folders are all inside it.
     */
    public static final File UTK_DIRECTORY = new File(Environment.getExternalStorageDirectory(), "UTK/");

    public static final File MOD_DIRECTORY = new File(UTK_DIRECTORY, "mods/");

    public static final File SKIN_DIRECTORY = new File(UTK_DIRECTORY, "skins/");
    public static final File SKIN_DIRECTORY_AUTOSAVE = new File(SKIN_DIRECTORY, ".autosave/");

    public static final File TEXTUREPACK_DIRECTORY = new File(UTK_DIRECTORY, "texturepacks/");
    /**
     * Holds unpacked project folders. getTexturePacks lists the subfolders here, while zipped
     * packs are read from TEXTUREPACK_DIRECTORY itself.
     */
    public static final File TEXTUREPACK_DIRECTORY_PROJECTS = new File(UTK_DIRECTORY, "texturepacks/projects/");

    /**
     * Downloaded map archives are saved here. This is a different folder from
     * MapUtil.MAP_DIRECTORY, which getMaps reads installed worlds from.
     */
    public static final File MAP_DOWNLOADS_DIRECTORY = new File(UTK_DIRECTORY, "maps/");

    /**
     * Derived from the servers file's location, so getServers reads whatever folder holds that
     * file.
     */
    public static final File SERVER_DIRECTORY = LocalServer.SERVERS_FILE.getParentFile();

    @DebugLog
    public static LocalMap[] getMaps() {

        ArrayList<LocalMap> tempMaps = new ArrayList<LocalMap>();

        // listFiles returns null when the path is not a directory or on an I/O error. Checking it
        // here means the loop below never gets a null array.
        if (!MapUtil.MAP_DIRECTORY.exists() || !MapUtil.MAP_DIRECTORY.isDirectory()
            || MapUtil.MAP_DIRECTORY.listFiles() == null) {
            return tempMaps.toArray(new LocalMap[tempMaps.size()]);
        }

        File[] allFiles = MapUtil.MAP_DIRECTORY.listFiles();
        // File.compareTo orders by pathname, so maps come back in folder-name order.
        Arrays.sort(allFiles);
        for (File f : allFiles) {
            // Empty world folders are skipped. Note that each listFiles call is a separate disk
            // read.
            if (f.exists() && f.isDirectory() && f.listFiles() != null && f.listFiles().length > 0) {

                // Skip maps starting with an underscore
                if (f.getName().startsWith("_")) {
                    continue;
                }

                File levelNameFile = new File(f, "levelname.txt");

                // When levelname.txt is missing or empty, the folder-only constructor is used and
                // the map gets no read name.
                if (!levelNameFile.exists() || !levelNameFile.isFile() || levelNameFile.length() <= 0) {
                    tempMaps.add(new LocalMap(f));
                    continue;
                }

                try {
                    // Newlines are stripped, so a file holding "My World\n" gives the name "My
                    // World".
                    String levelName = FileUtils.readFromFile(levelNameFile).replace("\n", "");
                    tempMaps.add(new LocalMap(f, levelName));
                } catch (IOException ex) {
                    // A read error does not drop the map; it is still listed, without a display
                    // name.
                    LogUtils.log(ContentUtil.class, "Failed to read map name from " + levelNameFile.getAbsolutePath(), ex);
                    tempMaps.add(new LocalMap(f));
                }
            }
        }

        return tempMaps.toArray(new LocalMap[tempMaps.size()]);
    }

    @DebugLog
    public static LocalMod[] getMods() {
        ArrayList<LocalMod> tempMods = new ArrayList<LocalMod>();

        if (!MOD_DIRECTORY.exists() || !MOD_DIRECTORY.isDirectory() || MOD_DIRECTORY.listFiles() == null) {
            return tempMods.toArray(new LocalMod[tempMods.size()]);
        }

        File[] allFiles = MOD_DIRECTORY.listFiles();
        Arrays.sort(allFiles);
        for (File f : allFiles) {
            if (f.exists() && f.isDirectory() && f.listFiles() != null && f.listFiles().length > 0) {
                tempMods.add(new LocalMod(f));
            }
        }

        return tempMods.toArray(new LocalMod[tempMods.size()]);
    }

    @DebugLog
    public static LocalServer[] getServers() {
        ArrayList<LocalServer> tempServers = new ArrayList<LocalServer>();

        if (!SERVER_DIRECTORY.exists() || !SERVER_DIRECTORY.isDirectory() || SERVER_DIRECTORY.listFiles() == null) {
            return tempServers.toArray(new LocalServer[tempServers.size()]);
        }

        File[] allFiles = SERVER_DIRECTORY.listFiles();
        Arrays.sort(allFiles);
        for (File f : allFiles) {
            if (f.exists() && f.isFile()) {
                LocalServer s = LocalServer.fromFile(f);
                // A null from fromFile leaves that file out of the list.
                if (s != null) {
                    tempServers.add(s);
                }
            }
        }

        return tempServers.toArray(new LocalServer[tempServers.size()]);
    }

    @DebugLog
    public static LocalSkin[] getSkins() {
        ArrayList<LocalSkin> tempSkins = new ArrayList<LocalSkin>();

        if (!SKIN_DIRECTORY.exists() || !SKIN_DIRECTORY.isDirectory() || SKIN_DIRECTORY.listFiles() == null) {
            return tempSkins.toArray(new LocalSkin[tempSkins.size()]);
        }

        File[] allFiles = SKIN_DIRECTORY.listFiles();
        Arrays.sort(allFiles);
        for (File f : allFiles) {
            // Zero-length files are left out; subfolders such as the autosave folder are left out
            // by the isFile check.
            if (f.exists() && f.isFile() && f.length() > 0) {
                tempSkins.add(new LocalSkin(f));
            }
        }

        return tempSkins.toArray(new LocalSkin[tempSkins.size()]);
    }

    @DebugLog
    public static LocalTexturePack[] getTexturePacks() {
        // Appends three sources in this order: zips from the texture pack folder, project folders,
        // then the game's resource pack folder. Each source is sorted on its own, so the combined
        // list is not sorted as a whole.
        ArrayList<LocalTexturePack> tempPacks = new ArrayList<LocalTexturePack>();

        // UTK Texture Packs
        if (TEXTUREPACK_DIRECTORY.exists() && TEXTUREPACK_DIRECTORY.isDirectory()
            && TEXTUREPACK_DIRECTORY.listFiles() != null) {

            File[] allFiles = TEXTUREPACK_DIRECTORY.listFiles();
            Arrays.sort(allFiles);
            for (File f : allFiles) {
                // The ".zip" match is case-sensitive here; subfolders of this folder are ignored.
                if (f.exists() && f.isFile() && f.getName().endsWith(".zip")) {
                    tempPacks.add(new LocalTexturePack(f));
                }
            }
        }

        // UTK Project Texture Packs
        if (TEXTUREPACK_DIRECTORY_PROJECTS.exists() && TEXTUREPACK_DIRECTORY_PROJECTS.isDirectory()
            && TEXTUREPACK_DIRECTORY_PROJECTS.listFiles() != null) {

            File[] allFiles = TEXTUREPACK_DIRECTORY_PROJECTS.listFiles();
            Arrays.sort(allFiles);
            for (File f : allFiles) {
                if (f.exists() && f.isDirectory() && f.listFiles() != null && f.listFiles().length > 0) {
                    tempPacks.add(new LocalTexturePack(f));
                }
            }
        }

        // Installed Minecraft PE (uncompressed) Texture Packs
        if (ResourcePackUtils.MINECRAFTPE_RESOURCE_PACKS_DIRECTORY.exists()
            && ResourcePackUtils.MINECRAFTPE_RESOURCE_PACKS_DIRECTORY.isDirectory()
            && ResourcePackUtils.MINECRAFTPE_RESOURCE_PACKS_DIRECTORY.listFiles() != null) {

            File[] allFiles = ResourcePackUtils.MINECRAFTPE_RESOURCE_PACKS_DIRECTORY.listFiles();
            Arrays.sort(allFiles);
            for (File f : allFiles) {
                if (f.exists() && f.isDirectory() && f.listFiles() != null && f.listFiles().length > 0) {
                    tempPacks.add(new LocalTexturePack(f));
                }
            }
        }

        return tempPacks.toArray(new LocalTexturePack[tempPacks.size()]);
    }

    public static LocalTexturePack[] getCompressedTexturePacks() {
        ArrayList<LocalTexturePack> compressedPacks = new ArrayList<>();
        for (LocalTexturePack f : getTexturePacks()) {
            // Project and resource pack entries are folders and fail isFile, so only the zips
            // found by getTexturePacks remain.
            if (f.getFile().isFile() && f.getFile().getName().toLowerCase().endsWith(".zip")) {
                compressedPacks.add(f);
            }
        }
        return compressedPacks.toArray(new LocalTexturePack[compressedPacks.size()]);
    }

}
