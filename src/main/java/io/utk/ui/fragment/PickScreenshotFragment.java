/*
 * Shows one local screenshot file centered in a LinearLayout built in code. Glide loads it with a
 * small thumbnail and a placeholder, and a tap opens it in a PhotoViewDialog. The path comes from
 * newInstance and survives recreation through onSaveInstanceState and onCreate.
 */
package io.utk.ui.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Priority;

import io.utk.common.glide.GlideApp;
import io.utk.creator.skin.R;
import io.utk.widget.PhotoViewDialog;

import java.io.File;

public class PickScreenshotFragment extends Fragment {

    /**
     * KEY_SCREENSHOT is the Bundle key for the path. screenshotPath starts as "nothing..." and
     * keeps that value unless newInstance or the saved state replaces it.
     */
    private String KEY_SCREENSHOT = "PickScreenshotFragment:ScreenshotPath",
            screenshotPath = "nothing...";

    public static PickScreenshotFragment newInstance(String screenshotPath) {
        final PickScreenshotFragment f = new PickScreenshotFragment();
        // The path is stored in a field, not in fragment arguments, so after the system recreates
        // the fragment only the saved instance state brings it back.
        f.screenshotPath = screenshotPath;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the key is missing, screenshotPath keeps its current value.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_SCREENSHOT))
            screenshotPath = savedInstanceState.getString(KEY_SCREENSHOT);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final DisplayMetrics displaymetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displaymetrics);

        final ImageView ivScreenshot = new ImageView(getActivity());
        // -1 equals View.NO_ID, so the view has no id.
        ivScreenshot.setId(-1);
        ivScreenshot.setPadding(40, 0, 40, 0);
        ivScreenshot.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The third argument is the view's layout weight inside its parent LinearLayout.
        ivScreenshot.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, 17.0F));

        ivScreenshot.setContentDescription("Uploaded Screenshot");
        ivScreenshot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens the same file the image was loaded from.
                new PhotoViewDialog(v.getContext(), new File(screenshotPath)).show();
            }

        });

        // thumbnail(0.01F) first shows the image decoded at one percent of its size while the full
        // load runs at high priority. The placeholder shows until one of them arrives.
        GlideApp.with(this)
                .load(new File(screenshotPath))
                .priority(Priority.HIGH)
                .thumbnail(0.01F)
                .placeholder(R.drawable.utk_img_placeholder_small)
                .centerCrop()
                .into(ivScreenshot);

        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        final LinearLayout layout = new LinearLayout(getActivity());
        layout.setLayoutParams(params);
        layout.setGravity(Gravity.CENTER);
        layout.addView(ivScreenshot);

        return layout;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_SCREENSHOT, screenshotPath);
    }
}
