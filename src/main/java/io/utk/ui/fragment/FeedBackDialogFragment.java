/*
 * Dialog that captures the activity's current window as a bitmap and shows it above a feedback
 * message field; the submit button only dismisses the dialog. The fragment owns the bitmap from
 * onCreateView until onDetach recycles it.
 */
package io.utk.ui.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import io.utk.creator.skin.R;

public class FeedBackDialogFragment extends DialogFragment {
    private Bitmap bitmapScreenshot;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle("Send Feedback");
        View view = inflater.inflate(R.layout.layout_feedback, container, false);

        ImageView screenshot = view.findViewById(io.utk.R.id.layout_feedback_screenshot);
        EditText message = view.findViewById(io.utk.R.id.layout_feedback_message);
        Button submit = view.findViewById(io.utk.R.id.layout_feedback_submit);

        // Make screenshot of the current screen
        View rootView = getActivity().getWindow().getDecorView().getRootView();
        // The drawing cache is enabled just long enough to read it; a mutable ARGB_8888 copy is
        // taken because the cache is destroyed right after.
        rootView.setDrawingCacheEnabled(true);
        rootView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        bitmapScreenshot = rootView.getDrawingCache().copy(Bitmap.Config.ARGB_8888, true);
        rootView.setDrawingCacheEnabled(false);
        rootView.destroyDrawingCache();

        screenshot.setImageBitmap(bitmapScreenshot);

        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return view;
    }

    @Override
    public void onDetach() {
        // Frees the bitmap's memory when the dialog detaches, which requires onCreateView to have
        // run and set it.
        bitmapScreenshot.recycle();
        super.onDetach();
    }
}
