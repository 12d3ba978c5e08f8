/*
 * Shows every file in the skin directory in a grid, newest first, and returns the tapped file's
 * image content URI as the result data. It finishes with RESULT_CANCELED when the directory is
 * missing or empty, or when the URI cannot be resolved. onStart does the setup, so it runs on each
 * return to the screen. When an adapter is already attached, it only refreshes the file list.
 */
package io.utk.tools.creator.skin.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.google.android.gms.analytics.HitBuilders;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;

import io.utk.Constants;
import io.utk.UTKApplication;
import io.utk.common.Toast;
import io.utk.content.ContentUtil;
import io.utk.creator.skin.R;
import io.utk.tools.creator.skin.ui.adapter.SkinCreatorAdapter;
import io.utk.ui.features.contentlist.ContentListFragment;
import io.utk.util.FileUtils;
import io.utk.util.ImageUtils;
import io.utk.util.LogUtils;

import java.io.File;
import java.util.Arrays;

public class SkinPickerActivity extends Activity {

    private GridView gridView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_list);
        gridView = (GridView) findViewById(io.utk.R.id.gridView);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Track screen view
        UTKApplication application = (UTKApplication) getApplication();
        application.getTracker().setScreenName(this.getClass().getCanonicalName());
        application.sendTrackerEvent(new HitBuilders.ScreenViewBuilder().build());

        // listFiles returns null when the path cannot be listed, which is why null is checked
        // before the length. Both cases end with a cancelled result.
        if (!ContentUtil.SKIN_DIRECTORY.exists() || !ContentUtil.SKIN_DIRECTORY.isDirectory() || ContentUtil.SKIN_DIRECTORY.listFiles() == null || ContentUtil.SKIN_DIRECTORY.listFiles().length <= 0) {
            Toast.makeText(this, "No Skins downloaded/created.", Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        final File[] files = FileUtils.sortFileArrayByLastModifiedDescending(ContentUtil.SKIN_DIRECTORY.listFiles());

        // This runs again in onConfigurationChanged so the grid layout follows rotation.
        ContentListFragment.fixLayout(this, gridView, 5);

        // On a later onStart the adapter already exists, so only its data is replaced. The early
        // return skips building a second adapter and click listener.
        if (gridView.getAdapter() != null && gridView.getAdapter() instanceof BaseAdapter) {
            if (gridView.getAdapter() instanceof SwingBottomInAnimationAdapter) {
                ((SkinCreatorAdapter) ((SwingBottomInAnimationAdapter) gridView.getAdapter()).getDecoratedBaseAdapter()).update(Arrays.asList(files));
            } else if (gridView.getAdapter() instanceof SkinCreatorAdapter) {
                ((SkinCreatorAdapter) gridView.getAdapter()).update(Arrays.asList(files));
            }
            return;
        }

        final SkinCreatorAdapter adapter = new SkinCreatorAdapter(this, Arrays.asList(files));
        final SwingBottomInAnimationAdapter animationAdapter = new SwingBottomInAnimationAdapter(adapter);

        animationAdapter.setAbsListView(gridView);

        // The adapter is attached in a posted runnable, which runs from the view's message queue.
        // The flag picks either the animated wrapper or the plain adapter.
        gridView.post(new Runnable() {
            @Override
            public void run() {
                if (gridView == null) return;
                gridView.setSelector(android.R.color.transparent);
                gridView.setFastScrollEnabled(true);
                gridView.setVisibility(View.VISIBLE);
                gridView.setAdapter(Constants.ENABLE_ANIMATIONS ? animationAdapter : adapter);
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The item is read from the plain adapter, which backs the grid in either mode.
                File item = adapter.getItem(i);
                // A null URI is treated as a missing file: the user is told, and the activity ends
                // cancelled.
                Uri uri = ImageUtils.getImageContentUri(SkinPickerActivity.this, item);
                if (uri == null) {
                    final String path = item.getAbsolutePath();
                    LogUtils.log(SkinPickerActivity.class, "Skin file does not exist, how does this happen?! (path: " + path + ")");
                    Toast.makeText(SkinPickerActivity.this, "Selected Skin (" + item.getAbsolutePath() + ") doesn't exist.", Toast.LENGTH_LONG).show();
                    setResult(RESULT_CANCELED);
                    finish();
                    return;
                }

                final String pathToLog = item.getAbsolutePath();
                final String uriString = uri.toString();

                LogUtils.log(SkinPickerActivity.class, "Picked skin: " + pathToLog + ", uri: " + uriString);

                // The caller gets the skin only as the intent's data URI, not as a file path.
                Intent intent = new Intent().setData(uri);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ContentListFragment.fixLayout(this, gridView, 5);
    }
}
