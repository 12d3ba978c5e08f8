// Part of the Realm stand-in (io.realm): a query over the rows of one model class. Conditions are
// joined by AND unless or() stands between them (AND binds first); beginGroup/endGroup bracket
// them. Field names may follow links ("lastMessage.time").
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;

public class RealmQuery<E> {

    private interface Condition {
        boolean test(Object row);
    }

    /** A group: alternatives joined by OR, each a list of conditions joined by AND. */
    private static final class Group implements Condition {
        final List<List<Condition>> alternatives = new ArrayList<>();

        Group() {
            alternatives.add(new ArrayList<Condition>());
        }

        @Override public boolean test(Object row) {
            for (List<Condition> all : alternatives) {
                boolean match = true;
                for (Condition c : all) {
                    if (!c.test(row)) {
                        match = false;
                        break;
                    }
                }
                if (match) {
                    return true;
                }
            }
            return false;
        }

        void add(Condition condition) {
            alternatives.get(alternatives.size() - 1).add(condition);
        }
    }

    private final Realm realm;
    private final Class<E> clazz;
    private final Deque<Group> groups = new ArrayDeque<>();
    private Comparator<RealmObject> order;

    RealmQuery(Realm realm, Class<E> clazz) {
        this.realm = realm;
        this.clazz = clazz;
        groups.push(new Group());
    }

    /**
     * Realm has typed overloads of equalTo; this stub takes any Object and compares any two
     * numbers by value, so an Integer 5 matches a field holding the long 5.
     */
    public RealmQuery<E> equalTo(String fieldName, final Object value) {
        final Field[] path = path(fieldName);
        groups.peek().add(new Condition() {
            @Override public boolean test(Object row) {
                Object actual = valueAt(path, row);
                if (actual == null || value == null) {
                    return actual == value;
                }
                if (actual instanceof Number && value instanceof Number) {
                    return compare(actual, value) == 0;
                }
                return actual.equals(value);
            }
        });
        return this;
    }

    /**
     * A field that does not hold a number makes this condition false for every row here, whereas
     * Realm throws IllegalArgumentException for a field of the wrong type.
     */
    public RealmQuery<E> greaterThan(String fieldName, final long value) {
        final Field[] path = path(fieldName);
        groups.peek().add(new Condition() {
            @Override public boolean test(Object row) {
                Object actual = valueAt(path, row);
                return actual instanceof Number && compare(actual, value) > 0;
            }
        });
        return this;
    }

    public RealmQuery<E> and() {
        return this;
    }

    public RealmQuery<E> or() {
        groups.peek().alternatives.add(new ArrayList<Condition>());
        return this;
    }

    public RealmQuery<E> beginGroup() {
        groups.push(new Group());
        return this;
    }

    public RealmQuery<E> endGroup() {
        if (groups.size() < 2) {
            throw new IllegalStateException("endGroup() without a matching beginGroup()");
        }
        Group group = groups.pop();
        groups.peek().add(group);
        return this;
    }

    public RealmQuery<E> sort(String fieldName, final Sort sortOrder) {
        final Field[] path = path(fieldName);
        order = new Comparator<RealmObject>() {
            @Override public int compare(RealmObject a, RealmObject b) {
                int c = RealmQuery.compare(valueAt(path, a), valueAt(path, b));
                return sortOrder == Sort.DESCENDING ? -c : c;
            }
        };
        return this;
    }

    public RealmResults<E> findAll() {
        realm.checkOpen();
        return new RealmResults<>(realm, this);
    }

    @SuppressWarnings("unchecked")
    public E findFirst() {
        // Realm returns the managed object or null; this stub returns a detached copy of the first
        // match.
        realm.checkOpen();
        synchronized (realm.store) {
            List<RealmObject> rows = select();
            return rows.isEmpty() ? null
                    : (E) realm.store.copyOut(rows.get(0), new IdentityHashMap<Object, Object>());
        }
    }

    /** The matching rows in query order; the caller holds the store's lock. */
    List<RealmObject> select() {
        if (groups.size() != 1) {
            throw new IllegalStateException("Missing endGroup() in the query.");
        }
        Group root = groups.peek();
        List<RealmObject> rows = new ArrayList<>();
        for (RealmObject row : realm.store.table(clazz)) {
            if (root.test(row)) {
                rows.add(row);
            }
        }
        if (order != null) {
            Collections.sort(rows, order); // stable: equal keys keep the table's order
        }
        return rows;
    }

    private Field[] path(String fieldName) {
        String[] names = fieldName.split("\\.");
        Field[] path = new Field[names.length];
        Class<?> type = clazz;
        for (int i = 0; i < names.length; i++) {
            if (type == null || !RealmObject.class.isAssignableFrom(type)) {
                throw new IllegalArgumentException("Invalid query field: " + fieldName);
            }
            path[i] = RealmStore.field(type, names[i]);
            type = path[i].getType();
        }
        return path;
    }

    private static Object valueAt(Field[] path, Object row) {
        Object value = row;
        for (Field f : path) {
            if (value == null) {
                return null;
            }
            value = RealmStore.read(f, value);
        }
        return value;
    }

    /** Orders values as Realm does: null first, numbers by value, others by compareTo. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Number && b instanceof Number) {
            if (isIntegral(a) && isIntegral(b)) {
                return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
            }
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        return ((Comparable) a).compareTo(b);
    }

    private static boolean isIntegral(Object n) {
        return n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte;
    }
}
