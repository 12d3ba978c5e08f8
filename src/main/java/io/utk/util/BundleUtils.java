/*
 * Converts job extras, which the job library keeps as a PersistableBundleCompat, into a plain
 * Bundle with the same keys, recursing into nested bundles.
 */
package io.utk.util;

import android.os.Bundle;

import com.evernote.android.job.util.support.PersistableBundleCompat;

public class BundleUtils {

    /**
     * Copies every entry of a job's extras into a Bundle with the same keys and value types;
     * nested bundles are converted as well.
     */
    public static Bundle toBundle(PersistableBundleCompat extras) {
        Bundle bundle = new Bundle();
        // A null input gives an empty, non-null Bundle, so callers need no null check.
        if (extras == null) return bundle;

        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            // Each value goes to the put method of its own type. A null value or one of any other
            // type matches no branch, and its key is dropped. Example: {"id": 7L, "tags": ["a"]}
            // gives putLong and putStringArray.
            if (value instanceof String) bundle.putString(key, (String) value);
            else if (value instanceof Integer) bundle.putInt(key, (Integer) value);
            else if (value instanceof Long) bundle.putLong(key, (Long) value);
            else if (value instanceof Boolean) bundle.putBoolean(key, (Boolean) value);
            else if (value instanceof Double) bundle.putDouble(key, (Double) value);
            else if (value instanceof int[]) bundle.putIntArray(key, (int[]) value);
            else if (value instanceof long[]) bundle.putLongArray(key, (long[]) value);
            else if (value instanceof double[]) bundle.putDoubleArray(key, (double[]) value);
            else if (value instanceof String[]) bundle.putStringArray(key, (String[]) value);
            else if (value instanceof PersistableBundleCompat) bundle.putBundle(key, toBundle((PersistableBundleCompat) value));
        }
        return bundle;
    }
}
