/*
 * A skin file on the device (type code 5), plus the switch that makes Minecraft PE show its custom
 * skin file.
 */
package io.utk.ui.features.localcontent.model;

import android.os.Environment;

import io.utk.tools.optionseditor.model.Option;
import io.utk.tools.optionseditor.util.OptionUtils;

import java.io.File;
import java.io.IOException;

public class LocalSkin extends LocalContent {

    /**
     * The skin Minecraft PE shows when its custom skin is chosen.
     */
    public static final File CUSTOM_SKIN_FILE = new File(Environment.getExternalStorageDirectory(),
            "games/com.mojang/minecraftpe/custom.png");

    private static final String OPTION_CUSTOM_SKIN = "game_lastcustomskinnew";
    /**
     * Option values for the custom skin with standard arms and with slim arms; only these two are
     * told apart.
     */
    private static final String CUSTOM_SKIN = "Standard_Custom";
    private static final String CUSTOM_SKIN_SLIM = "Standard_CustomSlim";

    public LocalSkin(File file) {
        super(5, file);
    }

    /**
     * Makes Minecraft PE use CUSTOM_SKIN_FILE by choosing the custom skin in its options file. A
     * custom skin with slim arms stays slim.
     */
    public static void enableCustomSkin() throws IOException {
        Option current = OptionUtils.getOption(OPTION_CUSTOM_SKIN);
        // The standard value is written when the option is missing or holds anything but the slim
        // value; a slim choice is left untouched, so its arms stay slim.
        if (current == null || !CUSTOM_SKIN_SLIM.equals(current.getValue())) {
            OptionUtils.setOption(OPTION_CUSTOM_SKIN, CUSTOM_SKIN);
        }
    }
}
