/*
 * Shows a list of conversations backed by live Realm query results, and converts each stored row
 * into a Conversation model whenever the row is bound or asked for its id. The adapter listens for
 * result changes only while it is attached to a RecyclerView and drops every listener on detach,
 * so attach and detach must pair up. Each row shows a name, a preview of the last message, its
 * relative time and an avatar loaded with Glide. Taps and long presses go to one optional
 * ConversationClickListener.
 */
package io.utk.ui.features.messaging;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.marlonlom.utilities.timeago.TimeAgo;

import io.realm.RealmResults;
import io.utk.common.glide.GlideApp;
import io.utk.creator.skin.R;
import io.utk.ui.features.messaging.model.Conversation;
import io.utk.ui.features.messaging.model.GroupConversation;
import io.utk.ui.features.messaging.model.PersonalConversation;
import io.utk.ui.features.messaging.model.RealmConversation;
import io.utk.util.RecyclerViewUtils;

public class ConversationsAdapter extends RecyclerView.Adapter<ConversationsAdapter.ViewHolder> {
    private LayoutInflater inflater;
    /**
     * These are live results; once they become invalid, the adapter reports zero items instead of
     * reading them.
     */
    private RealmResults<RealmConversation> conversations;
    private ConversationClickListener clickListener;

    public ConversationsAdapter(Context context, RealmResults<RealmConversation> conversations) {
        this.inflater = LayoutInflater.from(context);
        this.conversations = conversations;

        // Ids come from Conversation.getId(), so each conversation in the results needs a distinct
        // id for the RecyclerView to match rows across changes.
        setHasStableIds(true);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);

        // Results that are already invalid cannot take listeners, so none is added and the list
        // stays empty.
        if(conversations.isValid()) {
            this.conversations.addChangeListener(new RecyclerViewUtils.RealmRecyclerViewAdapterListener(this));
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);

        // This removes every listener on these results, including any registered outside this
        // adapter.
        this.conversations.removeAllChangeListeners();
    }

    public void setOnItemClickListener(ConversationClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public int getItemCount() {
        // Invalid results count as empty, giving 0 rows rather than an exception.
        return conversations.isValid() ? conversations.size() : 0;
    }

    /**
     * The stored row is converted on each call, so callers get a fresh Conversation rather than a
     * cached one.
     */
    public Conversation getItem(int position) {
        return conversations.get(position).toConversation();
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.list_item_conversation, parent, false));
    }

    @Override
    public void onViewRecycled(ViewHolder holder) {
        super.onViewRecycled(holder);

        // Resource id 0 clears the drawable, so a reused row does not show the previous avatar
        // before Glide loads the next one.
        holder.ivAvatar.setImageResource(0);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Conversation item = getItem(position);

        // Both the preview text and the timestamp read getLastMessage(), so each conversation
        // bound here must have a last message.
        final String conversationText =
                MessageListUtilities.getPreviewText(item.getLastMessage(), holder.tvConversation.getContext());

        holder.tvName.setText(item.getPreviewName());
        holder.tvConversation.setText(conversationText);
        holder.tvDatePosted.setText(TimeAgo.using(item.getLastMessage().getTime()));

        // The same drawable serves as the placeholder while loading and as the fallback when the
        // URL fails to load.
        final int placeholderResId = getPlaceholderDrawableResId(item);

        GlideApp.with(holder.ivAvatar)
                .load(item.getPreviewAvatarUrl())
                .placeholder(placeholderResId)
                .error(placeholderResId)
                .centerCrop()
                .into(holder.ivAvatar);
    }

    /**
     * Group conversations get the group silhouette; personal ones and any other subtype get the
     * single-person one.
     */
    private int getPlaceholderDrawableResId(Conversation conversation) {
        if(conversation instanceof PersonalConversation) {
            return R.drawable.ic_blank_avatar;
        } else if(conversation instanceof GroupConversation) {
            return R.drawable.ic_blank_avatar_group;
        } else {
            return R.drawable.ic_blank_avatar;
        }
    }

    protected class ViewHolder extends RecyclerView.ViewHolder {
        private TextView tvName;
        private TextView tvConversation;
        private TextView tvDatePosted;
        private ImageView ivAvatar;

        public ViewHolder(View view) {
            super(view);

            this.ivAvatar = (ImageView) view.findViewById(io.utk.R.id.list_item_conversation_iv_author);
            this.tvName = (TextView) view.findViewById(io.utk.R.id.list_item_conversation_tv_author);
            this.tvConversation = (TextView) view.findViewById(io.utk.R.id.list_item_conversation_tv_conversation);
            this.tvDatePosted = (TextView) view.findViewById(io.utk.R.id.list_item_conversation_tv_date);

            this.ivAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition() returns NO_POSITION while the row is being removed or
                    // the adapter is mid-update. The click is dropped then instead of indexing the
                    // results with -1.
                    if(clickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        clickListener.onAvatarClick(getItem(getAdapterPosition()));
                    }
                }
            });

            // A long press on the avatar reports the same onItemLongClick as a long press on the
            // row.
            this.ivAvatar.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if(clickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        clickListener.onItemLongClick(getItem(getAdapterPosition()));
                        // Returning true consumes the press; with no listener it returns false so
                        // the view handles the press normally.
                        return true;
                    } else {
                        return false;
                    }
                }
            });

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(clickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        clickListener.onItemClick(getItem(getAdapterPosition()));
                    }
                }
            });

            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if(clickListener != null && getAdapterPosition() != RecyclerView.NO_POSITION) {
                        clickListener.onItemLongClick(getItem(getAdapterPosition()));
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }
    }

    /**
     * Each callback receives the converted Conversation at the tapped position.
     */
    public interface ConversationClickListener {
        void onItemClick(Conversation conversation);

        void onItemLongClick(Conversation conversation);

        void onAvatarClick(Conversation conversation);
    }
}
