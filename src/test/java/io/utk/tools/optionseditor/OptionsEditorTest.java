/*
 * Writes the game's options file, opens the options screen from home, and checks the file's text
 * after switch taps and manual edits, or after a reset. The tuner switches and the manual list
 * write the same file. One final string comparison therefore covers both, with the original line
 * order kept.
 */
package io.utk.tools.optionseditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.SwitchCompat;
import android.widget.ListView;

import io.utk.testing.Screen;
import io.utk.tools.ToolTest;
import io.utk.tools.optionseditor.model.Option;
import io.utk.util.FileUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Minecraft PE's options file, through the tuner's switches and the manual editor. */
public class OptionsEditorTest extends ToolTest {

    /** The options file as the game writes it. */
    static void gameOptions(String lines) throws Exception {
        FileUtils.writeToFile(Option.MCPE_OPTIONS, lines);
    }

    @Test
    public void optionsAreTunedAndEditedInTheGamesFile() throws Exception {
        // gfx_gamma:1 leaves night vision off, whereas gfx_gamma:500 in the reset test shows it
        // on.
        gameOptions("mp_username:Steve\ngame_difficulty:2\ngfx_gamma:1\ngfx_fancygraphics:1\ngame_lastcustomskinnew:Standard_Custom\n");
        home();
        tap(io.utk.R.id.layout_home_btn_mcpe_settings);

        // Tuner: night vision and skinny arms
        SwitchCompat nightVision = utk.findViewById(io.utk.R.id.layout_mcpe_settings_editor_night_vision);
        assertFalse(nightVision.isChecked());
        // Night vision writes gfx_gamma:500, and skinny arms turns Standard_Custom into
        // Standard_CustomSlim.
        tap(nightVision);
        tap(io.utk.R.id.layout_mcpe_settings_editor_skinny_arms);

        // Manual: a number and a switch
        ListView options = Screen.all(top().getView(), ListView.class).get(0);
        edit(options, "game_difficulty");
        confirm("3");
        edit(options, "gfx_fancygraphics");
        // The dialog's switch flips gfx_fancygraphics from 1 to 0, and confirm(null) saves it
        // without typing.
        tap(Screen.all(Screen.dialog().getWindow().getDecorView(), SwitchCompat.class).get(0));
        confirm(null);

        assertEquals("mp_username:Steve\ngame_difficulty:3\ngfx_gamma:500\ngfx_fancygraphics:0\ngame_lastcustomskinnew:Standard_CustomSlim\n",
                FileUtils.readFromFile(Option.MCPE_OPTIONS));
        // The tuner switch still reads on after the manual edits have rewritten the file.
        assertTrue(nightVision.isChecked());
    }

    @Test
    public void resetDeletesTheOptionsAndOpensTheGame() throws Exception {
        gameOptions("mp_username:Steve\ngfx_gamma:500\n");
        install("com.mojang.minecraftpe", 871050004);
        home();
        tap(io.utk.R.id.layout_home_btn_mcpe_settings);
        assertTrue(((SwitchCompat) utk.findViewById(io.utk.R.id.layout_mcpe_settings_editor_night_vision)).isChecked());
        // Reset deletes the file and launches the game's package.
        tap(io.utk.R.id.layout_mcpe_settings_editor_reset);
        // Deleted; the editor reading it again leaves it empty, for the game to fill with its defaults
        assertEquals("", FileUtils.readFromFile(Option.MCPE_OPTIONS));
        assertEquals("Go to the Minecraft settings to get the default options back", ShadowToast.getTextOfLatestToast());
        assertEquals("com.mojang.minecraftpe", shadowOf(utk).getNextStartedActivity().getComponent().getPackageName());
    }

    /** Taps the option of that key in the manual editor's list. */
    private static void edit(ListView options, String key) {
        for (int i = 0; i < options.getAdapter().getCount(); i++) {
            if (((Option) options.getAdapter().getItem(i)).getKey().equals(key)) {
                // performItemClick with a null view still runs the list's click handler; idle lets
                // the dialog appear before the caller confirms it.
                options.performItemClick(null, i, i);
                io.utk.testing.AppHost.idle();
                return;
            }
        }
        // A missing key fails the test with its name, instead of the caller confirming a dialog
        // that never opened.
        throw new AssertionError("No option " + key);
    }
}
