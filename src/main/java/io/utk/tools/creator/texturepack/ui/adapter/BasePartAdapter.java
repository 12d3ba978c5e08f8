/*
 * Base class for the filterable part lists. It keeps the full item list and, for each query,
 * builds the subset that subclasses accept. That subset is handed to an AsyncListDiffer, which
 * works out row changes and updates this adapter. getItemCount and getItem always read the
 * differ's current list, not the full list. Subclasses provide the filter test, the identity test,
 * view holder creation, binding and stable ids.
 */
package io.utk.tools.creator.texturepack.ui.adapter;

import android.content.Context;
import android.support.v7.recyclerview.extensions.AsyncListDiffer;
import android.support.v7.util.DiffUtil;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class BasePartAdapter<T, VH extends BasePartViewHolder>
        extends RecyclerView.Adapter<VH> {

    protected final Context context;
    protected final LayoutInflater inflater;

    /**
     * Holds at most one listener. It may be null, in which case onItemClick does nothing.
     */
    private OnClickListener<T> clickListener;

    private List<T> items;
    private AsyncListDiffer<T> differ;

    public BasePartAdapter(Context context, List<T> items) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);

        // Collections.unmodifiableList wraps the caller's list without copying it. Filtering
        // cannot change it, but changes the caller makes show up on the next filterList call.
        this.items = Collections.unmodifiableList(items);
        // The differ diffs each submitted list and sends the resulting inserts, removals and moves
        // to this adapter.
        this.differ = new AsyncListDiffer<>(this, new DiffItemCallback());

        // Stable ids rely on each subclass overriding getItemId. Every subclass shown uses the
        // item's hashCode.
        setHasStableIds(true);
        // The initial empty query fills the list. With the shown subclasses, contains("") is true,
        // so every item appears.
        filterList("");
    }

    public final void filterList(String query) {
        List<T> filteredList = new ArrayList<>();

        for (T t : items) {
            if (shouldFilterItem(query, t)) {
                filteredList.add(t);
            }
        }

        // submitList works asynchronously. getItemCount and getItem keep showing the previous
        // subset until the diff has been applied.
        differ.submitList(filteredList);
    }

    public abstract boolean shouldFilterItem(String query, T item);

    public abstract boolean areItemsTheSame(T t1, T t2);

    public final void setOnItemClickListener(OnClickListener<T> listener) {
        this.clickListener = listener;
    }

    public final void onItemClick(T item) {
        if (this.clickListener != null) {
            clickListener.onItemClick(item);
        }
    }

    @Override
    public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

    @Override
    public abstract void onBindViewHolder(VH holder, int position);

    @Override
    public int getItemCount() {
        return differ.getCurrentList().size();
    }

    public T getItem(int position) {
        return differ.getCurrentList().get(position);
    }

    public interface OnClickListener<T> {
        void onItemClick(T item);
    }

    private class DiffItemCallback extends DiffUtil.ItemCallback<T> {

        @Override
        public boolean areItemsTheSame(T t1, T t2) {
            return BasePartAdapter.this.areItemsTheSame(t1, t2);
        }

        @Override
        public boolean areContentsTheSame(T t1, T t2) {
            // Contents always compare equal, so a row whose identity matches is never rebound just
            // because its data changed. Only insertions, removals and moves are animated.
            return true;
        }
    }
}
