/*
 * Holds one options.txt entry as a type code, key and raw string value. The four key arrays sort
 * the known keys by editor type, and the value stays a string whatever its type.
 */
package io.utk.tools.optionseditor.model;

import android.os.Environment;

import java.io.File;

/**
 * One "key:value" line of Minecraft PE's options file. The type picks the editor: 1 text, 2 on/off
 * stored as 0/1, 3 integer, 4 decimal.
 */
public class Option {

    /**
     * The game's options file on external storage, resolved once when the class loads.
     */
    public static final File MCPE_OPTIONS = new File(Environment.getExternalStorageDirectory(),
            "games/com.mojang/minecraftpe/options.txt");

    /**
     * Known keys edited as text; the arrays below do the same for on/off, integer and decimal
     * keys.
     */
    public static final String[] STRING_OPTIONS = {
            "mp_username", "game_language", "game_skintype", "game_lastcustomskin",
            "game_lastcustomskinnew", "game_flatworldlayers"
    };

    public static final String[] BOOLEAN_OPTIONS = {
            "mp_server_visible", "gfx_viewbobbing", "gfx_fancygraphics", "gfx_transparentleaves",
            "gfx_smoothlighting", "gfx_fancyskies", "gfx_hidegui", "ctrl_invertmouse",
            "ctrl_autojump", "ctrl_islefthanded", "ctrl_usetouchscreen", "ctrl_usetouchjoypad",
            "ctrl_swapjumpandsneak", "feedback_vibration"
    };

    public static final String[] INTEGER_OPTIONS = {
            "game_difficulty", "game_thirdperson", "gfx_renderdistance_new",
            "gfx_particleviewdistance", "gfx_guiscale_offset"
    };

    public static final String[] FLOAT_OPTIONS = {
            "gfx_gamma", "gfx_field_of_view", "gfx_dpadscale", "audio_music", "audio_sound",
            "ctrl_sensitivity"
    };

    /**
     * 1 to 4 as in the class comment; the constructor accepts any int without checking it.
     */
    private int type;
    private String key;
    private String value;

    public Option(int type, String key, String value) {
        this.type = type;
        this.key = key;
        this.value = value;
    }

    public int getType() {
        return type;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
