/*
 * Displays users as slim rows with a name and an avatar, kept in an internal copy of the list the
 * caller passes in. setUserList replaces that copy and uses DiffUtil to send only the changed
 * positions to the RecyclerView, with stable ids taken from each user's uid. Row and avatar taps
 * go to an optional UserClickListener, which receives the User at that position.
 */
package io.utk.ui.features.messaging;

import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import hugo.weaving.DebugLog;

import io.utk.creator.skin.R;
import io.utk.ui.features.messaging.NewConversationFragment.User;

import java.util.ArrayList;
import java.util.List;

public class NewConversationAdapter extends RecyclerView.Adapter<NewConversationAdapter.ViewHolder> {
    /**
     * The adapter owns this copy; callers' lists are copied in with addAll, so later changes to
     * them reach the adapter only through another setUserList call.
     */
    private ArrayList<User> userList = new ArrayList<>();
    private UserClickListener clickListener;
    /**
     * Created on the first onCreateViewHolder from the parent's context, since the constructor
     * receives no Context.
     */
    private LayoutInflater inflater = null;

    public NewConversationAdapter(List<User> initialList) {
        userList.addAll(initialList);
        setHasStableIds(true);
    }

    @DebugLog
    public void setUserList(List<User> newList) {
        // The diff must be computed against the old contents before they are cleared. Passing true
        // enables move detection, so a user who changes position is animated as a move rather than
        // as a removal plus an insertion.
        final DiffUtil.DiffResult result = DiffUtil.calculateDiff(new UserDiffCallback(userList, newList), true);

        userList.clear();
        userList.addAll(newList);

        // Dispatching after the swap means the RecyclerView reads the new contents when it applies
        // the updates.
        result.dispatchUpdatesTo(this);
    }

    public void setOnItemClickListener(UserClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public User getItem(int position) {
        return userList.get(position);
    }

    @Override
    public int getItemCount() {
        return userList.size();
    }

    @Override
    public long getItemId(int position) {
        // The uid doubles as the stable id, so any one uid should appear only once per list.
        return getItem(position).getUid();
    }

    @Override
    public NewConversationAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if(inflater == null) {
            inflater = LayoutInflater.from(parent.getContext());
        }

        return new NewConversationAdapter.ViewHolder(
                inflater.inflate(R.layout.list_item_user_slim, parent, false));
    }

    @Override
    public void onBindViewHolder(NewConversationAdapter.ViewHolder holder, int position) {
        final User item = getItem(position);

        holder.tvUsername.setText(item.getDisplayName());

        // fit() waits until the ImageView is measured and resizes the image to it, and
        // centerInside keeps the whole avatar visible inside those bounds.
        Picasso.get().load(item.getAvatarUrl())
                .centerInside()
                .fit()
                .placeholder(R.drawable.ic_blank_avatar)
                .into(holder.ivAvatar);
    }

    protected class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvUsername;
        private ImageView ivAvatar;

        public ViewHolder(View view) {
            super(view);

            ivAvatar = (ImageView) view.findViewById(R.id.list_item_user_avatar);
            tvUsername = (TextView) view.findViewById(R.id.list_item_user_name);

            ivAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(clickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        clickListener.onAvatarClick(getItem(getAdapterPosition()));
                    }
                }
            });

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(clickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        clickListener.onUserClick(getItem(getAdapterPosition()));
                    }
                }
            });
        }
    }

    private static class UserDiffCallback extends DiffUtil.Callback {
        private List<User> oldList;
        private List<User> newList;

        UserDiffCallback(List<User> oldList, List<User> newList) {
            this.oldList = oldList;
            this.newList = newList;
        }

        @Override
        public int getOldListSize() {
            return oldList.size();
        }

        @Override
        public int getNewListSize() {
            return newList.size();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            final User oldUser = oldList.get(oldItemPosition);
            final User newUser = newList.get(newItemPosition);

            // Identity is decided by the uid alone.
            return oldUser.getUid() == newUser.getUid();
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            final User oldUser = oldList.get(oldItemPosition);
            final User newUser = newList.get(newItemPosition);

            // Only the uid and display name are compared, so a changed avatar URL on its own does
            // not rebind the row.
            return oldUser.getUid() == newUser.getUid() &&
                    oldUser.getDisplayName().equals(newUser.getDisplayName());
        }

        @Override
        public Object getChangePayload(int oldItemPosition, int newItemPosition) {
            // No payload is given, so a changed row is rebound in full by onBindViewHolder.
            return null;
        }
    }

    public interface UserClickListener {
        void onUserClick(User user);

        void onAvatarClick(User user);
    }
}
