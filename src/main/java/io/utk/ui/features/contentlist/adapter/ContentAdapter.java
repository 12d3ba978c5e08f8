/*
 * Displays a list of Content models in a RecyclerView. Each row goes to a per-type helper, chosen
 * by the item's content type, which inflates the row layout and binds its views. The content type
 * also serves as the view type, and the content id serves as the stable item id. The helpers call
 * back into this adapter for shared row logic: a creator-name tap that opens that user's content
 * tabs, and a like toggle that posts to the server and then updates the model and, if the row
 * still shows that item, its view. Image sizes derived from the display are kept in package fields
 * for the helpers to read.
 */
package io.utk.ui.features.contentlist.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import hugo.weaving.DebugLog;

import io.utk.Constants;
import io.utk.R;
import io.utk.common.Toast;
import io.utk.content.model.Content;
import io.utk.ui.activity.UTKActivity;
import io.utk.ui.features.authentication.JoinNowDialog;
import io.utk.ui.features.contentlist.model.interaction.Interaction;
import io.utk.ui.features.user.UserContentTabs;
import io.utk.ui.fragment.BaseFragment;
import io.utk.util.API;
import io.utk.util.LogUtils;
import io.utk.util.NumberUtils;
import io.utk.util.ShareUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentAdapter<C extends Content> extends RecyclerView.Adapter<BaseContentViewHolder> {

    /**
     * The backing list is held by reference, not copied; add, remove and clear change it and then
     * notify the matching range of rows.
     */
    private List<C> contentList;
    private ClickListener clickListener;
    /**
     * Holders receive this wrapper rather than clickListener itself. A listener set or replaced
     * after rows exist still gets their clicks, and clicks made while no listener is set are
     * dropped.
     */
    private ClickListener internClickListener = new ClickListener() {
        @Override
        public void onItemClick(Content content) {
            if (clickListener != null) {
                clickListener.onItemClick(content);
            }
        }

        @Override
        public void onItemLongClick(Content content) {
            if (clickListener != null) {
                clickListener.onItemLongClick(content);
            }
        }

        @Override
        public void onInteractionClick(Interaction interaction) {
            if (clickListener != null) {
                clickListener.onInteractionClick(interaction);
            }
        }
    };

    /**
     * One listener is shared by every creator label. It reads the user id and name from the tapped
     * view's tags, so it follows whatever item the row was last bound to. Signed-out users get the
     * join dialog instead, and a non-positive id or an empty name does nothing.
     */
    private View.OnClickListener tvCreatorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (utkActivity.currentUser == null) {
                new JoinNowDialog(utkActivity).show();
                return;
            }
            // Only views prepared by setCreatorNameClickable carry these two tags.
            long uid = (long) v.getTag(R.id.adapter_creator_uid);
            String username = (String) v.getTag(R.id.adapter_creator_name);
            if (uid > 0 && !TextUtils.isEmpty(username) && utkActivity != null) {
                utkActivity.switchFragments(UserContentTabs.newInstance(uid, username),
                        Long.toString(uid), true);
            }
        }
    };

    /**
     * getContentAdapter looks up the helper for a content type here before it builds a new one.
     */
    private SparseArray<BaseContentAdapter> adapterList = new SparseArray<>();

    final UTKActivity utkActivity;
    /**
     * The pixel width of one list column, which helpers use to size the images they request.
     */
    final int width;
    final int height;
    /**
     * A divisor taken from the activity's image quality setting; helpers divide width by it before
     * requesting images.
     */
    final int resizeImageBy;

    public ContentAdapter(UTKActivity utkActivity, List<C> contentList) {
        this.contentList = contentList;
        this.utkActivity = utkActivity;
        this.resizeImageBy = utkActivity.imageQuality;
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) utkActivity
                .getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            wm.getDefaultDisplay().getMetrics(metrics);
            // Dividing by the span count gives one column's width. For example, a 1080 px screen
            // with 2 columns gives width 540 and height 540 / 16 * 9 / 2 = 33 * 9 / 2 = 148. All
            // steps use integer division, and the 16:9 height is divided by the span count a
            // second time.
            Integer spanCount = utkActivity.getResources().getInteger(io.utk.creator.skin.R.integer.content_list_span_count);
            width = metrics.widthPixels / spanCount;
            height = width / 16 * 9 / spanCount;
        } else {
            // Without a window manager, fixed sizes are used instead.
            this.width = 480;
            this.height = 800;
        }
        // Stable ids come from getItemId, so content ids must be unique within the list.
        this.setHasStableIds(true);
    }

    public interface ClickListener {
        void onItemClick(Content content);
        void onItemLongClick(Content content);
        void onInteractionClick(Interaction interaction);
    }

    public void setOnItemClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public C getItem(int position) {
        return contentList.get(position);
    }

    @Override
    public int getItemCount() {
        return contentList.size();
    }

    @Override
    public long getItemId(int position) {
        return getItem(position).getId();
    }

    @Override
    public int getItemViewType(int position) {
        // Because the content type is the view type, rows are recycled only among items of the
        // same type, and onCreateViewHolder receives the type to pick the helper.
        return getItem(position).getContentType();
    }

    public void add(List<C> items) {
        // The old size marks the start of the inserted range. For example, 10 items plus 5 new
        // ones notifies positions 10 to 14.
        int previousDataSize = contentList.size();
        this.contentList.addAll(items);
        notifyItemRangeInserted(previousDataSize, items.size());
    }

    public void remove(C item) {
        // indexOf matches with equals, and an item that is not in the list is ignored.
        int position = contentList.indexOf(item);
        if (position == -1) return;
        contentList.remove(position);
        notifyItemRemoved(position);
    }

    public void clear() {
        // The size is read before clearing, because reading it afterwards would report zero
        // removed rows.
        int size = this.contentList.size();
        this.contentList.clear();
        notifyItemRangeRemoved(0, size);
    }

    /**
     * Returns the helper stored in adapterList for the type if there is one, and otherwise
     * constructs a new one. Types 1 and 2 share the generic helper, and types 3 to 7 each have
     * their own. Any other type throws, so an unknown type fails as soon as its row is created or
     * bound.
     */
    private BaseContentAdapter getContentAdapter(int contentType) {
        if (adapterList.get(contentType) != null) {
            return adapterList.get(contentType);
        }
        switch (contentType) {
            case 1:
            case 2:
                return new GenericContentAdapter();
            case 3:
                return new SeedAdapter();
            case 4:
                return new ServerAdapter();
            case 5:
                return new SkinAdapter();
            case 6:
                return new TexturePackAdapter();
            case 7:
                return new BlogAdapter();
            default:
                throw new RuntimeException("Not implemented yet.");
        }
    }

    @Override
    public BaseContentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseContentAdapter baseContentAdapter = getContentAdapter(viewType);
        // The row is inflated with attachToRoot false because the RecyclerView attaches it itself.
        // The holder is handed this adapter and the click wrapper.
        return baseContentAdapter.createViewHolder(LayoutInflater.from(parent.getContext()).inflate(baseContentAdapter.getLayoutResId(),
                parent, false), this, internClickListener);
    }

    @Override
    public void onBindViewHolder(BaseContentViewHolder holder, int position) {
        // The helper is picked again from the item's type. It matches the helper that created the
        // holder, because holders are only reused within one view type.
        getContentAdapter(getItemViewType(position)).bindViewHolder(this, holder, getItem(position), position);
    }

    /**
     * Storing the id and name as tags lets one shared listener serve all rows, and rebinding a
     * recycled row updates what a later tap opens.
     */
    void setCreatorNameClickable(Content content, TextView tvCreator) {
        tvCreator.setTag(R.id.adapter_creator_uid, content.getCreatorUid());
        tvCreator.setTag(R.id.adapter_creator_name, content.getCreatorName());
        tvCreator.setOnClickListener(tvCreatorClickListener);
    }

    /**
     * Styles the heart and the count for the model's current liked state and installs the tap
     * handler. It also re-enables the container, which undoes the disable from a pending like when
     * the row is rebound. It tags the container with the content id so a late reply can tell
     * whether the row still shows that item.
     */
    void setLikeStatus(final C content, final ViewGroup likeContainer, final TextView tvRating) {
        final ImageView likeIcon = likeContainer.findViewById(R.id.list_item_content_like_icon);
        likeContainer.setEnabled(true);
        if (content.isLiked()) {
            likeIcon.setImageResource(io.utk.creator.skin.R.drawable.ic_heart_filled_24dp);
            // The liked state uses the content type's color from BaseFragment for both the icon
            // and the count; the unliked state uses gray and normal weight.
            likeIcon.setColorFilter(BaseFragment.getColor(content.getContentType()));
            tvRating.setTextColor(BaseFragment.getColor(content.getContentType()));
            tvRating.setTypeface(tvRating.getTypeface(), Typeface.BOLD);
        } else {
            likeIcon.setImageResource(io.utk.creator.skin.R.drawable.ic_heart_outline_24dp);
            likeIcon.setColorFilter(likeIcon.getContext().getResources().getColor(io.utk.creator.skin.R.color.tertiary_gray));
            tvRating.setTextColor(ContextCompat.getColor(likeIcon.getContext(), io.utk.creator.skin.R.color.tertiary_gray));
            tvRating.setTypeface(tvRating.getTypeface(), Typeface.NORMAL);
        }
        likeContainer.setTag(R.id.adapter_content_id, content.getId());
        likeContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Constants.ENABLE_ANIMATIONS) {
                    YoYo.with(Techniques.Pulse).playOn(v);
                }
                likeContent(content, likeContainer, tvRating);
            }
        });
    }

    /**
     * Like/Unlike an upload
     */
    private void likeContent(final C content, final ViewGroup likeContainer, final TextView tvRating) {
        if (utkActivity == null) {
            return;
        }
        if (utkActivity.currentUser == null) {
            new JoinNowDialog(utkActivity).show();
            return;
        }
        // Blocks repeat taps while the request runs. The reply turns it back on while the container
        // still shows this item; a rebind turns it on through setLikeStatus.
        likeContainer.setEnabled(false);
        // The URL is formatted from the content type and id. The signed-in user's uid and token
        // are sent as the multipart fields "me" and "token".
        Ion.with(utkActivity)
                .load(String.format(Constants.STRING_FORMAT_LOCALE,
                        API.URL_CONTENT_LIKE, content.getContentType(),
                        content.getId()))
                .setMultipartParameter("me", Long.toString(utkActivity.currentUser.getUid()))
                .setMultipartParameter("token", utkActivity.currentUser.getToken())
                .asString()
                .setCallback(new FutureCallback<String>() {
                    @Override
                    @DebugLog
                    public void onCompleted(Exception e, String result) {
                        // The boxed id is compared with equals against the tag. If the tag is null
                        // or holds another id, the row was rebound, and setLikeStatus has already
                        // enabled it for the new item.
                        if (Long.valueOf(content.getId()).equals(likeContainer.getTag(R.id.adapter_content_id))) {
                            likeContainer.setEnabled(true);
                        }
                        // A transport error or an empty body is logged and shown as a toast, and
                        // processing stops with the model unchanged.
                        if (e != null || TextUtils.isEmpty(result)) {
                            LogUtils.log(ContentAdapter.class, "Failed to perform like request.", e);
                            Toast.makeText(utkActivity, "Failed to like upload.", Toast.LENGTH_LONG).show();
                            return;
                        }
                        try {
                            JSONObject jo = new JSONObject(result);
                            // On success 1, the server's "liked" field sets the model state,
                            // rather than a local flip of the old value.
                            if (jo.getInt("success") == 1) {
                                content.setLiked(jo.getInt("liked") == 1);
                                // The view is updated only if the container is still tagged with
                                // this content's id; otherwise only the model changes.
                                if (likeContainer.getTag(R.id.adapter_content_id) != null) {
                                    if ((Long) likeContainer.getTag(R.id.adapter_content_id) != content.getId()) {
                                        LogUtils.log(ContentAdapter.class, "The view for " + content.getId() + " is no longer visible so we can't update its rating status");
                                    } else {
                                        if (jo.getInt("liked") == 0) {
                                            // The shown count is computed from the rating before
                                            // the model is updated below. With rating 10, liked 1
                                            // shows 11 and liked 0 shows 9; a rating of 0 stays at
                                            // 0.
                                            tvRating.setText(NumberUtils.getHumanReadableCount(content.getRating() == 0 ? 0 : content.getRating() - 1));
                                        } else {
                                            tvRating.setText(NumberUtils.getHumanReadableCount(content.getRating() + 1));
                                        }
                                        // Restyles the heart for the new state and re-enables the
                                        // container.
                                        setLikeStatus(content, likeContainer, tvRating);
                                    }
                                }
                                // The model's rating follows the like too, so the next toggle and
                                // a rebind count from it.
                                content.setRating(jo.getInt("liked") == 1 ? content.getRating() + 1 : Math.max(0, content.getRating() - 1));
                                // The share dialog is shown after every successful like or unlike.
                                // Only type 5 items pass their main screenshot; all others pass
                                // null.
                                ShareUtils.showShareDialog(4, utkActivity,
                                        utkActivity.getString(io.utk.creator.skin.R.string.share_dialog_body_like_generic),
                                        ShareUtils.getShareUrl(content.getContentType(), content.getId(), content.getName()),
                                        content.getContentType() == 5
                                                ? content.getMainScreenshot() : null, null);
                            } else if (jo.getInt("success") == 0) {
                                // On success 0, only code 429 shows a message (the rate-limit
                                // text). Other codes, and other success values, return without
                                // feedback.
                                if (jo.getInt("code") == 429) {
                                    Toast.makeText(utkActivity, io.utk.creator.skin.R.string.content_view_like_error_rate_limit,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (JSONException jsonException) {
                            // A reply missing any field read with getInt also ends up here,
                            // because getInt throws JSONException.
                            LogUtils.log(
                                    ContentAdapter.class,
                                    "Failed to parse like response.", jsonException);
                            Toast.makeText(utkActivity, "Failed to like upload.", Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }
}
