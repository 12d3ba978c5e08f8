/*
 * Shows one remote screenshot in an ImageView built in code. The image is requested through a
 * cropped URL sized to the screen width divided by the host UTKActivity's imageQuality. scaleType
 * picks the fit: 1 crops to fill, 2 fits inside, and any other value leaves the view at
 * CENTER_INSIDE with no Glide transform. A tap opens the URL in a PhotoViewDialog with downloading
 * allowed. The URL and scale type survive recreation through the saved state, and the Glide load
 * is cleared on detach.
 */
package io.utk.ui.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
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
import io.utk.common.glide.GlideRequest;
import io.utk.creator.skin.R;
import io.utk.ui.activity.UTKActivity;
import io.utk.util.ImageUtils;
import io.utk.widget.PhotoViewDialog;

public final class ScreenshotFragment extends Fragment {

    /**
     * Kept in a field so onDetach can clear its Glide load. It stays null when onCreateView
     * returns early.
     */
    private ImageView ivScreenshot;

    private String screenshotUrl;
    private int scaleType;

    public static ScreenshotFragment newInstance(String screenshotUrl, int scaleType) {
        final ScreenshotFragment f = new ScreenshotFragment();
        // Both values are set on fields rather than fragment arguments, so after recreation only
        // onSaveInstanceState and onCreate bring them back.
        f.screenshotUrl = screenshotUrl;
        f.scaleType = scaleType;
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores only when both keys are present; otherwise both fields keep their current
        // values.
        if (savedInstanceState != null && savedInstanceState.containsKey("ScreenshotFragment:ScreenshotUrl") && savedInstanceState
                .containsKey("ScreenshotFragment:ScaleType")) {
            screenshotUrl = savedInstanceState.getString("ScreenshotFragment:ScreenshotUrl");
            scaleType = savedInstanceState.getInt("ScreenshotFragment:ScaleType");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a UTKActivity host there is no imageQuality to size the request, so no view is
        // created.
        if (getActivity() == null || (!(getActivity() instanceof UTKActivity)))
            return null;

        final UTKActivity utkActivity = ((UTKActivity) getActivity());

        ivScreenshot = new ImageView(getActivity());
        ivScreenshot.setId(-1);
        // The view's scale type only tells 1 apart from everything else, while the Glide transform
        // below separates 1, 2 and the rest. For scaleType 0, the view is CENTER_INSIDE and Glide
        // applies no transform.
        ivScreenshot.setScaleType(scaleType == 1 ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.CENTER_INSIDE);
        ivScreenshot.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT, 17.0F));

        ivScreenshot.setContentDescription("Content Screenshot");
        ivScreenshot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog gets the original screenshotUrl, not the sized URL loaded below.
                new PhotoViewDialog(v.getContext(), screenshotUrl).allowDownload(true).show();
            }

        });

        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);

        final LinearLayout layout = new LinearLayout(getActivity());
        layout.setLayoutParams(params);
        layout.setGravity(Gravity.CENTER);
        layout.addView(ivScreenshot);

        // Integer division: a 1080-pixel-wide screen with imageQuality 2 requests width 540, and
        // with imageQuality 3 requests width 360.
        GlideRequest<Drawable> request = GlideApp.with(this)
                .load(ImageUtils.getCroppedScreenieUrl(screenshotUrl, getScreenWidth() / utkActivity
                        .imageQuality, 0))
                .priority(Priority.HIGH)
                .thumbnail(0.01F)
                .placeholder(R.drawable.utk_img_placeholder_small);

        // Each transform returns a new request, so it must be assigned back before into() is
        // called.
        if (scaleType == 1)
            request = request.centerCrop();
        else if (scaleType == 2)
            request = request.centerInside();

        request.into(ivScreenshot);

        return layout;
    }

    /**
     * Width of the default display in pixels, read fresh on each call; an activity must be
     * attached.
     */
    private int getScreenWidth() {
        final DisplayMetrics displaymetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displaymetrics);

        return displaymetrics.widthPixels;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("ScreenshotFragment:ScreenshotUrl", screenshotUrl);
        outState.putInt("ScreenshotFragment:ScaleType", scaleType);
    }

    @Override
    public void onDetach() {
        // Clearing cancels any load still running for the view and releases its resource. Dropping
        // the drawable keeps the view from holding an image Glide has released.
        if (ivScreenshot != null) {
            GlideApp.with(ivScreenshot).clear(ivScreenshot);
            ivScreenshot.setImageDrawable(null);
        }
        super.onDetach();
    }
}
