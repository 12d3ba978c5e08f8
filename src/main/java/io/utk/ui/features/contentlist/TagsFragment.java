/*
 * Lists the tag names for one content type, read from a string-array resource chosen by the type
 * number, and opens BrowseContentByTagFragment for the tapped tag. The type is set by newInstance,
 * saved in onSaveInstanceState and read back in onCreate. An inner BaseAdapter draws each tag as a
 * large row colored for the type, and the rows may be wrapped in a swing-in animation.
 */
package io.utk.ui.features.contentlist;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;

import io.utk.Constants;
import io.utk.creator.skin.R;
import io.utk.ui.activity.UTKActivity;

import java.util.ArrayList;
import java.util.Arrays;

public class TagsFragment extends Fragment {

    private int contentType;

    /**
     * The type goes into a plain field, not arguments; onSaveInstanceState is what lets it survive
     * recreation.
     */
    public static TagsFragment newInstance(int ct) {
        TagsFragment fragment = new TagsFragment();
        fragment.contentType = ct;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("TagsFragment:ContentType")) {
                contentType = savedInstanceState.getInt("TagsFragment:ContentType");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.layout_basic_list, container, false);
        view.setBackgroundColor(ContextCompat.getColor(view.getContext(), R.color.layout_background));

        final ListView listView = (ListView) view.findViewById(android.R.id.list);

        String[] stringarray;
        // Types 1 to 6 each have their own tag array, and any other value falls back to the map
        // tags.
        switch (this.contentType) {
            case 1:
                stringarray = getResources().getStringArray(R.array.map_tags);
                break;
            case 2:
                stringarray = getResources().getStringArray(R.array.mod_tags);
                break;
            case 3:
                stringarray = getResources().getStringArray(R.array.seed_tags);
                break;
            case 4:
                stringarray = getResources().getStringArray(R.array.server_tags);
                break;
            case 5:
                stringarray = getResources().getStringArray(R.array.skin_tags);
                break;
            case 6:
                stringarray = getResources().getStringArray(R.array.texturepack_tags);
                break;
            default:
                stringarray = getResources().getStringArray(R.array.map_tags);
                break;
        }

        final ArrayList<String> list = new ArrayList<>(Arrays.asList(stringarray));
        final BaseAdapter adapter = new TagsAdapter(getActivity(), list);
        // The animation wrapper is always created and bound to the list, but it is used only when
        // Constants.ENABLE_ANIMATIONS is set.
        final SwingBottomInAnimationAdapter animationAdapter = new SwingBottomInAnimationAdapter(adapter);
        animationAdapter.setAbsListView(listView);
        if (Constants.ENABLE_ANIMATIONS) {
            listView.setAdapter(animationAdapter);
        } else {
            listView.setAdapter(adapter);
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((UTKActivity) getActivity()).switchFragments(BrowseContentByTagFragment.newInstance(contentType, position + 1), "BrowseContentByTagFragment|" + contentType + "|" + (position + 2), true);
            }
        });

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("TagsFragment:ContentType", this.contentType);
    }

    /**
     * Adapter over the tag names, reading the enclosing fragment's contentType and resources when
     * it draws each row.
     */
    private class TagsAdapter extends BaseAdapter {

        private ArrayList<String> tags;
        private LayoutInflater inflater;

        private TagsAdapter(Context ctx, ArrayList<String> list) {
            this.tags = list;
            this.inflater = LayoutInflater.from(ctx);
        }

        @Override
        public int getCount() {
            return tags.size();
        }

        @Override
        public Object getItem(int position) {
            return tags.get(position);
        }

        @Override
        public long getItemId(int position) {
            // A row's id is its position, since the tag names have no ids of their own.
            return (long) position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // When the fragment is not attached, the recycled view is returned untouched, because
            // getResources() below needs an attached fragment.
            if (!TagsFragment.this.isAdded() || TagsFragment.this.isDetached() || TagsFragment.this.isRemoving()) {
                return convertView;
            }
            if (convertView == null) {
                convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
            }
            final TextView textView = (TextView) convertView.findViewById(android.R.id.text1);
            // Text color follows the same type numbers as the array choice; other types keep the
            // default color of the platform row layout.
            switch (contentType) {
                case 1:
                    textView.setTextColor(getResources().getColor(R.color.background_actionbar_maps));
                    break;
                case 2:
                    textView.setTextColor(getResources().getColor(R.color.background_actionbar_mods));
                    break;
                case 3:
                    textView.setTextColor(getResources().getColor(R.color.background_actionbar_seeds));
                    break;
                case 4:
                    textView.setTextColor(getResources().getColor(R.color.background_actionbar_servers));
                    break;
                case 5:
                    textView.setTextColor(getResources().getColor(R.color.background_actionbar_skins));
                    break;
                case 6:
                    textView.setTextColor(getResources().getColor(R.color.background_actionbar_texturepacks));
                    break;
                default:
                    break;
            }
            textView.setTextSize(24.0f);
            textView.setText(tags.get(position));

            return convertView;
        }
    }

}
