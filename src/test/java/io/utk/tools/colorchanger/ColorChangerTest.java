/*
 * Checks the colour changer screen end to end: the options file is written first, then the screen
 * is reached by taps. Colour codes are inserted at the cursor, and the test checks them in the
 * file and in the styled preview. A second path opens the screen from the settings tuner and
 * checks the dialog shown when the file has no username line.
 */
package io.utk.tools.colorchanger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.EditText;
import android.widget.TextView;

import io.utk.tools.ToolTest;
import io.utk.tools.colorchanger.ui.fragment.ColorChangerFragment;
import io.utk.tools.optionseditor.model.Option;
import io.utk.util.FileUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** A coloured multiplayer name written into Minecraft PE's options file. */
public class ColorChangerTest extends ToolTest {

    @Test
    public void usernameGetsColourCodes() throws Exception {
        // The second line is there to show that editing the name leaves the other lines untouched.
        FileUtils.writeToFile(Option.MCPE_OPTIONS, "mp_username:Steve\ngfx_gamma:1\n");
        home();
        tap(io.utk.R.id.layout_home_btn_color_changer);
        tap(io.utk.R.id.layout_color_changer_btn_map_name);
        // The map-name button only shows a toast.
        assertEquals("Coming soon!", ShadowToast.getTextOfLatestToast());

        tap(io.utk.R.id.layout_color_changer_btn_username);
        EditText name = utk.findViewById(io.utk.R.id.layout_color_changer_et_text);
        assertEquals("Steve", name.getText().toString());
        // Red (§c) before the name, then gold (§6) after "St"
        name.setSelection(0);
        tap(io.utk.R.id.layout_color_changer_btn_color_13);
        // The offset 4 counts the two characters of the red code plus "St", so the second code
        // lands after "St".
        name.setSelection(4);
        tap(io.utk.R.id.layout_color_changer_btn_color_7);
        assertEquals("mp_username:§cSt§6eve\ngfx_gamma:1\n", FileUtils.readFromFile(Option.MCPE_OPTIONS));

        // The preview shows the name in its colours
        TextView preview = utk.findViewById(io.utk.R.id.layout_color_changer_tv_title);
        // The preview hides the codes and shows only the five letters.
        assertEquals("Steve", preview.getText().toString());
        ForegroundColorSpan[] colours = ((Spanned) preview.getText()).getSpans(0, 5, ForegroundColorSpan.class);
        // The OR forces the alpha to opaque, so only the span's RGB is compared.
        assertEquals(0xffff5555, colours[0].getForegroundColor() | 0xff000000);
    }

    @Test
    public void withoutAUsernameTheGameMustRunFirst() throws Exception {
        // The file has no mp_username line, so reading the name fails.
        FileUtils.writeToFile(Option.MCPE_OPTIONS, "gfx_gamma:1\n");
        home();
        // The tuner opens the colour changer too
        tap(io.utk.R.id.layout_home_btn_mcpe_settings);
        tap(io.utk.R.id.layout_mcpe_settings_editor_color_changer);
        assertTrue(top() instanceof ColorChangerFragment);
        tap(io.utk.R.id.layout_color_changer_btn_username);
        assertTrue(message().contains("Failed to read Minecraft PE username, make sure to have started Minecraft PE at least once."));
    }
}
