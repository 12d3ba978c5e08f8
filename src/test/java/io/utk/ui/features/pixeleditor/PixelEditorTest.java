/*
 * Drives the pixel editor on a new skin. Each edit opens a layer's faces, and each check goes back
 * to the skin screen, which saves the PNG. The file is decoded and the same layer is opened again.
 * The tile field ties these steps together: edit stores it, and saved uses it to return the editor
 * to the same layer. Face pixels map into the skin file at an offset for each face, as the
 * coordinate pairs in the tests show.
 */
package io.utk.ui.features.pixeleditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.view.ViewPager;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import io.utk.content.ContentUtil;
import io.utk.testing.AppHost;
import io.utk.testing.Screen;
import io.utk.tools.ToolTest;
import io.utk.widget.EaselView;

import org.junit.Test;

import java.io.File;

/** The pixel editor on the six faces of a skin part (the front shown first), with its settings. */
public class PixelEditorTest extends ToolTest {

    @Test
    public void paintedPixelEndsUpInTheSkin() throws Exception {
        // The hat: the head's second layer
        newSkin();
        edit(io.utk.R.id.layout_create_skin_part_hat);
        for (ImageButton tool : Screen.all(top().getView(), ImageButton.class)) {
            // Every tool button must have its icon loaded.
            assertNotNull(tool.getDrawable());
        }
        // The brush with the current colour (the most recent one) on pixel (4, 4) of the front
        touch(MotionEvent.ACTION_DOWN, 4, 4);
        // Pixel (4, 4) of the hat's front lands at (44, 12) in the skin, so that face's origin is
        // at (40, 8).
        assertEquals(currentColour(), saved().getPixel(44, 12));
    }

    @Test
    public void pipettePicksAColourAndSinglePixelModeDrawsNoLine() throws Exception {
        newSkin();
        edit(io.utk.R.id.layout_create_skin_part_head);
        // The head's front starts at (8, 8) in the skin, so face pixel (1, 4) is skin pixel (9,
        // 12), which is read here before the pipette picks it.
        int eye = saved().getPixel(9, 12);
        tap(io.utk.R.id.layout_pixel_editor_btn_pipette);
        touch(MotionEvent.ACTION_DOWN, 1, 4);
        assertEquals(eye, currentColour());

        // Settings: "Single pixel" on; a drag from (0, 0) to (3, 0) paints only where it starts
        tap(io.utk.R.id.layout_pixel_editor_btn_brush);
        tap(io.utk.R.id.layout_pixel_editor_btn_settings);
        PreferenceFragmentCompat settings = top();
        AppHost.await("the settings", () -> settings.getListView().findViewHolderForAdapterPosition(1) != null);
        // Row 1 of the settings list is "Single pixel". The list is waited on until that row is
        // bound before it is clicked.
        settings.getListView().findViewHolderForAdapterPosition(1).itemView.performClick();
        utk.onBackPressed();
        AppHost.idle();
        // Reading the pixel through saved() also reopens the editor, so the touches that follow go
        // to a fresh front face.
        int before = saved().getPixel(11, 8);
        touch(MotionEvent.ACTION_DOWN, 0, 0);
        touch(MotionEvent.ACTION_MOVE, 3, 0);
        // Face pixels (0, 0) and (3, 0) are skin pixels (8, 8) and (11, 8). Only the start of the
        // drag takes the colour.
        assertEquals(eye, saved().getPixel(8, 8));
        assertEquals(before, saved().getPixel(11, 8));
        // If (11, 8) already had the eye colour, its staying unchanged would prove nothing, so the
        // two colours must differ.
        assertNotEquals(eye, before);
    }

    /** Skin Creator, a new "Human" skin. */
    private void newSkin() throws Exception {
        home();
        tap(io.utk.R.id.layout_home_btn_skin_creator);
        tap(io.utk.R.id.layout_create_skin_list_new);
        // Option 1 of the chooser is the "Human" template, which is saved as Human_skin.png.
        choose(1);
    }

    private int tile;

    /** Opens the faces of the layer whose tile is given. */
    private void edit(int tile) {
        this.tile = tile;
        tap((View) utk.findViewById(tile).getParent());
        ViewPager faces = top().getView().findViewById(io.utk.R.id.layout_pixel_editor_viewpager);
        // The face counts as ready once the page on screen has an image with a height, so touches
        // can be mapped to pixels.
        AppHost.await("the faces shown", () -> face(faces) != null && face(faces).getHeight() > 0);
        // Page 2 of the pager is the front face, which the editor opens on.
        assertEquals(2, faces.getCurrentItem());
    }

    private int currentColour() {
        // The view holding the current colour keeps that colour as an Integer in its tag.
        return (Integer) utk.findViewById(io.utk.R.id.layout_pixel_editor_current_color).getTag();
    }

    /** The skin as the editor leaves it: back on the skin's screen, which saves it (then on again). */
    private Bitmap saved() {
        utk.onBackPressed();
        AppHost.idle();
        Bitmap skin = BitmapFactory.decodeFile(new File(ContentUtil.SKIN_DIRECTORY, "Human_skin.png").getPath());
        // Opening the editor again afterwards lets the test go on editing the same layer.
        edit(tile);
        return skin;
    }

    private static ImageView face(ViewPager faces) {
        for (EaselView easel : Screen.all(faces, EaselView.class)) {
            // The page on screen is the EaselView whose left edge equals the pager's scroll
            // offset. Its first child is the face image.
            if (easel.getLeft() == faces.getScrollX()) return (ImageView) easel.getChildAt(0);
        }
        return null;
    }

    /** A touch on pixel (x, y) of the 8x8 face the editor shows. */
    private void touch(int action, int x, int y) {
        // The 8 tells the inherited touch helper that the face is 8 by 8 pixels, so x and y are
        // scaled to that image.
        touch(face(top().getView().findViewById(io.utk.R.id.layout_pixel_editor_viewpager)), 8, action, x, y);
    }
}
