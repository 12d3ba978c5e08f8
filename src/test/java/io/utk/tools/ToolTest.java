/*
 * Holds the test steps the tool tests share. `home` sets `utk`, the activity that the screen, tap
 * and back helpers go through. The dialog helpers work on the latest dialog from Screen.dialog.
 * Every action ends with AppHost.idle so the main looper handles what the action posted before the
 * next assertion. The remaining helpers set up device state: an installed app seen by the package
 * manager, touch events on an image view, and bitmaps or zip entries built in memory.
 */
package io.utk.tools;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import io.utk.testing.AppHost;
import io.utk.testing.AppTest;
import io.utk.testing.Screen;
import io.utk.ui.activity.UTKActivity;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Steps the tool tests share: the app started as a guest on Home, taps, the app's dialogs (lists,
 * its file browser, text fields), other apps on the device and files made as other users make them.
 */
public abstract class ToolTest extends AppTest {

    /**
     * This is null until home() runs, and every helper that uses it needs home() called first.
     */
    protected UTKActivity utk;

    /** The first start, going on as a guest to Home. */
    protected UTKActivity home() throws Exception {
        return utk = Screen.asGuest();
    }

    /** The screen on top. */
    @SuppressWarnings("unchecked")
    protected <T extends Fragment> T top() {
        return (T) Screen.top(utk);
    }

    /** Taps the view of the screen on top (or of the activity) and lets frames run. */
    protected void tap(int id) {
        // The top screen's own views come first; ids outside it, such as the toolbar's, fall back
        // to the activity. A view found in neither place gives a NullPointerException.
        View view = top().getView() == null ? null : top().getView().findViewById(id);
        tap(view != null ? view : utk.findViewById(id));
    }

    protected static void tap(View view) {
        view.performClick();
        AppHost.idle();
    }

    /** The back key, and frames run. */
    protected void back() {
        utk.onBackPressed();
        AppHost.idle();
    }

    /** The texts the latest dialog shows, one a line. */
    protected static String message() {
        StringBuilder text = new StringBuilder();
        // Every text view in the dialog is included, buttons too, since Button extends TextView.
        for (android.widget.TextView view : Screen.all(Screen.dialog().getWindow().getDecorView(), android.widget.TextView.class)) {
            text.append(view.getText()).append('\n');
        }
        return text.toString();
    }

    /** Chooses an entry of the list the latest dialog shows. */
    protected static void choose(int position) {
        ListView list = Screen.all(Screen.dialog().getWindow().getDecorView(), ListView.class).get(0);
        // The child is passed only when the list has laid it out. The id argument is the position.
        list.performItemClick(list.getChildCount() > position ? list.getChildAt(position) : null, position, position);
        AppHost.idle();
    }

    /** Types into the latest dialog's text field and presses its positive button. */
    protected static void confirm(String text) {
        // null skips typing, so the positive button is pressed on the dialog as it is.
        if (text != null) {
            Screen.all(Screen.dialog().getWindow().getDecorView(), EditText.class).get(0).setText(text);
        }
        Screen.press(DialogInterface.BUTTON_POSITIVE);
    }

    /** Goes through the app's file browser, which opens at external storage, to the file. */
    @SuppressWarnings("unchecked")
    protected static void pick(File file) {
        List<String> path = new ArrayList<>();
        // This collects the path below external storage, outermost first. Example:
        // storage/Download/Bricks.zip gives ["Download", "Bricks.zip"].
        for (File f = file; f != null && !f.equals(android.os.Environment.getExternalStorageDirectory()); f = f.getParentFile()) {
            path.add(0, f.getName());
        }
        ListView list = Screen.all(Screen.dialog().getWindow().getDecorView(), ListView.class).get(0);
        for (String name : path) {
            // Each click into a folder refills the list's adapter, so the idle runs before each
            // lookup.
            AppHost.idle();
            // The adapter must hold plain names, and a name it lacks gives position -1.
            int position = ((android.widget.ArrayAdapter<String>) list.getAdapter()).getPosition(name);
            list.performItemClick(null, position, position);
        }
        AppHost.idle();
    }

    /** A zip entry with the bytes. */
    protected static void put(ZipOutputStream zip, String name, byte[] data) throws Exception {
        // Each entry is closed before the next one, so entries can follow one another on the same
        // stream.
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    /** Another app on the device, as its installer leaves it (with a launcher activity). */
    protected static void install(String packageName, long versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        // The long version code is what version checks on this package read.
        info.setLongVersionCode(versionCode);
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        // A launcher intent resolving to the package makes the app count as installed and
        // startable.
        android.content.Intent main = new android.content.Intent(android.content.Intent.ACTION_MAIN)
                .addCategory(android.content.Intent.CATEGORY_LAUNCHER).setPackage(packageName);
        android.content.pm.ResolveInfo resolve = new android.content.pm.ResolveInfo();
        resolve.activityInfo = new android.content.pm.ActivityInfo();
        resolve.activityInfo.packageName = packageName;
        resolve.activityInfo.name = packageName + ".Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(main, resolve);
    }

    /** A touch on pixel (x, y) of a pixel-editor easel's image showing a picture `pixels` wide. */
    protected static void touch(android.widget.ImageView easel, int pixels, int action, int x, int y) {
        // `size` is screen pixels per picture pixel. Example: a 320-wide view showing 16 pixels
        // gives 20, and (2, 3) touches (50, 70), the centre of that cell.
        float size = easel.getWidth() / (float) pixels;
        long now = android.os.SystemClock.uptimeMillis();
        // The down and event times are the same uptime, and the meta state is 0.
        easel.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, action, (x + 0.5f) * size, (y + 0.5f) * size, 0));
        AppHost.idle();
    }

    /**
     * Every pixel of the ARGB_8888 bitmap is set to the colour.
     */
    protected static Bitmap solid(int width, int height, int colour) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        return bitmap;
    }

    protected static byte[] png(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value 100 changes nothing.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
