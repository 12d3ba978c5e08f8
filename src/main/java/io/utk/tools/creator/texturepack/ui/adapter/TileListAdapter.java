/*
 * Shows tiles as image-only rows in a classic list. Each row reuses a holder stored in the view
 * tag and displays the tile's texture as a pixel-art drawable.
 */
package io.utk.tools.creator.texturepack.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import io.utk.creator.skin.R;
import io.utk.tools.creator.texturepack.model.Tile;
import io.utk.util.ImageUtils;

import java.util.List;

public class TileListAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private List<Tile> tiles;

    public TileListAdapter(Context context, List<Tile> tiles) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        // The tile list is kept by reference, so the caller's changes appear when the view is next
        // refreshed.
        this.tiles = tiles;
    }

    @Override
    public int getCount() {
        return tiles.size();
    }

    @Override
    public Tile getItem(int i) {
        return tiles.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids come from Tile.hashCode, which uses only the name and the four coordinates. Two
        // tiles that differ only in file get the same id.
        return tiles.get(i).hashCode();
    }

    @Override
    public View getView(int position, View v, ViewGroup viewGroup) {
        Tile tile = tiles.get(position);

        ViewHolder viewHolder;

        if (v == null) {
            v = inflater.inflate(R.layout.list_item_create_texturepack_tile, viewGroup, false);

            viewHolder = new ViewHolder();
            viewHolder.ivTile = v.findViewById(io.utk.R.id.list_item_create_texturepack_tile_iv);

            v.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) v.getTag();
        }

        // The first bind of each tile decodes its file through getTexture. Later binds reuse the
        // cached bitmap as long as it is mutable and not recycled.
        viewHolder.ivTile.setImageDrawable(ImageUtils.getPixelArtDrawable(context, tile.getTexture()));

        return v;
    }

    private static class ViewHolder {
        private ImageView ivTile;
    }
}
