/*
 * Maps the device's default language to one of the Language implementations, falling back to
 * Unknown for anything unmatched.
 */
package io.utk.util

import java.util.Locale

object LocaleUtils {
    @JvmStatic
    val userLanguage: Language by lazy {
        val loc: Locale = Locale.getDefault()
        val lang = loc.language
        // Logs the raw code before matching.
        LogUtils.logv(LocaleUtils::class.java, "User language: $lang")
        when {
            lang.equals("en", ignoreCase = true) || lang.startsWith(
                "en_",
                ignoreCase = true
            ) -> English()
            // Both "pt" and "br" select Portuguese.
            lang.equals("pt", ignoreCase = true) || lang.equals(
                "br",
                ignoreCase = true
            ) || lang.startsWith("pt_", ignoreCase = true) -> Portuguese()
            lang.equals("es", ignoreCase = true) || lang.startsWith(
                "es_",
                ignoreCase = true
            ) -> Spanish()
            lang.equals("de", ignoreCase = true) || lang.startsWith(
                "de_",
                ignoreCase = true
            ) -> German()
            lang.equals("ru", ignoreCase = true) || lang.startsWith(
                "ru_",
                ignoreCase = true
            ) -> Russian()
            else -> Unknown()
        }
    }
}
