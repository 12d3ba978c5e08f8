// Stand-in for Realm's RealmObject (io.realm): the base class of the model classes kept in the
// in-memory object store of this package (see Realm). It carries no state of its own.
package io.realm;

public abstract class RealmObject {
}
