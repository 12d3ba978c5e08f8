/*
 * Shows armor entries in a filterable RecyclerView list. Each row has the armor's name and up to
 * three previews: full front, full right and full back. Filtering, diffing and click dispatch come
 * from BasePartAdapter. This subclass supplies the name match, the identity test, the row layout
 * and the binding. A preview image is hidden when the armor returns no bitmap for that view.
 */
package io.utk.tools.creator.texturepack.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import io.utk.creator.skin.R;
import io.utk.tools.creator.texturepack.model.Armor;
import io.utk.util.ImageUtils;

import java.util.List;

public class ArmorListAdapter extends BasePartAdapter<Armor, ArmorListAdapter.ViewHolder> {

    public ArmorListAdapter(Context context, List<Armor> items) {
        super(context, items);
    }

    @Override
    public boolean shouldFilterItem(String query, Armor item) {
        // Filtering is a case-insensitive substring test. An empty query matches every armor.
        return item.getName().toLowerCase().contains(query.toLowerCase());
    }

    @Override
    public boolean areItemsTheSame(Armor t1, Armor t2) {
        // Two entries count as the same row when their names are equal, so the differ keeps a row
        // in place across filter changes.
        return t1.getName().equals(t2.getName());
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the armor's hashCode, because the base adapter turns stable ids on.
        // Two armors with the same hash would share an id.
        return getItem(position).hashCode();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.list_item_create_texturepack_armor, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Armor armor = getItem(position);

        holder.tvName.setText(armor.getName());

        Bitmap fullFront = armor.getFullFront(true);
        // Each of the three previews is shown or hidden on its own. A row can therefore show
        // between zero and three images.
        if (fullFront == null) {
            holder.ivPreview1.setVisibility(View.GONE);
        } else {
            holder.ivPreview1.setVisibility(View.VISIBLE);
            holder.ivPreview1.setImageDrawable(ImageUtils.getPixelArtDrawable(context, fullFront));
        }

        Bitmap fullRight = armor.getFullRight(true);
        if (fullRight == null) {
            holder.ivPreview2.setVisibility(View.GONE);
        } else {
            holder.ivPreview2.setVisibility(View.VISIBLE);
            holder.ivPreview2.setImageDrawable(ImageUtils.getPixelArtDrawable(context, fullRight));
        }

        Bitmap fullBack = armor.getFullBack(true);
        if (fullBack == null) {
            holder.ivPreview3.setVisibility(View.GONE);
        } else {
            holder.ivPreview3.setVisibility(View.VISIBLE);
            holder.ivPreview3.setImageDrawable(ImageUtils.getPixelArtDrawable(context, fullBack));
        }
    }

    /**
     * This is an inner class, not a static one, so its click handler can reach the adapter's
     * getItem and onItemClick.
     */
    public class ViewHolder extends BasePartViewHolder {

        private TextView tvName;
        private ImageView ivPreview1, ivPreview2, ivPreview3;

        public ViewHolder(View v) {
            super(v);

            tvName = v.findViewById(io.utk.R.id.list_item_create_texturepack_armor_name);
            ivPreview1 = v.findViewById(io.utk.R.id.list_item_create_texturepack_armor_preview_1);
            ivPreview2 = v.findViewById(io.utk.R.id.list_item_create_texturepack_armor_preview_2);
            ivPreview3 = v.findViewById(io.utk.R.id.list_item_create_texturepack_armor_preview_3);

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The value -1 is RecyclerView's NO_POSITION. A click that arrives while the
                    // row is being removed or laid out is dropped instead of reading a bad index.
                    if (getAdapterPosition() == -1) return;
                    onItemClick(getItem(getAdapterPosition()));
                }
            });
        }
    }
}
