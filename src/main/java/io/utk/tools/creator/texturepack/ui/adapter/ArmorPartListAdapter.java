/*
 * Fills a classic ListView or Spinner-style view with armor parts. Each row shows the part's name
 * and its front bitmap. Rows reuse the block list layout, and a ViewHolder kept in the view tag
 * avoids repeated findViewById calls. The row image is hidden when a part has no front bitmap.
 */
package io.utk.tools.creator.texturepack.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import io.utk.creator.skin.R;
import io.utk.tools.creator.texturepack.model.Armor;
import io.utk.util.ImageUtils;

import java.util.List;

public class ArmorPartListAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    /**
     * The list is kept by reference, not copied. Changes the caller makes appear on the next
     * getView once the view is refreshed.
     */
    private List<Armor.Part> parts;

    public ArmorPartListAdapter(Context context, List<Armor.Part> parts) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        this.parts = parts;
    }

    @Override
    public int getCount() {
        return parts.size();
    }

    @Override
    public Armor.Part getItem(int i) {
        return parts.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Ids come from Part.hashCode. BaseAdapter reports no stable ids unless hasStableIds is
        // overridden, so these ids are used only as plain identifiers.
        return parts.get(i).hashCode();
    }

    @Override
    public View getView(int position, View v, ViewGroup viewGroup) {
        Armor.Part part = parts.get(position);

        ViewHolder viewHolder;

        // A null view means nothing can be recycled, so a new row is inflated and its holder is
        // stored in the tag. A recycled row gets its holder back from the tag.
        if (v == null) {
            v = inflater.inflate(R.layout.list_item_create_texturepack_block, viewGroup, false);

            viewHolder = new ViewHolder();
            viewHolder.tvName = v.findViewById(io.utk.R.id.list_item_create_texturepack_block_tv_name);
            viewHolder.ivTile = v.findViewById(io.utk.R.id.list_item_create_texturepack_block_iv);

            v.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) v.getTag();
        }

        viewHolder.tvName.setText(part.getName());

        Bitmap front = part.getFront();
        // The image's visibility is set in both branches, so a recycled row that hid its image
        // earlier shows it again when the new part has a bitmap.
        if (front == null) {
            viewHolder.ivTile.setVisibility(View.GONE);
        } else {
            viewHolder.ivTile.setVisibility(View.VISIBLE);
            viewHolder.ivTile.setImageDrawable(ImageUtils.getPixelArtDrawable(context, front));
        }

        return v;
    }

    private static class ViewHolder {
        private TextView tvName;
        private ImageView ivTile;
    }
}
