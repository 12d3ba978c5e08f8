// Stand-in for Realm's Sort (io.realm): the order of RealmQuery.sort.
package io.realm;

public enum Sort {
    ASCENDING,
    DESCENDING
}
