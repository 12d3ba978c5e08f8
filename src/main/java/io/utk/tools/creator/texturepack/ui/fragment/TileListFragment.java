/*
 * Shows the tiles of one block or one item in a grid and opens the pixel editor on a tapped tile's
 * texture. Each newInstance variant sets only one of block or item, and the title and load use
 * whichever is set, checking block first. onResume calls load, which installs the adapter and the
 * click listener the first time. Later calls only notify the installed adapter.
 */
package io.utk.tools.creator.texturepack.ui.fragment;

import android.content.res.Configuration;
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
import io.utk.tools.creator.texturepack.model.Block;
import io.utk.tools.creator.texturepack.model.Item;
import io.utk.tools.creator.texturepack.model.Tile;
import io.utk.tools.creator.texturepack.ui.adapter.TileListAdapter;
import io.utk.ui.features.contentlist.ContentListFragment;
import io.utk.ui.features.pixeleditor.PixelEditorFragment;
import io.utk.ui.fragment.BaseFragment;

import java.util.List;

public class TileListFragment extends BaseFragment {
	
	private GridView gridView;
	/**
	 * The factory methods set only one of these. A fragment made with the no-argument constructor
	 * has neither, and load then does nothing.
	 */
	private Block block;
	private Item item;
	
	public static TileListFragment newInstance(Block block) {
		TileListFragment fragment = new TileListFragment();
		fragment.block = block;
		return fragment;
	}
	
	public static TileListFragment newInstance(Item item) {
		TileListFragment fragment = new TileListFragment();
		fragment.item = item;
		return fragment;
	}
	
	public TileListFragment() {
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
	public CharSequence actionBarTitle() {
		if (block != null) {
			return block.getName();
		} else if (item != null) {
			return item.getName();
		} else {
			// Fallback title for a fragment created without a block or an item.
			return "Tiles";
		}
	}
	
	@Override
	public int actionBarColor() {
		return 0xFF3D5AFE;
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
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		ContentListFragment.fixLayout(this, gridView);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		load();
	}
	
	@Override
	public void load() {
		// && binds tighter than ||, so this returns when the fragment is not living or when both
		// block and item are null.
		if (!isLiving() || block == null && item == null) {
			return;
		}
		
		ContentListFragment.fixLayout(this, gridView);
		
		List<Tile> objs = null;
		if (block != null) {
			objs = block.getTiles();
		} else if (item != null) {
			objs = item.getTiles();
		} else {
			return;
		}
		
		// A new adapter is built on every call, but only the first call installs it. Later calls
		// leave the installed adapter in place and call notifyDataSetChanged on it.
		final TileListAdapter adapter = new TileListAdapter(getActivity(), objs);
		SwingBottomInAnimationAdapter animationAdapter = new SwingBottomInAnimationAdapter(adapter);
		animationAdapter.setAbsListView(gridView);
		
		if (gridView.getAdapter() == null) {
			// The animation wrapper is installed only when Constants.ENABLE_ANIMATIONS is set;
			// otherwise the plain adapter is used.
			gridView.setAdapter(Constants.ENABLE_ANIMATIONS ? animationAdapter : adapter);
			
			gridView.setSelector(android.R.color.transparent);
			gridView.setVisibility(View.VISIBLE);
			
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The listener holds the adapter built on the first load, and the position
					// indexes that adapter's tile list.
					Tile tile = adapter.getItem(position);
					// The editor receives the tile's name and its texture.
					utkActivity.switchFragments(PixelEditorFragment.newInstance(tile.getName(), tile.getTexture()));
				}
			});
		} else {
			((BaseAdapter) gridView.getAdapter()).notifyDataSetChanged();
		}
	}
}
