package io.utk;

import java.util.Locale;

/**
 * Various constants used throughout the app.
 */

public final class Constants {

    /**
     * Not final, so any code can change it at runtime.
     */
    public static boolean ENABLE_ANIMATIONS = true;

    /**
     * Not final, so code elsewhere can switch the scheme at runtime.
     */
    public static String PROTOCOL = "http://";

    /**
     * Locale used when formatting strings such as numbers and currency.
     */
    public static final Locale STRING_FORMAT_LOCALE = Locale.US;
}
