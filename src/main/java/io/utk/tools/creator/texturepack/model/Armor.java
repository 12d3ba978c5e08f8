/*
 * Loads an armor material's two sheets, cuts each into parts of six faces, renders front, right
 * and back previews from those faces, and writes edits back. The constructor decodes both sheets
 * as mutable bitmaps and calls addPart with skin-style box coordinates, which getScale turns into
 * pixels. getFull draws a list of placements onto a fresh bitmap. save copies every part's faces
 * into the sheet bitmaps before writing the files, so an edit to a face reaches the files only
 * through save.
 */
package io.utk.tools.creator.texturepack.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import io.utk.util.ImageUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * One armor material of the pack: its two sheets textures/models/armor/{name}_1.png (helmet,
 * chestplate, arms, boots) and {name}_2.png (leggings), laid out like a 64x32 player skin at 16x
 * and scaled with the pack's resolution (4r x 2r). The parts' faces are mutable copies that the
 * pixel editor paints on; save() puts them back into the sheets and writes the files.
 */
public class Armor {

    /**
     * Indexes into sheets; a layer's file suffix is its index plus one.
     */
    private static final int LAYER_1 = 0, LAYER_2 = 1;

    private String name;
    private File armorDirectory;
    private int resolution;
    private Bitmap[] sheets = new Bitmap[2];
    private List<Part> parts = new ArrayList<>();

    public Armor(String name, File armorDirectory, int resolution) {
        this.name = name;
        this.armorDirectory = armorDirectory;
        this.resolution = resolution;

        BitmapFactory.Options mutable = new BitmapFactory.Options();
        mutable.inMutable = true;
        for (int layer = LAYER_1; layer <= LAYER_2; layer++) {
            // decodeFile gives null for a missing or unreadable file; inMutable lets drawBack
            // write into the sheet later.
            sheets[layer] = BitmapFactory.decodeFile(getSheetFile(layer).getAbsolutePath(), mutable);
        }

        // Areas in 16x units: x, y of the box and its width, height and depth, as on a skin.
        addPart("Helmet", LAYER_1, 0, 0, 8, 8, 8);
        addPart("Chestplate", LAYER_1, 16, 16, 8, 12, 4);
        addPart("Arms", LAYER_1, 40, 16, 4, 12, 4);
        addPart("Boots", LAYER_1, 0, 16, 4, 12, 4);
        addPart("Leggings", LAYER_2, 16, 16, 8, 12, 4);
        addPart("Leggings (legs)", LAYER_2, 0, 16, 4, 12, 4);
    }

    private File getSheetFile(int layer) {
        // For example, name "iron" with layer 0 gives iron_1.png in armorDirectory.
        return new File(armorDirectory, name + "_" + (layer + 1) + ".png");
    }

    /**
     * Pixels per 16x unit of a sheet (1 at 64x32).
     */
    private int getScale(int layer) {
        // For example, a 128x64 sheet gives 2; the max keeps the scale at least 1 for sheets
        // narrower than 64.
        return Math.max(1, sheets[layer].getWidth() / 64);
    }

    private void addPart(String partName, int layer, int x, int y, int width, int height, int depth) {
        // A missing or unreadable sheet gives no parts.
        if (sheets[layer] == null) return;
        int s = getScale(layer);
        // A sheet too small for its scale is skipped: a sheet 63 pixels wide has scale 1 and fails
        // 63 < 64.
        if (sheets[layer].getWidth() < 64 * s || sheets[layer].getHeight() < 32 * s) return;
        // Faces follow the skin box layout. For the helmet (x 0, y 0, all sizes 8): top at 8,0,
        // bottom 16,0, front 8,8, back 24,8, right 0,8 and left 16,8, each 8x8.
        int[][] faces = {
                {x + depth, y, width, depth},                           // top
                {x + depth + width, y, width, depth},                   // bottom
                {x + depth, y + depth, width, height},                  // front
                {x + 2 * depth + width, y + depth, width, height},      // back
                {x, y + depth, depth, height},                          // right
                {x + depth + width, y + depth, depth, height}           // left
        };
        for (int[] face : faces) {
            // Every coordinate and size is multiplied by the scale, so at 2 the helmet front
            // becomes 16x16 pixels at 16,16.
            for (int i = 0; i < 4; i++) face[i] *= s;
        }
        parts.add(new Part(partName, layer, faces, sheets[layer]));
    }

    public String getName() {
        return name;
    }

    public List<Part> getParts() {
        return parts;
    }

    private Part getPart(String partName) {
        for (Part part : parts) {
            if (part.getName().equals(partName)) return part;
        }
        return null;
    }

    /**
     * The armor seen from the front as worn on a 16x32 (unit) player, or null without sheet 1.
     *
     * @param withLeggings whether the leggings of sheet 2 are drawn beneath.
     */
    public Bitmap getFullFront(boolean withLeggings) {
        // Later placements cover earlier ones: leggings lie under boots, and the helmet is drawn
        // last. Face 2 is the front; the left limbs go mirrored at x 8 for legs and 12 for the
        // arm.
        return getFull(16, withLeggings, new Placement[]{
                new Placement("Leggings (legs)", 2, 4, 20, false), new Placement("Leggings (legs)", 2, 8, 20, true),
                new Placement("Leggings", 2, 4, 8, false),
                new Placement("Boots", 2, 4, 20, false), new Placement("Boots", 2, 8, 20, true),
                new Placement("Chestplate", 2, 4, 8, false),
                new Placement("Arms", 2, 0, 8, false), new Placement("Arms", 2, 12, 8, true),
                new Placement("Helmet", 2, 4, 0, false)});
    }

    /**
     * The armor seen from its right side (8x32 units), or null without sheet 1.
     */
    public Bitmap getFullRight(boolean withLeggings) {
        // Face 4 is the right side. Pieces 4 units deep start at x 2 to centre them in the 8 unit
        // width, while the 8 deep helmet fills it from 0.
        return getFull(8, withLeggings, new Placement[]{
                new Placement("Leggings (legs)", 4, 2, 20, false),
                new Placement("Leggings", 4, 2, 8, false),
                new Placement("Boots", 4, 2, 20, false),
                new Placement("Chestplate", 4, 2, 8, false),
                new Placement("Arms", 4, 2, 8, false),
                new Placement("Helmet", 4, 0, 0, false)});
    }

    /**
     * The armor seen from behind (16x32 units), or null without sheet 1.
     */
    public Bitmap getFullBack(boolean withLeggings) {
        // Face 3 is the back. Seen from behind, the right limbs move to the viewer's right (x 8
        // for legs, 12 for the arm), and the mirrored left ones go to the other side.
        return getFull(16, withLeggings, new Placement[]{
                new Placement("Leggings (legs)", 3, 8, 20, false), new Placement("Leggings (legs)", 3, 4, 20, true),
                new Placement("Leggings", 3, 4, 8, false),
                new Placement("Boots", 3, 8, 20, false), new Placement("Boots", 3, 4, 20, true),
                new Placement("Chestplate", 3, 4, 8, false),
                new Placement("Arms", 3, 12, 8, false), new Placement("Arms", 3, 0, 8, true),
                new Placement("Helmet", 3, 4, 0, false)});
    }

    private Bitmap getFull(int unitWidth, boolean withLeggings, Placement[] placements) {
        // Sheet 1's scale sets the canvas size; without sheet 1 there is no image.
        if (sheets[LAYER_1] == null) return null;
        int s = getScale(LAYER_1);
        // For example, at scale 2 the front view is 32x64 pixels, and a placement at 4,8 units
        // draws at 8,16.
        Bitmap output = Bitmap.createBitmap(unitWidth * s, 32 * s, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        for (Placement p : placements) {
            Part part = getPart(p.partName);
            // Missing parts are skipped, and sheet 2 parts are drawn only when leggings were asked
            // for; without sheet 2 the legs stay empty even then.
            if (part == null || (part.layer == LAYER_2 && !withLeggings)) continue;
            Bitmap face = part.faces[p.face];
            // The left limb is the right one mirrored, as the game draws it.
            if (p.mirrored) face = ImageUtils.mirrorBitmap(face);
            canvas.drawBitmap(face, p.x * s, p.y * s, null);
        }
        return output;
    }

    /**
     * Writes the parts' faces back into the sheets and saves both sheet files.
     */
    public void save() throws IOException {
        // All faces go back before any file is written, so both sheets hold the edits. Areas on
        // one sheet don't overlap (Chestplate ends at x 40, where Arms starts), so the part order
        // doesn't matter.
        for (Part part : parts) {
            part.drawBack();
        }
        for (int layer = LAYER_1; layer <= LAYER_2; layer++) {
            // A sheet that failed to load has nothing to write, and its file is left as it is.
            if (sheets[layer] != null) ImageUtils.saveBitmap(sheets[layer], getSheetFile(layer));
        }
    }

    @Override
    public String toString() {
        return "Armor{name='" + name + "', resolution=" + resolution + ", directory=" + armorDirectory + "}";
    }

    /**
     * Where one face of a named part goes in a view: face is an index into the part's faces, and x
     * and y are in 16x units.
     */
    private static class Placement {
        private final String partName;
        private final int face, x, y;
        private final boolean mirrored;

        private Placement(String partName, int face, int x, int y, boolean mirrored) {
            this.partName = partName;
            this.face = face;
            this.x = x;
            this.y = y;
            this.mirrored = mirrored;
        }
    }

    /**
     * One armor piece: six faces in the order top, bottom, front, back, right, left, each a
     * mutable copy of its area of the sheet.
     */
    public static class Part {

        private String name;
        private int layer;
        /**
         * The six scaled face areas as x, y, width, height, in the same order as faces.
         */
        private int[][] areas;
        /**
         * The same bitmap as Armor's sheet for this layer, so drawBack writes into what save
         * stores.
         */
        private Bitmap sheet;
        private Bitmap[] faces = new Bitmap[6];

        private Part(String name, int layer, int[][] areas, Bitmap sheet) {
            this.name = name;
            this.layer = layer;
            this.areas = areas;
            this.sheet = sheet;
            for (int i = 0; i < 6; i++) {
                faces[i] = ImageUtils.cropBitmap(sheet, areas[i][0], areas[i][1], areas[i][2], areas[i][3]);
            }
        }

        private void drawBack() {
            for (int i = 0; i < 6; i++) {
                int width = areas[i][2], height = areas[i][3];
                // One row-major buffer per face, with the width as stride so rows sit back to
                // back; an 8x12 face, for example, needs 96 ints.
                int[] pixels = new int[width * height];
                // Copies the pixels as they are (transparency included) instead of blending.
                faces[i].getPixels(pixels, 0, width, 0, 0, width, height);
                sheet.setPixels(pixels, 0, width, areas[i][0], areas[i][1], width, height);
            }
        }

        public String getName() {
            return name;
        }

        public Bitmap getTop() {
            return faces[0];
        }

        public Bitmap getBottom() {
            return faces[1];
        }

        public Bitmap getFront() {
            return faces[2];
        }

        public Bitmap getBack() {
            return faces[3];
        }

        public Bitmap getRight() {
            return faces[4];
        }

        public Bitmap getLeft() {
            return faces[5];
        }
    }
}
