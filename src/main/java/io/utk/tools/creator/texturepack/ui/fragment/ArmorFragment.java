/*
 * Shows the parts of one Armor in a grid and opens the pixel editor on a tapped part's six faces.
 * The armor arrives through newInstance, init inflates the grid, and onStart calls load. The first
 * load attaches an adapter, and later loads only ask the attached adapter to refresh. A click
 * builds paired arrays of face bitmaps and face labels and hands both to PixelEditorFragment.
 */
package io.utk.tools.creator.texturepack.ui.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;

import io.utk.Constants;
import io.utk.creator.skin.R;
import io.utk.tools.creator.texturepack.model.Armor;
import io.utk.tools.creator.texturepack.ui.adapter.ArmorPartListAdapter;
import io.utk.ui.features.pixeleditor.PixelEditorFragment;
import io.utk.ui.fragment.BaseFragment;

public class ArmorFragment extends BaseFragment {

    private GridView gridView;
    private Armor armor;

    /**
     * The armor is kept only in a field, not in the arguments bundle, so a fragment recreated by
     * the system has a null armor; load then does nothing and the title falls back to the generic
     * string.
     */
    public static ArmorFragment newInstance(Armor armor) {
        ArmorFragment fragment = new ArmorFragment();
        fragment.armor = armor;
        return fragment;
    }

    @Override
    public CharSequence actionBarTitle() {
        return armor == null ? getString(R.string.texturescreator_armor) : armor.getName();
    }

    @Override
    public CharSequence actionBarSubTitle() {
        return null;
    }

    @Override
    public View init(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_list, container, false);
        gridView = (GridView) view.findViewById(io.utk.R.id.gridView);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Running load on every start refreshes the grid whenever the fragment starts again.
        load();
    }

    @Override
    public void load() {
        if (!isLiving() || armor == null) return;
        final ArmorPartListAdapter adapter = new ArmorPartListAdapter(getActivity(), armor.getParts());
        // The animation wrapper is built and bound to the grid every time, but it is used only
        // when Constants.ENABLE_ANIMATIONS is set; otherwise the plain adapter goes to the grid.
        SwingBottomInAnimationAdapter swingAnimation = new SwingBottomInAnimationAdapter(adapter);
        swingAnimation.setAbsListView(gridView);
        BaseAdapter adapterToSet;
        if (Constants.ENABLE_ANIMATIONS) {
            adapterToSet = swingAnimation;
        } else adapterToSet = adapter;

        // Once an adapter is attached, later loads keep it and only notify it, so the adapters
        // built above are not attached; the column count, selector and click listener are set just
        // once.
        if (gridView.getAdapter() != null) {
            ((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();
        } else {
            gridView.setNumColumns(getResources().getInteger(R.integer.texturepack_creator_span_count));
            gridView.setAdapter(adapterToSet);
            gridView.setSelector(android.R.color.transparent);
            gridView.setVisibility(View.VISIBLE);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long offset) {
                    // The listener reads from the adapter created in the load that attached it;
                    // getItem maps the clicked position to its Armor.Part.
                    Armor.Part part = adapter.getItem(position);
                    // Face bitmaps and labels are matched by index, so both arrays must keep the
                    // order top, bottom, front, back, right, left.
                    Bitmap[] sides = new Bitmap[]{part.getTop(), part.getBottom(), part.getFront(),
                            part.getBack(), part.getRight(), part.getLeft()};
                    String[] names = new String[]{
                            getString(R.string.skincreator_side_top),
                            getString(R.string.skincreator_side_bottom),
                            getString(R.string.skincreator_side_front),
                            getString(R.string.skincreator_side_back),
                            getString(R.string.skincreator_side_right),
                            getString(R.string.skincreator_side_left)
                    };
                    utkActivity.switchFragments(PixelEditorFragment.newInstance(sides, names));
                }
            });
        }
    }

    @Override
    public boolean needsInternet() {
        return false;
    }

    @Override
    public boolean needsFailureLayout() {
        return false;
    }

    @Override
    public int actionBarColor() {
        return -12756226;
    }
}
