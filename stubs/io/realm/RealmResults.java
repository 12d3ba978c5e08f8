// Part of the Realm stand-in (io.realm): the live result list of a RealmQuery. Results made on the
// main thread are refreshed on the main looper after every committed transaction; when that
// changed them, their listeners are told (RealmChangeListener and, with the deleted, inserted and
// changed positions, OrderedRealmCollectionChangeListener). get() returns a copy of the row.
package io.realm;

import android.os.Looper;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class RealmResults<E> extends AbstractList<E> {

    private final Realm realm;
    private final RealmQuery<E> query;
    private volatile List<RealmObject> rows;
    private volatile long[] versions;
    /** RealmChangeListener and OrderedRealmCollectionChangeListener, in the order added. */
    private final List<Object> listeners = new CopyOnWriteArrayList<>();

    RealmResults(Realm realm, RealmQuery<E> query) {
        this.realm = realm;
        this.query = query;
        synchronized (realm.store) {
            rows = query.select();
            versions = realm.store.versionsOf(rows);
            // Only results built on the main thread are registered for refresh here, whereas Realm
            // keeps results up to date on any thread with a Looper.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                realm.store.register(this);
            }
        }
    }

    public boolean isValid() {
        return !realm.isClosed();
    }

    @Override
    public int size() {
        return rows.size();
    }

    @Override
    @SuppressWarnings("unchecked")
    public E get(int location) {
        synchronized (realm.store) {
            // Realm returns the managed object itself; the copy made here is new on every call, so
            // two get(0) calls give objects that are not ==.
            return (E) realm.store.copyOut(rows.get(location), new IdentityHashMap<Object, Object>());
        }
    }

    public void addChangeListener(RealmChangeListener<RealmResults<E>> listener) {
        addListener(listener);
    }

    public void addChangeListener(OrderedRealmCollectionChangeListener<RealmResults<E>> listener) {
        addListener(listener);
    }

    private void addListener(Object listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Listener should not be null");
        }
        // Realm also throws IllegalStateException when a listener is added on a thread without a
        // Looper; this stub accepts it, but results made off the main thread are never refreshed,
        // so such a listener is never called.
        if (!isValid()) {
            throw new IllegalStateException("This Realm instance has already been closed.");
        }
        listeners.add(listener);
    }

    public void removeAllChangeListeners() {
        listeners.clear();
    }

    /** Runs the query again (on the main looper) and tells the listeners what changed. */
    @SuppressWarnings("unchecked")
    void refresh() {
        if (!isValid()) {
            return;
        }
        List<RealmObject> newRows;
        long[] newVersions;
        synchronized (realm.store) {
            newRows = query.select();
            newVersions = realm.store.versionsOf(newRows);
        }
        OrderedCollectionChangeSet changes = diff(rows, versions, newRows, newVersions);
        rows = newRows;
        versions = newVersions;
        if (changes.isEmpty()) {
            return;
        }
        for (Object listener : listeners) {
            if (listener instanceof RealmChangeListener) {
                ((RealmChangeListener<RealmResults<E>>) listener).onChange(this);
            } else {
                ((OrderedRealmCollectionChangeListener<RealmResults<E>>) listener).onChange(this, changes);
            }
        }
    }

    /**
     * Rows found in both lists keep their place when they form the longest run in the old order
     * (a changed version there is a change); every other kept row counts as moved: deleted at its
     * old position and inserted at its new one.
     */
    static OrderedCollectionChangeSet diff(List<RealmObject> oldRows, long[] oldVersions,
                                           List<RealmObject> newRows, long[] newVersions) {
        Map<RealmObject, Integer> oldIndex = new IdentityHashMap<>();
        for (int i = 0; i < oldRows.size(); i++) {
            oldIndex.put(oldRows.get(i), i);
        }
        List<Integer> keptNew = new ArrayList<>();
        List<Integer> keptOld = new ArrayList<>();
        List<Integer> insertions = new ArrayList<>();
        boolean[] oldKept = new boolean[oldRows.size()];
        for (int j = 0; j < newRows.size(); j++) {
            Integer i = oldIndex.get(newRows.get(j));
            if (i == null) {
                insertions.add(j);
            } else {
                keptNew.add(j);
                keptOld.add(i);
                oldKept[i] = true;
            }
        }
        boolean[] stays = longestIncreasing(keptOld);
        List<Integer> deletions = new ArrayList<>();
        List<Integer> changes = new ArrayList<>();
        for (int i = 0; i < oldKept.length; i++) {
            if (!oldKept[i]) {
                deletions.add(i);
            }
        }
        for (int k = 0; k < keptNew.size(); k++) {
            int j = keptNew.get(k);
            int i = keptOld.get(k);
            if (!stays[k]) {
                deletions.add(i);
                insertions.add(j);
            } else if (newVersions[j] != oldVersions[i]) {
                changes.add(j);
            }
        }
        return new OrderedCollectionChangeSet(OrderedCollectionChangeSet.State.UPDATE,
                sorted(deletions), sorted(insertions), sorted(changes));
    }

    /** Marks one longest strictly increasing subsequence of seq (patience sorting). */
    private static boolean[] longestIncreasing(List<Integer> seq) {
        int n = seq.size();
        int[] tails = new int[n];
        int[] prev = new int[n];
        int length = 0;
        for (int i = 0; i < n; i++) {
            int lo = 0;
            int hi = length;
            while (lo < hi) {
                int mid = (lo + hi) >>> 1;
                if (seq.get(tails[mid]) < seq.get(i)) {
                    lo = mid + 1;
                } else {
                    hi = mid;
                }
            }
            prev[i] = lo > 0 ? tails[lo - 1] : -1;
            tails[lo] = i;
            if (lo == length) {
                length++;
            }
        }
        boolean[] marked = new boolean[n];
        for (int k = length > 0 ? tails[length - 1] : -1; k >= 0; k = prev[k]) {
            marked[k] = true;
        }
        return marked;
    }

    private static int[] sorted(List<Integer> values) {
        int[] result = new int[values.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = values.get(i);
        }
        Arrays.sort(result);
        return result;
    }
}
