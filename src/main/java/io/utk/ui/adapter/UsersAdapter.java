/*
 * Binds a list of users to rows in an AdapterView, one recycled row per visible user showing
 * avatar, name and relative time. Each row keeps its views in a ViewHolder stored as the row's
 * tag, so view lookups happen only when a row is first inflated.
 */
package io.utk.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.marlonlom.utilities.timeago.TimeAgo;
import com.squareup.picasso.Picasso;

import io.utk.creator.skin.R;
import io.utk.ui.features.user.UserListFragment.User;

import java.util.ArrayList;

/**
 * Lists users (followers, followings, likers), one row each: avatar, name and when the entry was
 * made. Shows the caller's list itself, so notifyDataSetChanged shows pages appended to it.
 */
public class UsersAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private ArrayList<User> users;

    public UsersAdapter(Context context, ArrayList<User> users) {
        this.users = users;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return users.size();
    }

    @Override
    public User getItem(int position) {
        return users.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The user's uid serves as the row id, so the same user keeps the same id across appended
        // pages.
        return users.get(position).getUid();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        User user = users.get(position);
        ViewHolder viewHolder;
        // A null convertView means there is no row to reuse; a recycled row already carries its
        // ViewHolder in its tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_item_user, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.ivAvatar = (ImageView) convertView.findViewById(R.id.list_item_user_avatar);
            viewHolder.tvName = (TextView) convertView.findViewById(R.id.list_item_user_name);
            viewHolder.tvTime = (TextView) convertView.findViewById(R.id.list_item_user_other);
            convertView.setTag(viewHolder);
        } else
            viewHolder = (ViewHolder) convertView.getTag();

        viewHolder.tvName.setText(user.getName());
        // TimeAgo formats the time relative to now, so the text changes only when the row is bound
        // again.
        viewHolder.tvTime.setText(TimeAgo.using(user.getTime()));
        // Picasso drops the previous request for a recycled image view; the placeholder shows
        // until the avatar loads, and fit scales the image to the view's measured size.
        Picasso.get().load(user.getAvatar())
                .centerInside()
                .fit()
                .placeholder(R.drawable.ic_blank_avatar)
                .into(viewHolder.ivAvatar);

        return convertView;
    }

    private static class ViewHolder {
        ImageView ivAvatar;
        TextView tvName, tvTime;
    }
}
