/*
 * Cuts a 64x64 skin texture into twelve six-faced Part pieces, gives them out by fixed index, and
 * draws them back into a 64x64 or 64x32 PNG. A source bitmap is stored at construction and nothing
 * is parsed until the first getParts call, made directly or through any named accessor. That call
 * runs parseParts, which checks or converts the source through checkSkinBitmap and convertOldToNew
 * and falls back to a blank canvas on failure. save and export read the parts through the
 * accessors, redraw them on a new canvas and write it with ImageUtils.saveBitmap. setName renames
 * the file in ContentUtil.SKIN_DIRECTORY, and showNameChangeDialog runs it from a dialog.
 */
package io.utk.tools.creator.skin.model;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.text.TextUtils;
import android.widget.ImageView;

import hugo.weaving.DebugLog;

import io.utk.common.Toast;
import io.utk.content.ContentUtil;
import io.utk.creator.skin.R;
import io.utk.util.Helper;
import io.utk.util.ImageUtils;
import io.utk.util.LogUtils;

import java.io.File;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.util.ArrayList;

import uk.me.lewisdeane.ldialogs.CustomDialog;

/**
 * Holds four pieces of mutable state: the name, which is also the file stem in the skin directory;
 * the source bitmap; the 64x64 bitmap that parts are cropped from; and the lazily built part list.
 * Nothing is synchronised, so calls to one instance are expected to come from a single thread.
 */
public class CreateSkin {

    /**
     * Display name and file stem. save and setName run it through Helper.clean before adding
     * ".png" to build the path.
     */
    private        String         name;

    /**
     * sourceBitmap is the bitmap given at construction and may be null. fullSkin is the checked
     * 64x64 bitmap that the crops in parseParts read. It is the same object as sourceBitmap when
     * the source is already 64x64, a converted copy for 64x32, or a blank bitmap after a failed
     * check.
     */
    private Bitmap sourceBitmap, fullSkin;

    /**
     * The parts of this skin, two layers each:
     * 0, 1 = Head
     * 2, 3 = Body
     * 4, 5 = Right leg
     * 6, 7 = Left leg
     * 8, 9 = Right arm
     * 10, 11 = Left arm
     */
    private ArrayList <Part> parts;

    /**
     * Constructs a Skin model with the given file, which will be checked for format and parsed when its parts are needed.
     * @param file The file.
     * @throws InvalidObjectException Declared for callers; the bitmap is only checked when the parts are parsed.
     */
    public CreateSkin (File file) throws InvalidObjectException {
        // Every ".png" in the file name is removed, so "steve.png" gives the name "steve".
        // BitmapFactory.decodeFile returns null for a missing or undecodable file, and that null
        // is stored without a check. It only shows up later, as the blank fallback skin in
        // parseParts.
        this (file.getName ().replace (".png", ""), BitmapFactory.decodeFile (file.getAbsolutePath ()));
    }

    /**
     * Constructs a Skin model with the given name and bitmap.
     * @param name The name of the model.
     * @param bitmap The bitmap for the model.
     */
    public CreateSkin (String name, Bitmap bitmap) {
        // Only stores the values. No parsing or size check happens here, so a null or wrongly
        // sized bitmap is accepted and dealt with on the first getParts call.
        this.name = name;
        this.sourceBitmap = bitmap;
    }

    /**
     * Converts an old (64x32) skin to a new (64x64) skin
     * @param bitmap The old bitmap.
     * @return The new bitmap.
     */
    public static Bitmap convertOldToNew (Bitmap bitmap) {
        // The output starts as a fully transparent 64x64 ARGB_8888 bitmap. Every region not drawn
        // below stays transparent. This includes the second layer of the body, legs and arms,
        // which the 64x32 layout does not have. All Parts made here use id 0 and are thrown away
        // after drawing.
        Bitmap output = Bitmap.createBitmap (64, 64, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas (output);
        // Editing head
        Part head1Part = new Part (0,
                                                 ImageUtils.cropBitmap (bitmap, 8, 0, 8, 8),
                                                 ImageUtils.cropBitmap (bitmap, 16, 0, 8, 8),
                                                 ImageUtils.cropBitmap (bitmap, 8, 8, 8, 8),
                                                 ImageUtils.cropBitmap (bitmap, 24, 8, 8, 8),
                                                 ImageUtils.cropBitmap (bitmap, 0, 8, 8, 8),
                                                 ImageUtils.cropBitmap (bitmap, 16, 8, 8, 8));

        // The head overlay sits at x 32..64, y 0..16 in both layouts, so it is cropped and later
        // drawn at the same coordinates.
        Part head2Part = new Part (0,
                                                 ImageUtils.cropBitmap (bitmap, 40, 0, 8, 8),
                                                 ImageUtils.cropBitmap (bitmap, 48, 0, 8, 8),
                                                 ImageUtils.cropBitmap (bitmap, 40, 8, 8, 8),
                                                 ImageUtils.cropBitmap (bitmap, 56, 8, 8, 8),
                                                 ImageUtils.cropBitmap (bitmap, 32, 8, 8, 8),
                                                 ImageUtils.cropBitmap (bitmap, 48, 8, 8, 8));
        // Editing the body
        Part body1Part = new Part (0,
                                                 ImageUtils.cropBitmap (bitmap, 20, 16, 8, 4),
                                                 ImageUtils.cropBitmap (bitmap, 28, 16, 8, 4),
                                                 ImageUtils.cropBitmap (bitmap, 20, 20, 8, 12),
                                                 ImageUtils.cropBitmap (bitmap, 32, 20, 8, 12),
                                                 ImageUtils.cropBitmap (bitmap, 16, 20, 4, 12),
                                                 ImageUtils.cropBitmap (bitmap, 28, 20, 4, 12));
        // Editing Right Leg
        Part rightLeg1Part = new Part (0,
                                                     ImageUtils.cropBitmap (bitmap, 4, 16, 4, 4),
                                                     ImageUtils.cropBitmap (bitmap, 8, 16, 4, 4),
                                                     ImageUtils.cropBitmap (bitmap, 4, 20, 4, 12),
                                                     ImageUtils.cropBitmap (bitmap, 12, 20, 4, 12),
                                                     ImageUtils.cropBitmap (bitmap, 8, 20, 4, 12),
                                                     ImageUtils.cropBitmap (bitmap, 0, 20, 4, 12));
        // Editing Right arm
        Part rightArm1Part = new Part (0,
                                                       ImageUtils.cropBitmap (bitmap, 44, 16, 4, 4),
                                                       ImageUtils.cropBitmap (bitmap, 48, 16, 4, 4),
                                                       ImageUtils.cropBitmap (bitmap, 44, 20, 4, 12),
                                                       ImageUtils.cropBitmap (bitmap, 52, 20, 4, 12),
                                                       ImageUtils.cropBitmap (bitmap, 48, 20, 4, 12),
                                                       ImageUtils.cropBitmap (bitmap, 40, 20, 4, 12));
        // Draw the parts onto the 64x64 layout
        canvas.drawBitmap (head1Part.getTop (), 8.0F, 0.0F, null);
        // In the upper half the 64x32 and 64x64 layouts are the same, so each first-layer face is
        // drawn back at the origin it was cropped from. For example, the 8x8 head front goes from
        // (8,8) to (8,8).
        canvas.drawBitmap (head1Part.getBottom (), 16.0F, 0.0F, null);
        canvas.drawBitmap (head1Part.getFront (), 8.0F, 8.0F, null);
        canvas.drawBitmap (head1Part.getBack (), 24.0F, 8.0F, null);
        canvas.drawBitmap (head1Part.getRight (), 0.0F, 8.0F, null);
        canvas.drawBitmap (head1Part.getLeft (), 16.0F, 8.0F, null);

        // Editing head
        canvas.drawBitmap (head2Part.getTop (), 40.0F, 0.0F, null);
        canvas.drawBitmap (head2Part.getBottom (), 48.0F, 0.0F, null);
        canvas.drawBitmap (head2Part.getFront (), 40.0F, 8.0F, null);
        canvas.drawBitmap (head2Part.getBack (), 56.0F, 8.0F, null);
        canvas.drawBitmap (head2Part.getRight (), 32.0F, 8.0F, null);
        canvas.drawBitmap (head2Part.getLeft (), 48.0F, 8.0F, null);
        // Editing the body
        canvas.drawBitmap (body1Part.getTop (), 20.0F, 16.0F, null);
        canvas.drawBitmap (body1Part.getBottom (), 28.0F, 16.0F, null);
        canvas.drawBitmap (body1Part.getFront (), 20.0F, 20.0F, null);
        canvas.drawBitmap (body1Part.getBack (), 32.0F, 20.0F, null);
        canvas.drawBitmap (body1Part.getRight (), 16.0F, 20.0F, null);
        canvas.drawBitmap (body1Part.getLeft (), 28.0F, 20.0F, null);
        // Editing Right Leg
        canvas.drawBitmap (rightLeg1Part.getTop (), 4.0F, 16.0F, null);
        // Right leg faces are drawn back at their crop origins in the x 0..16, y 16..32 block.
        canvas.drawBitmap (rightLeg1Part.getBottom (), 8.0F, 16.0F, null);
        canvas.drawBitmap (rightLeg1Part.getFront (), 4.0F, 20.0F, null);
        canvas.drawBitmap (rightLeg1Part.getBack (), 12.0F, 20.0F, null);
        canvas.drawBitmap (rightLeg1Part.getLeft (), 0.0F, 20.0F, null);
        canvas.drawBitmap (rightLeg1Part.getRight (), 8.0F, 20.0F, null);

        // Editing Left Leg (mirrors right leg)
        canvas.drawBitmap (ImageUtils.mirrorBitmap (rightLeg1Part.getTop ()), 20.0F, 48.0F, null);
        // The old layout has no left leg, so each right-leg face is passed through
        // ImageUtils.mirrorBitmap and placed in the left-leg block at x 16..32, y 48..64. For
        // example, the 4x12 front cropped at (4,20) is drawn at (20,52), which is 16 right and 32
        // down.
        canvas.drawBitmap (ImageUtils.mirrorBitmap (rightLeg1Part.getBottom ()), 24.0F, 48.0F, null);
        canvas.drawBitmap (ImageUtils.mirrorBitmap (rightLeg1Part.getFront ()), 20.0F, 52.0F, null);
        canvas.drawBitmap (ImageUtils.mirrorBitmap (rightLeg1Part.getBack ()), 28.0F, 52.0F, null);
        canvas.drawBitmap (ImageUtils.mirrorBitmap (rightLeg1Part.getRight ()), 16.0F, 52.0F, null);
        canvas.drawBitmap (ImageUtils.mirrorBitmap (rightLeg1Part.getLeft ()), 24.0F, 52.0F, null);

        // Editing Right arm
        canvas.drawBitmap (rightArm1Part.getTop (), 44.0F, 16.0F, null);
        // Right arm faces are drawn back at their crop origins in the x 40..56, y 16..32 block.
        canvas.drawBitmap (rightArm1Part.getBottom (), 48.0F, 16.0F, null);
        canvas.drawBitmap (rightArm1Part.getFront (), 44.0F, 20.0F, null);
        canvas.drawBitmap (rightArm1Part.getBack (), 52.0F, 20.0F, null);
        canvas.drawBitmap (rightArm1Part.getLeft (), 40.0F, 20.0F, null);
        canvas.drawBitmap (rightArm1Part.getRight (), 48.0F, 20.0F, null);
        // Editing left arm (mirrors right arm)
        canvas.drawBitmap (ImageUtils.mirrorBitmap (rightArm1Part.getTop ()), 36.0F, 48.0F, null);
        // The left arm is filled the same way from mirrored right-arm faces, in the block at x
        // 32..48, y 48..64. The 4x12 front cropped at (44,20) lands at (36,52).
        canvas.drawBitmap (ImageUtils.mirrorBitmap (rightArm1Part.getBottom ()), 40.0F, 48.0F, null);
        canvas.drawBitmap (ImageUtils.mirrorBitmap (rightArm1Part.getFront ()), 36.0F, 52.0F, null);
        canvas.drawBitmap (ImageUtils.mirrorBitmap (rightArm1Part.getBack ()), 44.0F, 52.0F, null);
        canvas.drawBitmap (ImageUtils.mirrorBitmap (rightArm1Part.getRight ()), 32.0F, 52.0F, null);
        canvas.drawBitmap (ImageUtils.mirrorBitmap (rightArm1Part.getLeft ()), 40.0F, 52.0F, null);
        // The caller receives a new bitmap. The input bitmap is only read and is neither recycled
        // nor changed.
        return output;
    }

    /**
     * Apply the given bitmap to the given ImageView as a pixel-art drawable
     * @param view The ImageView to apply the bitmap to.
     * @param bitmap The bitmap to apply.
     */
    public static void setToImageView (ImageView view, Bitmap bitmap) {
        // Wraps the bitmap in ImageUtils.getPixelArtDrawable, using the view's own context, and
        // replaces whatever drawable the view showed before.
        view.setImageDrawable (ImageUtils.getPixelArtDrawable (view.getContext (), bitmap));
    }

    /**
     * Shows a dialog where the user can rename this Skin.
     * @param ctx The Context to use.
     * @see CustomDialog
     */
    public void showNameChangeDialog (final Context ctx) {
        // The edit field starts with the current name on a single line. The text is read only when
        // the confirm button fires.
        final TextInputEditText editText = new TextInputEditText (ctx);
        editText.setText (getName ());
        editText.setSingleLine ();

        TextInputLayout layout = new TextInputLayout (ctx);
        layout.addView (editText);
        layout.setHint ("New project name");

        // The dialog uses a title, button texts and a custom view holding the text field. Renaming
        // happens only in the confirm callback.
        new CustomDialog.Builder (ctx)
                .setTitle ("Rename project")
                .setPositiveText (R.string.generic_rename)
                .setPositiveColor (-16537100)
                .setNegativeText (R.string.generic_cancel)
                .setCustomView (layout)
                .setClickListener (new CustomDialog.ClickListener () {
                    // Runs on confirm. The typed text is trimmed, rejected if empty, cleaned, and
                    // then handed to setName, which moves the file on disk.
                    @Override
                    public void onConfirmClick (DialogInterface dialog) {
                        // Do rename
                        if (TextUtils.isEmpty (editText.getText ().toString ().trim ())) {
                            // A name that is empty or only whitespace, such as "   ", stops here
                            // with a toast, and setName is never called.
                            Toast.makeText (ctx, "The new name can't be empty", android.widget.Toast.LENGTH_LONG).show ();
                            return;
                        }
                        // The name is cleaned here before it goes to setName, so the stored name
                        // matches the cleaned file stem that setName builds.
                        String newText = Helper.clean (editText.getText ().toString ().trim ());
                        try {
                            // setName can throw when the current file was never saved, when the
                            // target name is taken, or when the file move fails. In all three
                            // cases the name stays unchanged.
                            CreateSkin.this.setName (newText);
                            // Only the name field and the file change. The parts and bitmaps
                            // already loaded stay as they were, which is why the toast asks for
                            // the project to be reopened.
                            Toast.makeText (ctx, "Name changed, reopen the project", android.widget.Toast.LENGTH_LONG).show ();
                        } catch (IOException e) {
                            // An IOException from setName is passed with its message to
                            // Helper.showErrorAlert, so the user sees which of the three failures
                            // happened.
                            Helper.showErrorAlert (ctx, "Failed to rename project", e, true);
                        }
                    }

                    // Cancel does nothing, and the typed text is dropped.
                    @Override
                    public void onCancelClick (DialogInterface dialog) {}
                })
                .show ();
    }

    /**
     * Rebuilds fullSkin and the twelve-part list from sourceBitmap. Each Part gets six face crops
     * with an id from 1 to 12, which is its list index plus one. The crops read fullSkin, so
     * fullSkin has to be a 64x64 bitmap before any crop. The size check after the try block makes
     * sure of that.
     */
    @DebugLog
    private void parseParts () {
        /* Parse the skin file into one 64x64 bitmap. Also check compatibility. */
        try {
            // For a 64x32 source this returns a converted copy. For a 64x64 source it returns the
            // same object, so the crops below read the source pixels directly.
            fullSkin = this.checkSkinBitmap (sourceBitmap);
        } catch (InvalidObjectException e) {
            // A null source or a source of any other size ends up here. fullSkin is left
            // unassigned in this case.
            LogUtils.log (CreateSkin.class, "Failed to checkSkinBitmap!", e);
            // The source bitmap is unusable, so it is recycled and dropped.
            if (sourceBitmap != null) {
                // After recycle and null, getSourceBitmap returns null from then on.
                sourceBitmap.recycle ();
                sourceBitmap = null;
            }
        }
        // This catches the failure branch above, where fullSkin was never set. The result is a
        // transparent 64x64 skin, so all twelve parts are still built and none of their faces is
        // null.
        if (fullSkin == null || fullSkin.getWidth () != 64 || fullSkin.getHeight () != 64) {
            /* Fall back to an empty 64x64 skin. */
            fullSkin = Bitmap.createBitmap (64, 64, Bitmap.Config.ARGB_8888);
        }

        // Each call builds a new list, so parts from an earlier parse are replaced and never
        // merged.
        parts = new ArrayList <> (12);

        // The head's first layer. The six faces are 8x8 crops. Top and bottom are taken from row 0
        // at x 8 and 16, and the four sides from row 8 at x 0, 8, 16 and 24.
        Part head1Part = new Part (1,
                                                 ImageUtils.cropBitmap (fullSkin, 8, 0, 8, 8),
                                                 ImageUtils.cropBitmap (fullSkin, 16, 0, 8, 8),
                                                 ImageUtils.cropBitmap (fullSkin, 8, 8, 8, 8),
                                                 ImageUtils.cropBitmap (fullSkin, 24, 8, 8, 8),
                                                 ImageUtils.cropBitmap (fullSkin, 0, 8, 8, 8),
                                                 ImageUtils.cropBitmap (fullSkin, 16, 8, 8, 8));

        // The head's second layer is the same shape moved 32 pixels right, so its front is at
        // (40,8) instead of (8,8).
        Part head2Part = new Part (2,
                                                 ImageUtils.cropBitmap (fullSkin, 40, 0, 8, 8),
                                                 ImageUtils.cropBitmap (fullSkin, 48, 0, 8, 8),
                                                 ImageUtils.cropBitmap (fullSkin, 40, 8, 8, 8),
                                                 ImageUtils.cropBitmap (fullSkin, 56, 8, 8, 8),
                                                 ImageUtils.cropBitmap (fullSkin, 32, 8, 8, 8),
                                                 ImageUtils.cropBitmap (fullSkin, 48, 8, 8, 8));
        // Editing the body
        Part body1Part = new Part (3,
                                                 ImageUtils.cropBitmap (fullSkin, 20, 16, 8, 4),
                                                 ImageUtils.cropBitmap (fullSkin, 28, 16, 8, 4),
                                                 ImageUtils.cropBitmap (fullSkin, 20, 20, 8, 12),
                                                 ImageUtils.cropBitmap (fullSkin, 32, 20, 8, 12),
                                                 ImageUtils.cropBitmap (fullSkin, 16, 20, 4, 12),
                                                 ImageUtils.cropBitmap (fullSkin, 28, 20, 4, 12));

        // The body's second layer uses the first-layer rectangles moved 16 pixels down. For
        // example, the 8x12 front moves from (20,20) to (20,36).
        Part body2Part = new Part (4,
                                                 ImageUtils.cropBitmap (fullSkin, 20, 32, 8, 4),
                                                 ImageUtils.cropBitmap (fullSkin, 28, 32, 8, 4),
                                                 ImageUtils.cropBitmap (fullSkin, 20, 36, 8, 12),
                                                 ImageUtils.cropBitmap (fullSkin, 32, 36, 8, 12),
                                                 ImageUtils.cropBitmap (fullSkin, 16, 36, 4, 12),
                                                 ImageUtils.cropBitmap (fullSkin, 28, 36, 4, 12));

        // Editing Right Leg
        Part rightLeg1Part = new Part (5,
                                                     ImageUtils.cropBitmap (fullSkin, 4, 16, 4, 4),
                                                     ImageUtils.cropBitmap (fullSkin, 8, 16, 4, 4),
                                                     ImageUtils.cropBitmap (fullSkin, 4, 20, 4, 12),
                                                     ImageUtils.cropBitmap (fullSkin, 12, 20, 4, 12),
                                                     ImageUtils.cropBitmap (fullSkin, 0, 20, 4, 12),
                                                     ImageUtils.cropBitmap (fullSkin, 8, 20, 4, 12));

        // The right leg's second layer uses the first-layer leg rectangles 16 rows lower, in the x
        // 0..16, y 32..48 block.
        Part rightLeg2Part = new Part (6,
                                                     ImageUtils.cropBitmap (fullSkin, 4, 32, 4, 4),
                                                     ImageUtils.cropBitmap (fullSkin, 8, 32, 4, 4),
                                                     ImageUtils.cropBitmap (fullSkin, 4, 36, 4, 12),
                                                     ImageUtils.cropBitmap (fullSkin, 12, 36, 4, 12),
                                                     ImageUtils.cropBitmap (fullSkin, 0, 36, 4, 12),
                                                     ImageUtils.cropBitmap (fullSkin, 8, 36, 4, 12));
        // Editing Left Leg
        Part leftLeg1Part = new Part (7,
                                                     ImageUtils.cropBitmap (fullSkin, 20, 48, 4, 4),
                                                     ImageUtils.cropBitmap (fullSkin, 24, 48, 4, 4),
                                                     ImageUtils.cropBitmap (fullSkin, 20, 52, 4, 12),
                                                     ImageUtils.cropBitmap (fullSkin, 28, 52, 4, 12),
                                                     ImageUtils.cropBitmap (fullSkin, 16, 52, 4, 12),
                                                     ImageUtils.cropBitmap (fullSkin, 24, 52, 4, 12));

        // In the 64x64 layout the left leg's second layer sits in the bottom-left block at x
        // 0..16, y 48..64. Its front is at (4,52).
        Part leftLeg2Part = new Part (8,
                                                     ImageUtils.cropBitmap (fullSkin, 4, 48, 4, 4),
                                                     ImageUtils.cropBitmap (fullSkin, 8, 48, 4, 4),
                                                     ImageUtils.cropBitmap (fullSkin, 4, 52, 4, 12),
                                                     ImageUtils.cropBitmap (fullSkin, 12, 52, 4, 12),
                                                     ImageUtils.cropBitmap (fullSkin, 0, 52, 4, 12),
                                                     ImageUtils.cropBitmap (fullSkin, 8, 52, 4, 12));

        // Arm pieces use 4x4 top and bottom faces and 4x12 side faces. The right arm's first layer
        // sits in the x 40..56, y 16..32 block.
        Part rightArm1Part = new Part (9,
                                                       ImageUtils.cropBitmap (fullSkin, 44, 16, 4, 4),
                                                       ImageUtils.cropBitmap (fullSkin, 48, 16, 4, 4),
                                                       ImageUtils.cropBitmap (fullSkin, 44, 20, 4, 12),
                                                       ImageUtils.cropBitmap (fullSkin, 52, 20, 4, 12),
                                                       ImageUtils.cropBitmap (fullSkin, 40, 20, 4, 12),
                                                       ImageUtils.cropBitmap (fullSkin, 48, 20, 4, 12));
        // The right arm's second layer uses the first-layer arm rectangles 16 rows lower, with its
        // front at (44,36).
        Part rightArm2Part = new Part (10,
                                                       ImageUtils.cropBitmap (fullSkin, 44, 32, 4, 4),
                                                       ImageUtils.cropBitmap (fullSkin, 48, 32, 4, 4),
                                                       ImageUtils.cropBitmap (fullSkin, 44, 36, 4, 12),
                                                       ImageUtils.cropBitmap (fullSkin, 52, 36, 4, 12),
                                                       ImageUtils.cropBitmap (fullSkin, 40, 36, 4, 12),
                                                       ImageUtils.cropBitmap (fullSkin, 48, 36, 4, 12));
        // Editing left arm
        Part leftArm1Part = new Part (11,
                                                      ImageUtils.cropBitmap (fullSkin, 36, 48, 4, 4),
                                                      ImageUtils.cropBitmap (fullSkin, 40, 48, 4, 4),
                                                      ImageUtils.cropBitmap (fullSkin, 36, 52, 4, 12),
                                                      ImageUtils.cropBitmap (fullSkin, 44, 52, 4, 12),
                                                      ImageUtils.cropBitmap (fullSkin, 32, 52, 4, 12),
                                                      ImageUtils.cropBitmap (fullSkin, 40, 52, 4, 12));
        // The left arm's second layer is the bottom-right block at x 48..64, y 48..64. It is 16
        // pixels to the right of the left arm's first layer, which starts at (32,48).
        Part leftArm2Part = new Part (12,
                                                      ImageUtils.cropBitmap (fullSkin, 52, 48, 4, 4),
                                                      ImageUtils.cropBitmap (fullSkin, 56, 48, 4, 4),
                                                      ImageUtils.cropBitmap (fullSkin, 52, 52, 4, 12),
                                                      ImageUtils.cropBitmap (fullSkin, 60, 52, 4, 12),
                                                      ImageUtils.cropBitmap (fullSkin, 48, 52, 4, 12),
                                                      ImageUtils.cropBitmap (fullSkin, 56, 52, 4, 12));
        // These insertion indexes are the contract that the getHead1..getLeftArm2 accessors read
        // with hard-coded get calls. Reordering these lines without changing the accessors would
        // give callers the wrong body part.
        parts.add (0, head1Part);
        parts.add (1, head2Part);
        parts.add (2, body1Part);
        parts.add (3, body2Part);
        parts.add (4, rightLeg1Part);
        parts.add (5, rightLeg2Part);
        parts.add (6, leftLeg1Part);
        parts.add (7, leftLeg2Part);
        parts.add (8, rightArm1Part);
        parts.add (9, rightArm2Part);
        parts.add (10, leftArm1Part);
        parts.add (11, leftArm2Part);
    }

    /**
     * @return Returns this skins name.
     */
    public String getName () {
        return this.name;
    }

    /**
     * Rename this given Skin model to the provided name. This will also attempt to rename the underlying file.
     * @param name The new name for the Skin.
     * @throws IOException If there is any errors while renaming the underlying Skin file.
     */
    public void setName (String name) throws IOException {
        // The rename works on the saved file, so the current name must already exist as
        // "<name>.png" in the skin directory. Otherwise nothing is moved.
        File file = new File (ContentUtil.SKIN_DIRECTORY, getName () + ".png");
        if (!file.exists ()) {
            throw new IOException ("The Skin has not been exported/saved yet, so it can't be renamed");
        }
        // The target path uses the cleaned name. Refusing an existing target keeps another skin's
        // file from being overwritten.
        File newFile = new File (ContentUtil.SKIN_DIRECTORY, Helper.clean (name) + ".png");
        if (newFile.exists ()) {
            throw new IOException ("The new Skin name is already in use by another Skin");
        }
        // File.renameTo reports failure only through its boolean result. Turning false into an
        // IOException gives the caller both paths in the message.
        if (!file.renameTo (newFile)) {
            throw new IOException ("Failed to rename Skin (From " + file.getAbsolutePath () + " to " + newFile.getAbsolutePath () + ")");
        }
        // The field is changed only after the file moved successfully, so every failure above
        // leaves the object and the disk in agreement. The argument is stored exactly as passed.
        // The path above used Helper.clean(name), so the stored name equals the file stem only
        // when the caller already cleaned it, as the dialog does.
        this.name = name;
    }

    /**
     * @return Returns this skins source bitmap, or null if it was found invalid and dropped.
     */
    public Bitmap getSourceBitmap () {
        return sourceBitmap;
    }

    /**
     * @return Returns this skins parts
     * @see Part
     */
    public ArrayList <Part> getParts () {
        // Parsing is lazy and repeats whenever the list is missing or does not hold exactly 12
        // entries. parseParts always fills exactly 12, so after the first call this check passes
        // and the same list is returned.
        if (parts == null || parts.size () < 12 || parts.size () > 12) {
            this.parseParts ();
        }
        // The internal list itself is returned, so changes a caller makes to it are seen by the
        // accessors and by export.
        return parts;
    }

    /**
     * Each accessor below calls getParts first, so any of them can trigger the first parse. Each
     * one reads a fixed index that matches the parts.add order in parseParts. An index past 11
     * would throw.
     */
    public Part getHead1 () {
        return getParts ().get (0);
    }

    /**
     * Index 1 is the head's second layer, the one cropped from x 32..64.
     */
    public Part getHead2 () {
        return getParts ().get (1);
    }

    public Part getBody1 () {
        return getParts ().get (2);
    }

    public Part getBody2 () {
        return getParts ().get (3);
    }

    public Part getRightLeg1 () {
        return getParts ().get (4);
    }

    public Part getRightLeg2 () {
        return getParts ().get (5);
    }

    public Part getLeftLeg1 () {
        return getParts ().get (6);
    }

    public Part getLeftLeg2 () {
        return getParts ().get (7);
    }

    public Part getRightArm1 () {
        return getParts ().get (8);
    }

    public Part getRightArm2 () {
        return getParts ().get (9);
    }

    public Part getLeftArm1 () {
        return getParts ().get (10);
    }

    public Part getLeftArm2 () {
        return getParts ().get (11);
    }

    /**
     * Save this skin to the file system in the skin directory.
     * @return The file it was saved to.
     * @throws IOException If there is any errors while saving the Skin.
     */
    public File save () throws IOException {
        // The file name is the cleaned name plus ".png" in the skin directory, and the export
        // always uses the 64x64 layered layout. This is the same path setName later looks for when
        // renaming.
        File file = new File (ContentUtil.SKIN_DIRECTORY, Helper.clean (name) + ".png");
        // Whatever export throws reaches the caller of save unchanged, and the file is returned
        // only when the export finished.
        this.export (file, true);
        return file;
    }

    /**
     * Export this model as a file to the File provided, either in the new 64x64 format with all layers or in the old 64x32 format.
     * @param file The File to export to.
     * @param withLayers Whether to export the 64x64 format with all layers
     * @throws IOException If there is any errors while exporting.
     * @throws NullPointerException If there is any null parts of this skin. This can occur when models aren't parsed properly.
     */
    @DebugLog
    public void export (File file, boolean withLayers) throws IOException, NullPointerException {
        // This local copy of name is used only for the log line.
        String name = this.name;
        String path = file.getAbsolutePath ();
        LogUtils.log (CreateSkin.class, "Exporting " + name + " to " + path);
        // Make sure the parent directory exists
        if (!file.getParentFile ().mkdirs ()) {
            file.getParentFile ().isDirectory ();
        }

        Bitmap output;
        // With layers, all twelve parts are drawn at the same origins parseParts cropped them
        // from, so the 64x64 layout is rebuilt region by region.
        if (withLayers) {
            output = Bitmap.createBitmap (64, 64, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas (output);
            // Draw Head
            canvas.drawBitmap (this.getHead1 ().getTop (), 8.0F, 0.0F, null);
            canvas.drawBitmap (this.getHead1 ().getBottom (), 16.0F, 0.0F, null);
            canvas.drawBitmap (this.getHead1 ().getFront (), 8.0F, 8.0F, null);
            canvas.drawBitmap (this.getHead1 ().getBack (), 24.0F, 8.0F, null);
            canvas.drawBitmap (this.getHead1 ().getRight (), 0.0F, 8.0F, null);
            canvas.drawBitmap (this.getHead1 ().getLeft (), 16.0F, 8.0F, null);

            canvas.drawBitmap (this.getHead2 ().getTop (), 40.0F, 0.0F, null);
            canvas.drawBitmap (this.getHead2 ().getBottom (), 48.0F, 0.0F, null);
            canvas.drawBitmap (this.getHead2 ().getFront (), 40.0F, 8.0F, null);
            canvas.drawBitmap (this.getHead2 ().getBack (), 56.0F, 8.0F, null);
            canvas.drawBitmap (this.getHead2 ().getRight (), 32.0F, 8.0F, null);
            canvas.drawBitmap (this.getHead2 ().getLeft (), 48.0F, 8.0F, null);

            // Draw Body
            canvas.drawBitmap (this.getBody1 ().getTop (), 20.0F, 16.0F, null);
            canvas.drawBitmap (this.getBody1 ().getBottom (), 28.0F, 16.0F, null);
            canvas.drawBitmap (this.getBody1 ().getFront (), 20.0F, 20.0F, null);
            canvas.drawBitmap (this.getBody1 ().getBack (), 32.0F, 20.0F, null);
            canvas.drawBitmap (this.getBody1 ().getRight (), 16.0F, 20.0F, null);
            canvas.drawBitmap (this.getBody1 ().getLeft (), 28.0F, 20.0F, null);

            // The body's second layer goes back 16 rows below the first, with its front at
            // (20,36).
            canvas.drawBitmap (this.getBody2 ().getTop (), 20.0F, 32.0F, null);
            canvas.drawBitmap (this.getBody2 ().getBottom (), 28.0F, 32.0F, null);
            canvas.drawBitmap (this.getBody2 ().getFront (), 20.0F, 36.0F, null);
            canvas.drawBitmap (this.getBody2 ().getBack (), 32.0F, 36.0F, null);
            canvas.drawBitmap (this.getBody2 ().getRight (), 16.0F, 36.0F, null);
            canvas.drawBitmap (this.getBody2 ().getLeft (), 28.0F, 36.0F, null);

            // Draw Right Leg
            canvas.drawBitmap (this.getRightLeg1 ().getTop (), 4.0F, 16.0F, null);
            canvas.drawBitmap (this.getRightLeg1 ().getBottom (), 8.0F, 16.0F, null);
            canvas.drawBitmap (this.getRightLeg1 ().getFront (), 4.0F, 20.0F, null);
            canvas.drawBitmap (this.getRightLeg1 ().getBack (), 12.0F, 20.0F, null);
            canvas.drawBitmap (this.getRightLeg1 ().getRight (), 0.0F, 20.0F, null);
            canvas.drawBitmap (this.getRightLeg1 ().getLeft (), 8.0F, 20.0F, null);

            canvas.drawBitmap (this.getRightLeg2 ().getTop (), 4.0F, 32.0F, null);
            canvas.drawBitmap (this.getRightLeg2 ().getBottom (), 8.0F, 32.0F, null);
            canvas.drawBitmap (this.getRightLeg2 ().getFront (), 4.0F, 36.0F, null);
            canvas.drawBitmap (this.getRightLeg2 ().getBack (), 12.0F, 36.0F, null);
            canvas.drawBitmap (this.getRightLeg2 ().getRight (), 0.0F, 36.0F, null);
            canvas.drawBitmap (this.getRightLeg2 ().getLeft (), 8.0F, 36.0F, null);

            // Draw Left Leg
            canvas.drawBitmap (this.getLeftLeg1 ().getTop (), 20.0F, 48.0F, null);
            canvas.drawBitmap (this.getLeftLeg1 ().getBottom (), 24.0F, 48.0F, null);
            canvas.drawBitmap (this.getLeftLeg1 ().getFront (), 20.0F, 52.0F, null);
            canvas.drawBitmap (this.getLeftLeg1 ().getBack (), 28.0F, 52.0F, null);
            canvas.drawBitmap (this.getLeftLeg1 ().getRight (), 16.0F, 52.0F, null);
            canvas.drawBitmap (this.getLeftLeg1 ().getLeft (), 24.0F, 52.0F, null);

            // The left leg's second layer goes into the bottom-left block, with its front at
            // (4,52).
            canvas.drawBitmap (this.getLeftLeg2 ().getTop (), 4.0F, 48.0F, null);
            canvas.drawBitmap (this.getLeftLeg2 ().getBottom (), 8.0F, 48.0F, null);
            canvas.drawBitmap (this.getLeftLeg2 ().getFront (), 4.0F, 52.0F, null);
            canvas.drawBitmap (this.getLeftLeg2 ().getBack (), 12.0F, 52.0F, null);
            canvas.drawBitmap (this.getLeftLeg2 ().getRight (), 0.0F, 52.0F, null);
            canvas.drawBitmap (this.getLeftLeg2 ().getLeft (), 8.0F, 52.0F, null);

            // Draw Right Arm
            canvas.drawBitmap (this.getRightArm1 ().getTop (), 44.0F, 16.0F, null);
            canvas.drawBitmap (this.getRightArm1 ().getBottom (), 48.0F, 16.0F, null);
            canvas.drawBitmap (this.getRightArm1 ().getFront (), 44.0F, 20.0F, null);
            canvas.drawBitmap (this.getRightArm1 ().getBack (), 52.0F, 20.0F, null);
            canvas.drawBitmap (this.getRightArm1 ().getRight (), 40.0F, 20.0F, null);
            canvas.drawBitmap (this.getRightArm1 ().getLeft (), 48.0F, 20.0F, null);

            canvas.drawBitmap (this.getRightArm2 ().getTop (), 44.0F, 32.0F, null);
            canvas.drawBitmap (this.getRightArm2 ().getBottom (), 48.0F, 32.0F, null);
            canvas.drawBitmap (this.getRightArm2 ().getFront (), 44.0F, 36.0F, null);
            canvas.drawBitmap (this.getRightArm2 ().getBack (), 52.0F, 36.0F, null);
            canvas.drawBitmap (this.getRightArm2 ().getRight (), 40.0F, 36.0F, null);
            canvas.drawBitmap (this.getRightArm2 ().getLeft (), 48.0F, 36.0F, null);

            // Draw Left Arm
            canvas.drawBitmap (this.getLeftArm1 ().getTop (), 36.0F, 48.0F, null);
            canvas.drawBitmap (this.getLeftArm1 ().getBottom (), 40.0F, 48.0F, null);
            canvas.drawBitmap (this.getLeftArm1 ().getFront (), 36.0F, 52.0F, null);
            canvas.drawBitmap (this.getLeftArm1 ().getBack (), 44.0F, 52.0F, null);
            canvas.drawBitmap (this.getLeftArm1 ().getRight (), 32.0F, 52.0F, null);
            canvas.drawBitmap (this.getLeftArm1 ().getLeft (), 40.0F, 52.0F, null);

            // The left arm's second layer goes into the bottom-right block, with its front at
            // (52,52).
            canvas.drawBitmap (this.getLeftArm2 ().getTop (), 52.0F, 48.0F, null);
            canvas.drawBitmap (this.getLeftArm2 ().getBottom (), 56.0F, 48.0F, null);
            canvas.drawBitmap (this.getLeftArm2 ().getFront (), 52.0F, 52.0F, null);
            canvas.drawBitmap (this.getLeftArm2 ().getBack (), 60.0F, 52.0F, null);
            canvas.drawBitmap (this.getLeftArm2 ().getRight (), 48.0F, 52.0F, null);
            canvas.drawBitmap (this.getLeftArm2 ().getLeft (), 56.0F, 52.0F, null);
        }
        else {
            // Without layers the output is 64x32, and only the parts that fit there are drawn:
            // both head layers, plus the first layer of the body, right leg and right arm. The
            // body, leg and arm second layers and both left limbs are left out.
            output = Bitmap.createBitmap (64, 32, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas (output);
            // Draw Head
            canvas.drawBitmap (this.getHead1 ().getTop (), 8.0F, 0.0F, null);
            canvas.drawBitmap (this.getHead1 ().getBottom (), 16.0F, 0.0F, null);
            canvas.drawBitmap (this.getHead1 ().getFront (), 8.0F, 8.0F, null);
            canvas.drawBitmap (this.getHead1 ().getBack (), 24.0F, 8.0F, null);
            canvas.drawBitmap (this.getHead1 ().getRight (), 0.0F, 8.0F, null);
            canvas.drawBitmap (this.getHead1 ().getLeft (), 16.0F, 8.0F, null);

            canvas.drawBitmap (this.getHead2 ().getTop (), 40.0F, 0.0F, null);
            canvas.drawBitmap (this.getHead2 ().getBottom (), 48.0F, 0.0F, null);
            canvas.drawBitmap (this.getHead2 ().getFront (), 40.0F, 8.0F, null);
            canvas.drawBitmap (this.getHead2 ().getBack (), 56.0F, 8.0F, null);
            canvas.drawBitmap (this.getHead2 ().getRight (), 32.0F, 8.0F, null);
            canvas.drawBitmap (this.getHead2 ().getLeft (), 48.0F, 8.0F, null);

            // Draw Body
            canvas.drawBitmap (this.getBody1 ().getTop (), 20.0F, 16.0F, null);
            canvas.drawBitmap (this.getBody1 ().getBottom (), 28.0F, 16.0F, null);
            canvas.drawBitmap (this.getBody1 ().getFront (), 20.0F, 20.0F, null);
            canvas.drawBitmap (this.getBody1 ().getBack (), 32.0F, 20.0F, null);
            canvas.drawBitmap (this.getBody1 ().getRight (), 16.0F, 20.0F, null);
            canvas.drawBitmap (this.getBody1 ().getLeft (), 28.0F, 20.0F, null);

            // Draw Right Leg
            canvas.drawBitmap (this.getRightLeg1 ().getTop (), 4.0F, 16.0F, null);
            canvas.drawBitmap (this.getRightLeg1 ().getBottom (), 8.0F, 16.0F, null);
            canvas.drawBitmap (this.getRightLeg1 ().getFront (), 4.0F, 20.0F, null);
            canvas.drawBitmap (this.getRightLeg1 ().getBack (), 12.0F, 20.0F, null);
            canvas.drawBitmap (this.getRightLeg1 ().getRight (), 0.0F, 20.0F, null);
            canvas.drawBitmap (this.getRightLeg1 ().getLeft (), 8.0F, 20.0F, null);

            // Draw Right Arm
            canvas.drawBitmap (this.getRightArm1 ().getTop (), 44.0F, 16.0F, null);
            canvas.drawBitmap (this.getRightArm1 ().getBottom (), 48.0F, 16.0F, null);
            canvas.drawBitmap (this.getRightArm1 ().getFront (), 44.0F, 20.0F, null);
            canvas.drawBitmap (this.getRightArm1 ().getBack (), 52.0F, 20.0F, null);
            canvas.drawBitmap (this.getRightArm1 ().getRight (), 40.0F, 20.0F, null);
            canvas.drawBitmap (this.getRightArm1 ().getLeft (), 48.0F, 20.0F, null);
        }
        // The bitmap built in either branch is handed to ImageUtils.saveBitmap with the target
        // file. Any IOException it throws reaches the caller.
        ImageUtils.saveBitmap (output, file);
    }

    @Override
    public String toString () {
        // parts and fullSkin print as null until the first getParts call has run parseParts.
        return "CreateSkin{" +
                "name='" + name + '\'' +
                ", fullSkin=" + fullSkin +
                ", parts=" + parts +
                '}';
    }

    /**
     * Checks the given bitmap file. If its 64x64, its deemed valid. If it's 64x32, then it's converted and deemed valid. Else, an error is thrown
     * @param bitmap The bitmap to check.
     * @return The potentially newly converted bitmap. This bitmap can be assumed to be ready for parsing as a
     * CreateSkin skin.
     * @throws InvalidObjectException If the skin is null or invalid (not 64x64 or 64x32)
     */
    private Bitmap checkSkinBitmap (Bitmap bitmap) throws InvalidObjectException {
        // A null bitmap usually means BitmapFactory could not decode the source file.
        if (bitmap == null) {
            throw new InvalidObjectException ("Skin file can't be opened as a bitmap (is null).");
        }
        // The only sizes accepted are 64x32, which gets converted, and 64x64, which is returned as
        // is. The width must be 64 in both cases, so a 32x64 bitmap is rejected.
        if (bitmap.getWidth () == 64 && bitmap.getHeight () == 32) {
            LogUtils.log (CreateSkin.class, "Skin uses old format (64x32) converting now.");
            return convertOldToNew (bitmap);
        }
        else if (bitmap.getWidth () == 64 && bitmap.getHeight () == 64) {
            // The input is returned as the same object, so parseParts crops straight from
            // sourceBitmap.
            LogUtils.log (CreateSkin.class, "Valid skin format (64x64).");
            return bitmap;
        }
        // Any other size is rejected with its size in the message. A 128x128 bitmap, for example,
        // gives "Invalid skin file dimensions (128x128)".
        throw new InvalidObjectException ("Invalid skin file dimensions (" + bitmap.getWidth () + "x" + bitmap.getHeight () + ")");
    }
}
