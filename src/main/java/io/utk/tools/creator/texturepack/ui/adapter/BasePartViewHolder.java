/*
 * Common RecyclerView holder type that every BasePartAdapter subclass must extend for its rows.
 */
package io.utk.tools.creator.texturepack.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class BasePartViewHolder extends RecyclerView.ViewHolder {

    public BasePartViewHolder(View itemView) {
        super(itemView);
    }
}
