// Stand-in for Realm's RealmChangeListener (io.realm): told, on the main looper, that live
// RealmResults changed after a committed transaction.
package io.realm;

public interface RealmChangeListener<T> {
    void onChange(T t);
}
