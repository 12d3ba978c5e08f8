/*
 * Binds a list of local content items to list rows, filling each row with the item's name and, for
 * anything other than a LocalServer, the absolute path of its file. The list is held by reference,
 * so it is the same object the caller passes in.
 */
package io.utk.ui.features.localcontent;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import io.utk.creator.skin.R;
import io.utk.ui.features.localcontent.model.LocalContent;
import io.utk.ui.features.localcontent.model.LocalServer;

import java.util.ArrayList;

public class LocalContentAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * Read by position in getCount, getItem and getView; the adapter never adds to or removes from
     * it.
     */
    private ArrayList<? extends LocalContent> contentList;

    LocalContentAdapter(Context context, ArrayList<? extends LocalContent> contentList) {
        this.contentList = contentList;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return contentList.size();
    }

    @Override
    public LocalContent getItem(int position) {
        return contentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the item's hashCode, so two items whose hashes collide share an id.
        return getItem(position).hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LocalContent content = contentList.get(position);

        // A recycled row from the list view is reused and only inflated when none is offered.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_local_content, parent, false);
        }

        TextView nameTv = (TextView) convertView.findViewById(io.utk.R.id.list_item_local_content_name);
        TextView pathTv = (TextView) convertView.findViewById(io.utk.R.id.list_item_local_content_path);

        nameTv.setText(content.getName());
        // Visibility is set in both branches because a recycled row may still carry the state of
        // the item it showed before.
        if (content instanceof LocalServer) {
            pathTv.setVisibility(View.GONE);
        } else {
            pathTv.setVisibility(View.VISIBLE);
            pathTv.setText(content.getFile().getAbsolutePath());
        }

        return convertView;
    }
}
