/*
 * Lists paintings in a filterable RecyclerView using the shared block row layout. Each row shows
 * the painting's name and the bitmap returned by getTexture(false), and hides the image when that
 * bitmap is null. BasePartAdapter supplies the filtering, the asynchronous diffing and the click
 * dispatch. This subclass defines the name match and the identity rule.
 */
package io.utk.tools.creator.texturepack.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import io.utk.creator.skin.R;
import io.utk.tools.creator.texturepack.model.Painting;
import io.utk.util.ImageUtils;

import java.util.List;

public class ArtListAdapter extends BasePartAdapter<Painting, ArtListAdapter.ViewHolder> {

    public ArtListAdapter(Context context, List<Painting> items) {
        super(context, items);
    }

    @Override
    public boolean shouldFilterItem(String query, Painting item) {
        // The query and the name are both lowercased, so "sun" matches "Sunset". An empty query
        // keeps every painting.
        return item.getName().toLowerCase().contains(query.toLowerCase());
    }

    @Override
    public boolean areItemsTheSame(Painting t1, Painting t2) {
        // The differ treats paintings with equal names as the same row.
        return t1.getName().equals(t2.getName());
    }

    @Override
    public long getItemId(int position) {
        // The stable id is the painting's hashCode, which BasePartAdapter needs because it calls
        // setHasStableIds(true).
        return getItem(position).hashCode();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.list_item_create_texturepack_block, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Painting block = getItem(position);

        holder.tvName.setText(block.getName());

        Bitmap front = block.getTexture(false);
        // Visibility is reset on every bind, so a recycled holder never keeps the previous
        // painting's hidden or visible state.
        if (front == null) {
            holder.ivTile.setVisibility(View.GONE);
        } else {
            holder.ivTile.setVisibility(View.VISIBLE);
            holder.ivTile.setImageDrawable(ImageUtils.getPixelArtDrawable(context, front));
        }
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
                    // Clicks made while the holder has no adapter position (-1) are ignored, so
                    // getItem is never called with an invalid index.
                    if (getAdapterPosition() == -1) return;
                    onItemClick(getItem(getAdapterPosition()));
                }
            });
        }
    }
}
