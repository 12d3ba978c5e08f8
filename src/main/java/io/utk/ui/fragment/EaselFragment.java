/*
 * Hosts an EaselView drawing surface for a bitmap given at creation, and forwards drawing options
 * plus back and forward stepping to it. Every setter does nothing, and every query returns false,
 * until the fragment is added and onCreateView has created the view, so callers must wait for that
 * before configuring it.
 */
package io.utk.ui.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.utk.widget.EaselView;

public class EaselFragment extends Fragment {

    private EaselView easelView;
    private Bitmap bitmap;

    /**
     * The bitmap is stored in a field that onCreateView reads; nothing is placed in the arguments
     * bundle.
     */
    public static EaselFragment newInstance(Bitmap bitmap) {
        EaselFragment fragment = new EaselFragment();
        fragment.bitmap = bitmap;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built in code with a null attribute set, and each call creates a new view
        // holding the same bitmap.
        easelView = new EaselView(getActivity(), null);
        easelView.setBitmap(bitmap);
        return easelView;
    }

    public void setListener(EaselView.Listener editPhotoFragment) {
        // A listener set before the view exists is dropped, not stored for later.
        if (!isAdded() || easelView == null) { return; }
        easelView.setListener(editPhotoFragment);
    }

    public void setErasing(boolean isErasing) {
        if (!isAdded() || easelView == null) { return; }
        easelView.setErasing(isErasing);
    }

    public void setColor(int color) {
        if (!isAdded() || easelView == null) { return; }
        easelView.setColor(color);
    }

    public void setDrawGrid(boolean isDrawing) {
        if (!isAdded() || easelView == null) { return; }
        easelView.setDrawGrid(isDrawing);
    }

    public void setDrawSinglePixel(boolean isDrawing) {
        if (!isAdded() || easelView == null) { return; }
        easelView.setDrawSinglePixel(isDrawing);
    }

    public void enableFillBucket(boolean isEnabled) {
        if (!isAdded() || easelView == null) { return; }
        easelView.enableFillBucket(isEnabled);
    }

    public void enableColorPicker(boolean isEnabled) {
        if (!isAdded() || easelView == null) { return; }
        easelView.enableColorPicker(isEnabled);
    }

    /**
     * Reports false when the view does not exist yet, so callers treat that as nothing to step
     * back to.
     */
    public boolean canGoBack() {
        if (!isAdded() || easelView == null) { return false; }
        return easelView.canGoBack();
    }

    public void goBack() {
        if (!isAdded() || easelView == null) { return; }
        easelView.goBack();
    }

    public boolean canGoForward() {
        if (!isAdded() || easelView == null) { return false; }
        return easelView.canGoForward();
    }

    public void goForward() {
        if (!isAdded() || easelView == null) { return; }
        easelView.goForward();
    }
}
