/*
 * Shows a static view: it inflates the navigation drawer layout without attaching it to the
 * container and adds no behavior of its own.
 */
package io.utk.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import io.utk.creator.skin.R;

public class HelpFragment extends Fragment {
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.layout_navigation_drawer, container, false);
    }
}
