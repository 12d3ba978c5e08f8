/*
 * Connects Realm result change notifications and scroll events to a RecyclerView. One listener
 * scrolls to the last item whenever a change set has insertions. Another replays a change set as
 * adapter range notifications. A scroll listener turns downward scrolls into first-visible,
 * visible and total item counts for an overridable onScroll. Each keeps only the view, adapter or
 * layout manager passed to its constructor.
 */
package io.utk.util;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

import io.realm.OrderedCollectionChangeSet;
import io.realm.OrderedRealmCollectionChangeListener;
import io.realm.RealmResults;

public class RecyclerViewUtils {

    /**
     * Registered on a RealmResults to keep the list at its last row. Change sets in the ERROR
     * state and sets without insertions are ignored.
     */
    public static class ScrollToEndOnInsertionChangeListener<E>
            implements OrderedRealmCollectionChangeListener<RealmResults<E>> {

        private RecyclerView recyclerView;

        public ScrollToEndOnInsertionChangeListener(final RecyclerView _recyclerView) {
            recyclerView = _recyclerView;
        }

        @Override
        public void onChange(final RealmResults<E> elements,
                             final OrderedCollectionChangeSet changeSet) {
            if (recyclerView == null ||
                    changeSet.getState() == OrderedCollectionChangeSet.State.ERROR ||
                    changeSet.getInsertions().length == 0) {
                return;
            }

            // The scroll runs later on the view's queue, so attachment and the layout manager are
            // checked again when it runs. The target is the item count minus one; for example, 10
            // items scroll to position 9.
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    if (recyclerView == null ||
                            !recyclerView.isAttachedToWindow() ||
                            recyclerView.getLayoutManager() == null) {
                        return;
                    }
                    recyclerView.scrollToPosition(recyclerView.getLayoutManager().getItemCount() - 1);
                }
            });
        }
    }

    /**
     * Keeps a RecyclerView.Adapter in step with a RealmResults by turning each change set into
     * notify calls.
     */
    public static class RealmRecyclerViewAdapterListener<T>
            implements OrderedRealmCollectionChangeListener<RealmResults<T>> {

        private RecyclerView.Adapter adapter;

        public RealmRecyclerViewAdapterListener(final RecyclerView.Adapter _recyclerViewAdapter) {
            adapter = _recyclerViewAdapter;
        }

        @Override
        public void onChange(final RealmResults<T> elements,
                             final OrderedCollectionChangeSet changeSet) {
            LogUtils.logv(RecyclerViewUtils.class, "ChangeSet: " + changeSet.toString());

            // INITIAL indicates the first change set.
            if (changeSet.getState() == OrderedCollectionChangeSet.State.INITIAL) {
                LogUtils.log(
                        RealmRecyclerViewAdapterListener.class,
                        "onChange called with initial data, doing notifyDataSetChanged()");

                // The first change set has no earlier state to compare against, so the whole list
                // is refreshed.
                adapter.notifyDataSetChanged();
                return;
            }

            // Note: Always delete before inserting.
            final OrderedCollectionChangeSet.Range[] deletions = changeSet.getDeletionRanges();
            // Ranges are removed from last to first so that one removal does not shift the start
            // index of the ranges before it. With ranges at 2 (length 1) and 5 (length 2),
            // removing 5 and 6 first leaves index 2 valid, while the other order would move 5 to
            // 4.
            for (int i = deletions.length - 1; i >= 0; i--) {
                final OrderedCollectionChangeSet.Range range = deletions[i];
                adapter.notifyItemRangeRemoved(range.startIndex, range.length);
            }

            // Insertion ranges, and then change ranges, are applied in ascending order after all
            // deletions.
            final OrderedCollectionChangeSet.Range[] insertions = changeSet.getInsertionRanges();
            for (final OrderedCollectionChangeSet.Range range : insertions) {
                adapter.notifyItemRangeInserted(range.startIndex, range.length);
            }

            final OrderedCollectionChangeSet.Range[] modifications = changeSet.getChangeRanges();
            for (final OrderedCollectionChangeSet.Range range : modifications) {
                adapter.notifyItemRangeChanged(range.startIndex, range.length);
            }
        }
    }

    /**
     * Passes counts to onScroll only for downward scrolls with valid counts. Because the
     * constructor is protected, instances come from a subclass or from code in this package.
     */
    public static class EndlessRecyclerViewScrollListener extends RecyclerView.OnScrollListener {
        private RecyclerView.LayoutManager layoutManager;

        protected EndlessRecyclerViewScrollListener(final RecyclerView.LayoutManager _layoutManager) {
            this.layoutManager = _layoutManager;
        }

        @Override
        public void onScrolled(final RecyclerView recyclerView,
                               final int dx,
                               final int dy) {
            if (dy <= 0) {
                // Not scrolling down.
                return;
            }

            int totalItemCount;
            int firstVisibleItem;
            int visibleItemCount;

            if (layoutManager instanceof LinearLayoutManager) {
                // GridLayoutManager extends LinearLayoutManager and also takes this branch.
                // visibleItemCount is the last visible position minus the first, so positions 3 to
                // 7 give 4.
                final LinearLayoutManager lLayoutManager = (LinearLayoutManager) layoutManager;
                // Get the total amount of displayed cards.
                visibleItemCount = lLayoutManager.findLastVisibleItemPosition() -
                        lLayoutManager.findFirstVisibleItemPosition();
                firstVisibleItem = lLayoutManager.findFirstVisibleItemPosition();
                totalItemCount = lLayoutManager.getItemCount();
            } else if (layoutManager instanceof StaggeredGridLayoutManager) {
                final StaggeredGridLayoutManager lLayoutManager =
                        (StaggeredGridLayoutManager) layoutManager;
                // For a staggered grid, only the last span's first and last visible positions are
                // used.
                final int spanIndex = lLayoutManager.getSpanCount() - 1;
                visibleItemCount = lLayoutManager.findLastVisibleItemPositions(null)[spanIndex]
                        - lLayoutManager.findFirstVisibleItemPositions(null)[spanIndex];
                firstVisibleItem = lLayoutManager.findFirstVisibleItemPositions(null)[spanIndex];
                totalItemCount = lLayoutManager.getItemCount();
            } else {
                throw new RuntimeException("Unsupported LayoutManager " +
                        layoutManager.getClass().getSimpleName());
            }

            // When nothing is visible, the find methods return RecyclerView.NO_POSITION (-1),
            // which makes firstVisibleItem negative. The call is then logged and skipped.
            if (visibleItemCount < 0 || firstVisibleItem < 0 || totalItemCount < 0) {
                LogUtils.log(
                        EndlessRecyclerViewScrollListener.class,
                        "Invalid item counts. firstVisibleItem: " + firstVisibleItem +
                                ", visibleItemCount: " + visibleItemCount +
                                ", totalItemCount: " + totalItemCount
                );
                return;
            }

            onScroll(firstVisibleItem, visibleItemCount, totalItemCount);
        }

        /**
         * An empty hook called after each valid downward scroll; subclasses override it to act on
         * the counts.
         */
        public void onScroll(int firstVisibleItem,
                             int visibleItemCount,
                             int totalItemCount) {
        }
    }
}
