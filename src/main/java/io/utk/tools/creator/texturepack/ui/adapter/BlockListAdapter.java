/*
 * Lists blocks in a filterable RecyclerView. Each row shows the block's name and the texture of
 * its first tile. When a block has more than one tile, the tile count is added after the name.
 * BasePartAdapter handles the filtering, the asynchronous diffing and the click dispatch. This
 * subclass defines name-based matching and identity.
 */
package io.utk.tools.creator.texturepack.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import io.utk.Constants;
import io.utk.creator.skin.R;
import io.utk.tools.creator.texturepack.model.Block;
import io.utk.tools.creator.texturepack.model.Tile;
import io.utk.util.ImageUtils;

import java.util.List;

public class BlockListAdapter extends BasePartAdapter<Block, BlockListAdapter.ViewHolder> {

    public BlockListAdapter(Context context, List<Block> items) {
        super(context, items);
    }

    @Override
    public boolean shouldFilterItem(String query, Block item) {
        // Matching is a case-insensitive substring test on the block name.
        return item.getName().toLowerCase().contains(query.toLowerCase());
    }

    @Override
    public boolean areItemsTheSame(Block t1, Block t2) {
        // Identity is the name, so filtering "sto" then clearing it keeps the row for "Stone" as
        // the same item.
        return t1.getName().equals(t2.getName());
    }

    @Override
    public long getItemId(int position) {
        // The hashCode-based id matches the stable ids that the base adapter turns on.
        return getItem(position).hashCode();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.list_item_create_texturepack_block, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Block block = getItem(position);

        // Example: a block named "Stone" with 3 tiles is shown as "Stone (3)". A block with
        // exactly one tile shows just "Stone".
        if (block.getTiles().size() > 1) {
            holder.tvName.setText(
                    String.format(Constants.STRING_FORMAT_LOCALE,
                            "%s (%d)", block.getName(), block.getTiles().size()));
        } else {
            holder.tvName.setText(block.getName());
        }

        // The first tile is read without a check, so every block passed here must have at least
        // one tile. Its first getTexture call decodes the file on the UI thread.
        holder.ivTile.setImageDrawable(ImageUtils.getPixelArtDrawable(context, ((Tile) block.getTiles().get(0)).getTexture()));
    }

    public class ViewHolder extends BasePartViewHolder {

        private TextView tvName;
        private ImageView ivTile;

        public ViewHolder(View v) {
            super(v);

            this.tvName = v.findViewById(io.utk.R.id.list_item_create_texturepack_block_tv_name);
            this.ivTile = v.findViewById(io.utk.R.id.list_item_create_texturepack_block_iv);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A position of -1 means the row is no longer bound, so the click is dropped.
                    if (getAdapterPosition() == -1) return;
                    onItemClick(getItem(getAdapterPosition()));
                }
            });
        }
    }
}
