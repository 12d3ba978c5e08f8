/*
 * Feeds a list view from a private copy of the options list, binding each row's two text views to
 * key and value. update swaps in a new copy and asks the list to redraw.
 */
package io.utk.tools.optionseditor.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import io.utk.tools.optionseditor.model.Option;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of key (first line) and value (second line) for the manual options editor.
 */
public class OptionsAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<Option> options;

    public OptionsAdapter(Context context, ArrayList<Option> options) {
        this.inflater = LayoutInflater.from(context);
        // The list is copied, so later changes to the caller's list show only after update is
        // called.
        this.options = new ArrayList<>(options);
    }

    public void update(ArrayList<Option> options) {
        this.options = new ArrayList<>(options);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return options.size();
    }

    @Override
    public Option getItem(int position) {
        return options.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids are not stable across update.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused and both of its texts are overwritten, so no old key or value
        // lingers.
        if (convertView == null) {
            convertView = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        Option option = getItem(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(option.getKey());
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(option.getValue());
        return convertView;
    }
}
