/*
 * Lists items in a filterable RecyclerView. Each row shows the item's name, plus its tile count
 * when it has more than one tile, and the texture of its first tile. BasePartAdapter supplies the
 * filtering, the diffing and the click dispatch. This subclass adds name matching and name-based
 * identity.
 */
package io.utk.tools.creator.texturepack.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import io.utk.Constants;
import io.utk.creator.skin.R;
import io.utk.tools.creator.texturepack.model.Item;
import io.utk.tools.creator.texturepack.model.Tile;
import io.utk.util.ImageUtils;

import java.util.List;

public class ItemListAdapter extends BasePartAdapter<Item, ItemListAdapter.ViewHolder> {

    public ItemListAdapter(Context context, List<Item> items) {
        super(context, items);
    }

    @Override
    public boolean shouldFilterItem(String query, Item item) {
        // The filter lowercases both sides. For example, the query "SWORD" matches "iron_sword".
        return item.getName().toLowerCase().contains(query.toLowerCase());
    }

    @Override
    public boolean areItemsTheSame(Item t1, Item t2) {
        // Rows are treated as the same item when their names match exactly, including letter case.
        return t1.getName().equals(t2.getName());
    }

    @Override
    public long getItemId(int position) {
        // The id is the item's hashCode, so the row stays stable across filtering as long as the
        // hash does not change.
        return getItem(position).hashCode();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.list_item_create_texturepack_block, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Item item = getItem(position);

        // Example: an item with 2 tiles named "Bow" becomes "Bow (2)". The format uses the app's
        // fixed locale, so digits print the same whatever the device locale.
        if (item.getTiles().size() > 1) {
            holder.tvName.setText(String.format(Constants.STRING_FORMAT_LOCALE,
                    "%s (%d)", item.getName(), item.getTiles().size()));
        } else {
            holder.tvName.setText(item.getName());
        }

        // This expects a non-empty tile list. Index 0 is read directly, and that tile's texture is
        // loaded and cached on the first bind.
        holder.ivTile.setImageDrawable(ImageUtils.getPixelArtDrawable(context, ((Tile) item.getTiles().get(0)).getTexture()));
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
                    // Taps on a row that has no adapter position (-1) are ignored.
                    if (getAdapterPosition() == -1) return;
                    onItemClick(getItem(getAdapterPosition()));
                }
            });
        }
    }
}
