/*
 * Writes PNG files to the emulated external storage and drives the app's image picker as a
 * tap-by-tap user. `image` draws seeded random noise and writes it with ImageIO. `pick` takes the
 * activity request the app just made, starts the picker with AppHost, and taps the named files in
 * its grid. It then hands the picker's result back to the requesting activity. The `position`
 * helper is both the condition that `pick` waits on and its lookup of where to tap.
 */
package io.utk.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.widget.GridView;

import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Base64;
import java.util.Random;
import javax.imageio.ImageIO;

/** Pictures on the device's storage, and the app's image picker answered as a user does. */
public final class Pictures {

    /** A PNG of one pixel. */
    public static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");

    private Pictures() {
    }

    /** A PNG on the device's storage, with some noise so that it isn't tiny. */
    public static File image(String path, int width, int height) throws Exception {
        // The path is relative to external storage; for example, "Pictures/a.png" lands under that
        // root.
        return image(new File(Environment.getExternalStorageDirectory(), path), width, height);
    }

    /**
     * A PNG at that place. The lists of local content read folders the app fixed at its first use
     * (ContentUtil, MapUtil), which under Robolectric may lie in an earlier test's storage: files
     * for them go there.
     */
    public static File image(File file, int width, int height) throws Exception {
        // The folders are created first because ImageIO.write fails when the parent directory is
        // missing.
        file.getParentFile().mkdirs();
        // TYPE_INT_RGB starts all black, and the noise is drawn over it. Width and height must be
        // at least 1, or nextInt throws.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // The seed is the file name's hash, so the same name always yields the same pixels and the
        // same file size across runs.
        Random random = new Random(file.getName().hashCode());
        // 2000 random pixels at random colours keep PNG compression from shrinking the file to a
        // few bytes. Pixels hit twice are simply overwritten.
        for (int i = 0; i < 2000; i++) {
            image.setRGB(random.nextInt(width), random.nextInt(height), random.nextInt());
        }
        ImageIO.write(image, "png", file);
        return file;
    }

    /**
     * The image picker the app asked `from` for, started and answered as a user does: taps the
     * images by name (OK when picking several); its result goes back to the app. The picker.
     */
    public static Activity pick(Activity from, String... names) throws Exception {
        // The request the app made with startActivityForResult is taken from its queue. It is kept
        // unchanged because receiveResult matches results against it.
        ShadowActivity.IntentForResult request = shadowOf(from).getNextStartedActivityForResult();
        Intent intent = new Intent(request.intent);
        // The component is set from what the package manager resolves, so AppHost.start launches
        // an explicit intent to the picker.
        intent.setComponent(from.getPackageManager().resolveActivity(intent, 0).activityInfo.getComponentName());
        Activity picker = AppHost.start(intent);
        GridView grid = Screen.find(picker.getWindow().getDecorView(), GridView.class);
        for (String name : names) {
            // The picker may fill its grid after start, so the loop waits until the file appears
            // before it taps.
            AppHost.await("the image " + name, () -> position(grid, name) >= 0);
            int position = position(grid, name);
            // setSelection scrolls the item into view, and the idle lays the grid out so the child
            // for that position exists.
            grid.setSelection(position);
            AppHost.idle();
            // Children are indexed from the first visible position. Example: item 12 with first
            // visible 9 is child 3.
            grid.performItemClick(grid.getChildAt(position - grid.getFirstVisiblePosition()), position, 0);
        }
        // Only the multiple-pick action needs the confirm menu item; a single pick finishes on the
        // tap.
        if ("luminous.ACTION_MULTIPLE_PICK".equals(intent.getAction())) {
            shadowOf(picker).clickMenuItem(android.R.id.button1);
        }
        // The picker's result code and data are delivered to `from` under the original request,
        // and the idle lets the app handle them.
        shadowOf(from).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        AppHost.idle();
        return picker;
    }

    /**
     * Every grid item is treated as a File, and the match is on the name only. The result is -1
     * when no item matches yet.
     */
    private static int position(GridView grid, String name) {
        for (int i = 0; i < grid.getCount(); i++) {
            if (((File) grid.getItemAtPosition(i)).getName().equals(name)) {
                return i;
            }
        }
        return -1;
    }
}
