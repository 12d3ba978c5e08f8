// Part of the Realm stand-in (io.realm): the in-memory object store that every Realm instance of
// the process shares. A table per model class holds stored copies ("rows") of the objects written
// by copyToRealmOrUpdate, found again by their @PrimaryKey field. Writes happen inside a
// transaction (holding this object's lock) and are undone if it fails; every commit has the live
// RealmResults refreshed on the main looper, which tells their listeners. Callers hold the lock.
package io.realm;

import android.os.Handler;
import android.os.Looper;

import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class RealmStore {

    static final RealmStore DEFAULT = new RealmStore();

    private static final Map<Class<?>, List<Field>> FIELDS = new ConcurrentHashMap<>();

    private final Map<Class<?>, List<RealmObject>> tables = new HashMap<>();
    private final Map<Class<?>, Map<Object, RealmObject>> keys = new HashMap<>();
    /** The store version at which each row was last written. */
    private final Map<RealmObject, Long> versions = new IdentityHashMap<>();
    private long version;
    /** Undo steps of the open write transaction, latest first; null when none is open. */
    private Deque<Runnable> undo;
    private final List<WeakReference<RealmResults<?>>> live = new ArrayList<>();

    // ---- transactions ----

    void begin() {
        if (undo != null) {
            throw new IllegalStateException("The Realm is already in a write transaction.");
        }
        undo = new ArrayDeque<>();
    }

    boolean isInTransaction() {
        return undo != null;
    }

    void commit() {
        undo = null;
        notifyLiveResults();
    }

    void rollback() {
        while (undo != null && !undo.isEmpty()) {
            undo.pop().run();
        }
        undo = null;
    }

    // ---- writing ----

    void deleteAll() {
        final Map<Class<?>, List<RealmObject>> oldTables = new HashMap<>(tables);
        final Map<Class<?>, Map<Object, RealmObject>> oldKeys = new HashMap<>(keys);
        tables.clear();
        keys.clear();
        version++;
        undo.push(new Runnable() {
            @Override public void run() {
                tables.putAll(oldTables);
                keys.putAll(oldKeys);
            }
        });
    }

    /**
     * Writes obj (and the objects it links to) into the tables and returns its row. A class with a
     * primary key has the row of the same key updated; one without gets a new row, which
     * copyToRealmOrUpdate refuses for the object itself (requireKey).
     */
    RealmObject upsert(RealmObject obj, boolean requireKey, Map<Object, RealmObject> seen) {
        RealmObject done = seen.get(obj);
        if (done != null) {
            return done;
        }
        final Class<?> type = obj.getClass();
        Field pk = primaryKey(type);
        if (requireKey && pk == null) {
            throw new IllegalArgumentException("A RealmObject with no @PrimaryKey cannot be updated: "
                    + type.getName());
        }
        final Object key = pk == null ? null : read(pk, obj);
        RealmObject row = pk == null ? null : keyTable(type).get(key);
        final List<Field> fields = fields(type);
        if (row == null) {
            final RealmObject added = newInstance(type);
            table(type).add(added);
            if (pk != null) {
                keyTable(type).put(key, added);
            }
            undo.push(new Runnable() {
                @Override public void run() {
                    List<RealmObject> rows = table(type);
                    for (int i = rows.size() - 1; i >= 0; i--) {
                        if (rows.get(i) == added) {
                            rows.remove(i);
                            break;
                        }
                    }
                    if (keyTable(type).get(key) == added) {
                        keyTable(type).remove(key);
                    }
                    versions.remove(added);
                }
            });
            row = added;
        } else {
            final RealmObject updated = row;
            final Object[] before = new Object[fields.size()];
            for (int i = 0; i < before.length; i++) {
                before[i] = read(fields.get(i), updated);
            }
            final Long beforeVersion = versions.get(updated);
            undo.push(new Runnable() {
                @Override public void run() {
                    for (int i = 0; i < before.length; i++) {
                        write(fields.get(i), updated, before[i]);
                    }
                    versions.put(updated, beforeVersion);
                }
            });
        }
        seen.put(obj, row);
        for (Field f : fields) {
            write(f, row, storedValue(read(f, obj), seen));
        }
        versions.put(row, ++version);
        return row;
    }

    private Object storedValue(Object value, Map<Object, RealmObject> seen) {
        if (value instanceof RealmObject) {
            return upsert((RealmObject) value, false, seen);
        }
        if (value instanceof RealmList) {
            RealmList<Object> list = new RealmList<>();
            for (Object element : (RealmList<?>) value) {
                list.add(storedValue(element, seen));
            }
            return list;
        }
        return value;
    }

    // ---- reading ----

    List<RealmObject> table(Class<?> type) {
        List<RealmObject> rows = tables.get(type);
        if (rows == null) {
            rows = new ArrayList<>();
            tables.put(type, rows);
        }
        return rows;
    }

    private Map<Object, RealmObject> keyTable(Class<?> type) {
        Map<Object, RealmObject> byKey = keys.get(type);
        if (byKey == null) {
            byKey = new HashMap<>();
            keys.put(type, byKey);
        }
        return byKey;
    }

    long[] versionsOf(List<RealmObject> rows) {
        long[] result = new long[rows.size()];
        for (int i = 0; i < result.length; i++) {
            Long v = versions.get(rows.get(i));
            result[i] = v == null ? 0 : v;
        }
        return result;
    }

    /**
     * A detached copy of a row, as a reader gets it: linked objects and lists are copied too, and
     * @Ignore fields keep the values of the no-argument constructor.
     */
    Object copyOut(Object value, Map<Object, Object> seen) {
        if (value instanceof RealmObject) {
            Object done = seen.get(value);
            if (done != null) {
                return done;
            }
            RealmObject copy = newInstance(value.getClass());
            seen.put(value, copy);
            for (Field f : fields(value.getClass())) {
                write(f, copy, copyOut(read(f, value), seen));
            }
            return copy;
        }
        if (value instanceof RealmList) {
            RealmList<Object> list = new RealmList<>();
            for (Object element : (RealmList<?>) value) {
                list.add(copyOut(element, seen));
            }
            return list;
        }
        return value;
    }

    // ---- live results ----

    void register(RealmResults<?> results) {
        live.add(new WeakReference<RealmResults<?>>(results));
    }

    private void notifyLiveResults() {
        final List<RealmResults<?>> targets = new ArrayList<>();
        for (Iterator<WeakReference<RealmResults<?>>> it = live.iterator(); it.hasNext(); ) {
            RealmResults<?> results = it.next().get();
            if (results == null || !results.isValid()) {
                it.remove();
            } else {
                targets.add(results);
            }
        }
        if (targets.isEmpty()) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                for (RealmResults<?> results : targets) {
                    results.refresh();
                }
            }
        });
    }

    // ---- reflection ----

    /** The persisted fields of a model class: all instance fields but transient and @Ignore ones. */
    static List<Field> fields(Class<?> type) {
        List<Field> fields = FIELDS.get(type);
        if (fields == null) {
            List<Class<?>> chain = new ArrayList<>();
            for (Class<?> c = type; c != null && c != RealmObject.class && c != Object.class;
                 c = c.getSuperclass()) {
                // This stub stores fields inherited from model superclasses, while Realm supports
                // only model classes that extend RealmObject directly.
                chain.add(0, c);
            }
            fields = new ArrayList<>();
            for (Class<?> c : chain) {
                for (Field f : c.getDeclaredFields()) {
                    int mod = f.getModifiers();
                    if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()
                            || f.isAnnotationPresent(Ignore.class)) {
                        continue;
                    }
                    f.setAccessible(true);
                    fields.add(f);
                }
            }
            FIELDS.put(type, fields);
        }
        return fields;
    }

    static Field primaryKey(Class<?> type) {
        for (Field f : fields(type)) {
            if (f.isAnnotationPresent(PrimaryKey.class)) {
                return f;
            }
        }
        return null;
    }

    static Field field(Class<?> type, String name) {
        for (Field f : fields(type)) {
            if (f.getName().equals(name)) {
                return f;
            }
        }
        throw new IllegalArgumentException("Invalid field name: '" + name + "' in " + type.getName());
    }

    static Object read(Field f, Object obj) {
        try {
            return f.get(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void write(Field f, Object obj, Object value) {
        try {
            f.set(obj, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static RealmObject newInstance(Class<?> type) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return (RealmObject) constructor.newInstance();
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(type.getName()
                    + " must have a constructor without arguments.", e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not create " + type.getName(), e);
        }
    }
}
