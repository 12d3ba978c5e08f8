/*
 * Reads and rewrites a plain-text options file of key:value lines stored at Option.MCPE_OPTIONS.
 * getRawOptions creates the file and its folders when they are absent, then returns the file's
 * lines. getOptions turns each line into a typed Option, and the getOption overloads search that
 * list. setOption rewrites the whole file with one key's value replaced, or appended when the key
 * is absent. Every call reads the disk again, so nothing is cached between calls.
 */
package io.utk.tools.optionseditor.util;

import io.utk.tools.optionseditor.model.Option;
import io.utk.util.LogUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;

public class OptionUtils {

    /**
     * Each line is split at its first colon only, so "a:b:c" gives key "a" and value "b:c", and a
     * line with no colon gets an empty value. Type codes are 1 string, 2 boolean, 3 integer and 4
     * float. The lists are checked in that order, so the first list holding the key decides the
     * type, and a key found in no list is treated as a string.
     */
    public static ArrayList<Option> getOptions() throws IOException {
        ArrayList<Option> options = new ArrayList<>();
        for (String string : getRawOptions()) {
            LogUtils.logv(OptionUtils.class, "Processing line: " + string);
            int type;
            String key = string.split(":", 2)[0];
            String value = string.split(":", 2).length >= 2 ? string.split(":", 2)[1] : "";
            if (Arrays.asList(Option.STRING_OPTIONS).contains(key))
                type = 1;
            else if (Arrays.asList(Option.BOOLEAN_OPTIONS).contains(key))
                type = 2;
            else if (Arrays.asList(Option.INTEGER_OPTIONS).contains(key))
                type = 3;
            else if (Arrays.asList(Option.FLOAT_OPTIONS).contains(key))
                type = 4;
            else
                type = 1;
            options.add(new Option(type, key, value));
        }
        return options;
    }

    /**
     * readLine strips line ends, so the buffer holds only "\n" separators before the split.
     * String.split drops trailing empty strings, so the final newline adds no empty entry.
     */
    private static String[] getRawOptions() throws IOException {
        StringBuilder sb = new StringBuilder("");
        // When the file is missing, it and its parent folders are created, so a first run opens an
        // empty file instead of failing.
        if (!Option.MCPE_OPTIONS.exists() || !Option.MCPE_OPTIONS.isFile()) {
            Option.MCPE_OPTIONS.getParentFile().mkdirs();
            Option.MCPE_OPTIONS.createNewFile();
        }
        FileInputStream fis = new FileInputStream(Option.MCPE_OPTIONS);
        InputStreamReader isr = new InputStreamReader(fis);
        BufferedReader br = new BufferedReader(isr);
        String line = br.readLine();
        while (line != null) {
            sb.append(line).append("\n");
            line = br.readLine();
        }
        isr.close();
        return sb.toString().split("\\r?\\n");
    }

    public static Option getOption(String key) throws IOException {
        return getOption(getOptions(), key);
    }

    /**
     * Linear, case-sensitive search that returns the first option with an equal key, or null when
     * none has it.
     */
    public static Option getOption(ArrayList<Option> options, String key) {
        for (Option option : options)
            if (option.getKey().equals(key))
                return option;
        return null;
    }

    public static void setOption(final Option option, final String value) throws IOException {
        setOption(option.getKey(), value);
    }

    /**
     * Rebuilds the file from its current lines. Every line whose key matches gets the new value,
     * not just the first. Other lines are written back as key:value, so a line that had no colon
     * comes back with a trailing colon. If no line matched, the pair is appended at the end.
     */
    public static void setOption(final String key, final String value) throws IOException {
        String[] rawOptions = getRawOptions();
        StringBuilder sb = new StringBuilder("");
        boolean keyFound = false;
        for (String string : rawOptions) {
            LogUtils.log(OptionUtils.class, "Processing line: " + string);
            String currentKey = string.split(":", 2)[0];
            String currentValue = string.split(":", 2).length >= 2 ? string.split(":", 2)[1] : "";
            if (key.equals(currentKey)) {
                sb.append(key).append(":").append(value).append("\n");
                keyFound = true;
            } else
                sb.append(currentKey).append(":").append(currentValue).append("\n");
        }

        if (!keyFound)
            sb.append(key).append(":").append(value).append("\n");

        // Write new output file
        Option.MCPE_OPTIONS.delete();
        // Parent folders and an empty file are recreated after the delete, so the stream below
        // writes into a fresh file.
        Option.MCPE_OPTIONS.getParentFile().mkdirs();
        Option.MCPE_OPTIONS.createNewFile();
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(Option.MCPE_OPTIONS);
            // getBytes uses the platform default charset, the same one the InputStreamReader in
            // getRawOptions reads with.
            fos.write(sb.toString().getBytes());
        } finally {
            // fos is still null only when opening the stream threw; otherwise the stream is closed
            // even if write fails.
            if (fos != null)
                fos.close();
        }
    }
}
