/*
 * Lets the user choose images from external storage. onCreate builds a three-column grid backed by
 * the images list, then a background task walks the storage, sorts what it finds and fills the
 * list on the main thread. In single mode a tap returns the path at once. In multiple mode taps
 * toggle the grid's checked state, which drives both the cell color and whether the OK menu item
 * is enabled, and OK returns every checked path in grid order.
 */
package io.utk.ui.activity;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import io.utk.creator.skin.R;
import io.utk.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The image picker the app starts with "luminous.ACTION_PICK" (one image, returned as the path
 * extra "single_path") or "luminous.ACTION_MULTIPLE_PICK" (any number, "all_path" String[]):
 * a grid of the images on the device's storage, newest first. The extra "color" tints the bar
 * and marks the chosen images.
 */
public class ImagePickerActivity extends AppCompatActivity {

    public static final String ACTION_PICK = "luminous.ACTION_PICK";
    public static final String ACTION_MULTIPLE_PICK = "luminous.ACTION_MULTIPLE_PICK";

    /**
     * Matched against lowercased file names, so the case of an extension doesn't matter.
     */
    private static final String[] EXTENSIONS = {".png", ".jpg", ".jpeg", ".gif", ".webp", ".bmp"};

    private GridView gridView;
    private boolean multiple;
    private int color;
    /**
     * Read by the adapter and the click handlers; filled only once, in onPostExecute on the main
     * thread, so grid positions and list indexes always match.
     */
    private final List<File> images = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        multiple = ACTION_MULTIPLE_PICK.equals(getIntent().getAction());
        // Used for the bar and for checked cells; without the extra, a default opaque color
        // applies.
        color = getIntent().getIntExtra("color", 0xFF3B8686);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setBackgroundDrawable(new ColorDrawable(color));
        }
        setTitle(multiple ? R.string.image_picker_title_multiple : R.string.image_picker_title);

        // Three square cells span the screen width, e.g. 1080 pixels gives 360-pixel cells; the
        // same size is passed to Picasso, so each image is loaded at cell size.
        final int cellSize = getResources().getDisplayMetrics().widthPixels / 3;
        gridView = new GridView(this);
        gridView.setNumColumns(3);
        // Only multiple mode keeps a checked state; in single mode isItemChecked is always false,
        // so cells stay uncolored.
        gridView.setChoiceMode(multiple ? AbsListView.CHOICE_MODE_MULTIPLE : AbsListView.CHOICE_MODE_NONE);
        // Resource id 0 is never used, because getView builds its own ImageView and never inflates
        // a layout.
        gridView.setAdapter(new ArrayAdapter<File>(this, 0, images) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                ImageView imageView = (ImageView) convertView;
                if (imageView == null) {
                    imageView = new ImageView(getContext());
                    imageView.setLayoutParams(new AbsListView.LayoutParams(cellSize, cellSize));
                    imageView.setPadding(6, 6, 6, 6);
                }
                // Set on every bind, because a recycled cell would otherwise keep the color of the
                // image it showed before.
                imageView.setBackgroundColor(gridView.isItemChecked(position) ? color : 0);
                Picasso.get().load(getItem(position)).resize(cellSize, cellSize).centerCrop().into(imageView);
                return imageView;
            }
        });
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (multiple) {
                    // The grid has already toggled the check state when this runs, so the cell
                    // color follows the new state; invalidating the menu reruns
                    // onPrepareOptionsMenu to enable or disable OK.
                    view.setBackgroundColor(gridView.isItemChecked(position) ? color : 0);
                    invalidateOptionsMenu();
                } else {
                    // Single mode returns right away with the tapped file's path.
                    setResult(RESULT_OK, new Intent().putExtra("single_path", images.get(position).getAbsolutePath()));
                    finish();
                }
            }
        });
        setContentView(gridView);

        // Walking all of storage can be slow, so it runs on the thread pool; only onPostExecute
        // touches the list and the adapter.
        new AsyncTask<File, Void, List<File>>() {
            @Override
            protected List<File> doInBackground(File... roots) {
                final List<File> found = new ArrayList<>();
                findImages(roots[0], found);
                // Newest first, by last modified time.
                return Arrays.asList(FileUtils.sortFileArrayByLastModifiedDescending(found.toArray(new File[0])));
            }

            @Override
            protected void onPostExecute(List<File> found) {
                images.addAll(found);
                ((ArrayAdapter<?>) gridView.getAdapter()).notifyDataSetChanged();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Environment.getExternalStorageDirectory());
    }

    /** Every image file under the folder, hidden ones left out. */
    static void findImages(File folder, List<File> found) {
        final File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Hidden files and folders are skipped, whole subtrees included.
            if (file.getName().startsWith(".")) {
                continue;
            }
            if (file.isDirectory()) {
                findImages(file, found);
            } else {
                final String name = file.getName().toLowerCase(Locale.US);
                for (String extension : EXTENSIONS) {
                    if (name.endsWith(extension)) {
                        found.add(file);
                        break;
                    }
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (multiple) {
            // android.R.id.button1 serves as the OK item's id; single mode adds no item, since a
            // tap already finishes.
            menu.add(Menu.NONE, android.R.id.button1, Menu.NONE, R.string.generic_ok)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        final MenuItem done = menu.findItem(android.R.id.button1);
        if (done != null) {
            // OK stays disabled until at least one image is checked.
            done.setEnabled(gridView.getCheckedItemCount() > 0);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != android.R.id.button1) {
            return super.onOptionsItemSelected(item);
        }
        final ArrayList<String> paths = new ArrayList<>();
        // Checked positions index the images list directly, so the paths come out newest first.
        for (int i = 0; i < images.size(); i++) {
            if (gridView.isItemChecked(i)) {
                paths.add(images.get(i).getAbsolutePath());
            }
        }
        setResult(RESULT_OK, new Intent().putExtra("all_path", paths.toArray(new String[0])));
        finish();
        return true;
    }
}
