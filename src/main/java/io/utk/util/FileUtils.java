/*
 * Static file helpers for writing and reading text, reading raw bytes, copying and deleting files
 * and directory trees, measuring and listing directories, and sorting files by way of
 * FileLastModified wrappers. copyDirectory and getDirectorySizeRecursive recurse into directory
 * children. deleteRecursive and deleteRecursiveOrThrow call each other, so a child whose deletion
 * throws is logged and skipped while its parent is still attempted. No state is kept between
 * calls.
 */
package io.utk.util;

import hugo.weaving.DebugLog;

import io.utk.Constants;
import io.utk.tools.creator.skin.model.FileLastModified;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Arrays;

public class FileUtils {

    /**
     * Any existing content is overwritten, since the stream is opened without append. Missing
     * parent directories are created first, and the text is encoded with the platform default
     * charset.
     */
    public static void writeToFile(File file, String line) throws IOException {
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            file.createNewFile();
        }
        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(new FileOutputStream(file));
        outputStreamWriter.write(line);
        outputStreamWriter.close();
    }


    /**
     * The whole file as bytes.
     */
    public static byte[] readBytes(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) > 0) out.write(chunk, 0, n);
            return out.toByteArray();
        }
    }

    public static String readFromFile(File file) throws IOException {

        InputStream inputStream = new FileInputStream(file);
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);

        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        String receiveString = "";
        StringBuilder stringBuilder = new StringBuilder();
        // Every line gets a "\n" appended, so "a\r\nb" comes back as "a\nb\n" and an empty file
        // gives an empty string.
        while ((receiveString = bufferedReader.readLine()) != null) {
            stringBuilder.append(receiveString);
            stringBuilder.append("\n");
        }


        inputStream.close();
        return stringBuilder.toString();
    }

    public static void copyFile(File sourceLocation, File targetLocation)
            throws IOException {
        InputStream in = new FileInputStream(sourceLocation);
        // The target is created or truncated, but its parent directory must already exist;
        // copyDirectory creates parents itself.
        OutputStream out = new FileOutputStream(targetLocation);

        // Copy the bits from input stream to output stream
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        in.close();
        out.close();
    }

    public static void copyDirectory(File sourceLocation , File targetLocation)
            throws IOException {

        // Each directory is recreated at the target, and every child name is copied recursively
        // into the matching target path, so the tree shape is kept.
        if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists() && !targetLocation.mkdirs()) {
                throw new IOException("Cannot create dir " + targetLocation.getAbsolutePath());
            }

            String[] children = sourceLocation.list();
            for (int i=0; i<children.length; i++) {
                copyDirectory(new File(sourceLocation, children[i]),
                        new File(targetLocation, children[i]));
            }
        } else {

            // make sure the directory we plan to store the copy in exists
            File directory = targetLocation.getParentFile();
            if (directory != null && !directory.exists() && !directory.mkdirs()) {
                throw new IOException("Cannot create dir " + directory.getAbsolutePath());
            }

            // An existing target file is deleted before its contents are copied over.
            if(targetLocation.exists() && targetLocation.isFile()) targetLocation.delete();

            InputStream in = new FileInputStream(sourceLocation);
            OutputStream out = new FileOutputStream(targetLocation);

            // Copy the bits from input stream to output stream
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        }
    }

    @DebugLog
    public static boolean deleteRecursive(File fileOrDirectory) {
        try {
            // Returns false only when deleteRecursiveOrThrow throws; the exception is logged with
            // the absolute path.
            deleteRecursiveOrThrow(fileOrDirectory);
        } catch (Exception e) {
            String filePath = fileOrDirectory.getAbsolutePath();
            LogUtils.log(FileUtils.class, "Failed to delete file: " + filePath, e);
            return false;
        }
        return true;
    }

    public static void deleteRecursiveOrThrow(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            // Children go first because File.delete only removes empty directories. Each child
            // goes through deleteRecursive, so one child's exception is logged and does not stop
            // its siblings.
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }

        fileOrDirectory.delete();
    }


    @DebugLog
    public static long getDirectorySizeRecursive(File file) {
        if (file.isFile())
            return file.length();
        boolean hasChildDirectory;
        // A missing, unlistable or empty directory falls through to 0. For example, a folder
        // holding a 100-byte file and a subfolder with a 50-byte file sums to 150.
        if ((hasChildDirectory = file.isDirectory()) && file.exists() && null != file.listFiles() && file.listFiles().length != 0 ) {
            long sum = 0;
            for (File f : file.listFiles()) {
                if (f.isDirectory()) {
                    sum += getDirectorySizeRecursive(f);
                } else if (f.isFile()) {
                    sum += f.length();
                }
            }
            return sum;
        }
        return 0;
    }

    @DebugLog
    public static String getDirectoryContent(File file) {
        // A missing, non-directory, unlistable or empty path yields the fixed text instead of a
        // bracketed list.
        if (!file.exists() || !file.isDirectory() || null == file.listFiles() || file.listFiles().length == 0 ) {
            return "[empty directory]";
        }
        StringBuilder ans = new StringBuilder();
        ans.append("[");
        for (File f : file.listFiles()) {
            // A comma follows every name, including the last, so entries a and b give "[a,b,]".
            ans.append(f.getName()).append(",");
        }
        ans.append("]");
        return ans.toString();
    }

    public static String getFileNameWithoutExtension(File file) {
        // Directories keep their full name. For files, everything from the last dot on is cut:
        // "x.tar.gz" gives "x.tar", ".nomedia" gives "", and a name without a dot is returned
        // whole.
        return file.isDirectory() ? file.getName() : file.getName().contains(".") ? file.getName().substring(0, file.getName().lastIndexOf('.')) : file.getName();
    }


    public static File[] sortFileArrayByLastModifiedDescending(File[] array) {
        // Sorts the given array in place and returns that same array. Files are wrapped in
        // FileLastModified, ordered with its DescComparator, then unwrapped back into the original
        // slots.
        FileLastModified[] array_holder = new FileLastModified[array.length];
        for (int i = 0; i < array.length; i++) {
            array_holder[i] = new FileLastModified(array[i]);
        }
        Arrays.sort(array_holder, new FileLastModified.Companion.DescComparator());
        for (int i = 0; i < array.length; i++) {
            array[i] = array_holder[i].getFile();
        }
        return array;
    }

    public  static String getZipFileComment(){
        // Fills the format with a fixed version string and number, the current time in epoch
        // milliseconds, and the user agent from Helper.getUTKUserAgent, formatted with
        // Constants.STRING_FORMAT_LOCALE.
        return String.format(Constants.STRING_FORMAT_LOCALE, "Created using toolkit.example v%s-%d on %d \n\n%s \n\n\nIf you are reading this, you must be a geek :D \n\nOur official website: https://toolkit.example", "1.1 beta4", 8341, System.currentTimeMillis(), Helper.getUTKUserAgent(null));
    }


    public static void saveInputStreamToFile(InputStream inputStream, File file) throws IOException
    {
        OutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file);
            byte[] bytes = new byte[4096];
            int read;
            // Copies until read returns -1. The caller keeps ownership of inputStream, which is
            // not closed here.
            while ((read = inputStream.read(bytes)) >= 0) {
                outputStream.write(bytes, 0, read);
            }
        } finally {
            // The output is flushed and closed in finally even when reading or writing throws. It
            // stays null only if the file could not be opened.
            if (outputStream != null) {
                outputStream.flush();
                outputStream.close();
            }
        }
    }
}
