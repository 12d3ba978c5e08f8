// Stand-in for Realm's OrderedRealmCollectionChangeListener (io.realm): told, on the main looper,
// which positions of live RealmResults a committed transaction deleted, inserted or changed.
package io.realm;

public interface OrderedRealmCollectionChangeListener<T> {
    void onChange(T t, OrderedCollectionChangeSet changeSet);
}
