// Stand-in for Realm's RealmList (io.realm): a plain list of model objects held by a field of a
// RealmObject. The store copies its elements when the owner is written or read.
package io.realm;

import java.util.ArrayList;

public class RealmList<E> extends ArrayList<E> {
}
