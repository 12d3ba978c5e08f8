/*
 * Zips map and mod folders into the app's external files folder, and unpacks a downloaded map zip
 * into the game's worlds folder. Extraction keeps only known world files and anything under a db
 * folder. It flattens other paths, so a world nested inside a top folder in the zip lands directly
 * in its destination folder. installMapSynchronous reports problems as strings starting with "FAIL
 * ", which DownloadUtil's install task checks for.
 */
package io.utk.content;

import android.content.Context;
import android.os.Environment;

import hugo.weaving.DebugLog;

import io.utk.content.model.Map;
import io.utk.content.model.Version;
import io.utk.util.FileUtils;
import io.utk.util.Helper;
import io.utk.util.LogUtils;

import java.io.File;
import java.io.IOException;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;

public class MapUtil {

    /**
     * Installed worlds live here; ContentUtil.getMaps lists this folder and installMapSynchronous
     * writes into it.
     */
    public static final File MAP_DIRECTORY = new File(
            Environment.getExternalStorageDirectory(), "games/com.mojang/minecraftWorlds/");

    @DebugLog
    public static File compressMapSynchronous(Context context, File f, String name)
            throws ZipException {
        if (!f.exists() || !f.isDirectory()) {
            // A missing path or a plain file throws an unchecked exception rather than
            // ZipException.
            throw new RuntimeException("Invalid map directory. Path: " + f.getAbsolutePath());
        }

        // A folder named "World" is saved as Helper.clean("World") + ".map". Any earlier file of
        // that name is deleted first, so the archive is not built on top of an older one.
        File saveTo = new File(context.getExternalFilesDir(null), Helper.clean(f.getName()) + ".map");
        if (saveTo.exists()) {
            saveTo.delete();
        }

        ZipFile z = new ZipFile(saveTo);
        ZipParameters params = new ZipParameters();
        // Deflate, maximum compression level
        params.setCompressionMethod(8);
        params.setCompressionLevel(9);

        z.addFolder(f, params);
        z.setComment(FileUtils.getZipFileComment());

        if (!z.getFile().exists() || !z.getFile().isFile()) {
            throw new RuntimeException("Created Zip File is invalid.");
        }

        return z.getFile();
    }

    /**
     * Zips a mod folder for upload, as compressMapSynchronous does for a map: into the app's
     * external files folder, replacing an earlier zip of the same name.
     */
    public static File compressModSynchronous(Context context, File folder) throws ZipException {
        File zip = new File(context.getExternalFilesDir(null), Helper.clean(folder.getName()) + ".zip");
        zip.delete();
        // Uses default ZipParameters, unlike the maximum-deflate settings used for maps.
        new ZipFile(zip).addFolder(folder, new ZipParameters());
        return zip;
    }

    @DebugLog
    public static String installMapSynchronous(Map m, Version v, File tempFile)
            throws ZipException, IOException {
        String result = "Installed";

        // The folder is the cleaned map name plus the version name, so different versions install
        // side by side.
        File destination = new File(MAP_DIRECTORY, Helper.clean(m.getName()) + "-" + v.getVersionName());
        int counter = 0;

        // Check if installation exists
        if (destination.exists() && destination.listFiles() != null) {
            if (destination.listFiles().length > 0) {
                return "FAIL This Version of the Map is already installed.";
            } else {
                if (!destination.delete()) {
                    return "FAIL Failed to delete empty destination " + destination.getAbsolutePath();
                }
            }
        }

        // Extraction goes ahead when the folder was just created or already is a directory.
        if (destination.mkdirs() || destination.isDirectory() || destination.listFiles().length == 0) {

            ZipFile z = new ZipFile(tempFile);

            if (!z.isValidZipFile() || z.isEncrypted()) {
                throw new ZipException("Invalid Zip file.");
            }

            for (Object aZ : z.getFileHeaders()) {
                FileHeader header = (FileHeader) aZ;
                boolean isDirectory = header.isDirectory();
                String fileName = header.getFileName();

                // Only the listed world files and entries under a "db/" path are extracted.
                // contains matches anywhere in the path, so "MyWorld/level.dat" passes, and so
                // does "level.dat_old".
                if ((!isDirectory && fileName.contains("level.dat"))
                        || (!isDirectory && fileName.contains("chunks.dat"))
                        || (!isDirectory && fileName.contains("entities.dat"))
                        || (!isDirectory && fileName.contains("levelname.txt"))
                        || (!isDirectory && fileName.contains("world_icon.jpeg"))
                        || (!isDirectory && fileName.contains("world_behavior_packs.json"))
                        || (!isDirectory && fileName.contains("world_resource_packs.json"))
                        || (fileName.contains("db/"))) {

                    LogUtils.log(MapUtil.class, "Extracting " + fileName + " (isDirectory: "
                            + isDirectory + ") to " + new File(destination, fileName).getAbsolutePath());

                    // A db directory entry only creates destination/db. Other directory entries
                    // are already filtered out by the test above.
                    if (isDirectory && fileName.contains("db/")) {
                        new File(destination, "db").mkdirs();
                        continue;
                    }

                    // Counts extracted files only; directory entries are not counted.
                    counter++;
                    // Paths are flattened to their last part, keeping one db level.
                    // "World/db/000005.ldb" becomes "db/000005.ldb", and "World/level.dat" becomes
                    // "level.dat".
                    String[] splitString = fileName.split("(/)");
                    if (splitString.length > 1) {
                        if (splitString[splitString.length - 2].equals("db")) {
                            fileName = "db/" + splitString[splitString.length - 1];
                        } else {
                            fileName = splitString[splitString.length - 1]; // Use last string
                        }
                    }

                    LogUtils.log(MapUtil.class, "target: " + fileName);

                    FileUtils.saveInputStreamToFile(z.getInputStream(header), new File(destination, fileName));
                }
            }
        }
        // One or zero extracted files, such as a zip holding only levelname.txt, counts as
        // failure. Any file already written stays in destination.
        if (counter <= 1) {
            result = "FAIL Failed; No files extracted.";
        }
        return result;
    }

}
