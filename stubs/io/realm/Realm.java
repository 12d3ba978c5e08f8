// Stand-in for Realm (io.realm), whose native library and bytecode transformer cannot run on a
// desktop JVM: an in-memory object store with the members the app calls. Objects are written by
// copyToRealmOrUpdate inside a transaction (committed whole or rolled back), read back as copies
// by RealmQuery, and live RealmResults tell their listeners of each commit on the main looper.
// Nothing is kept on disk: the store lasts as long as the process.
package io.realm;

import android.content.Context;
import android.util.Log;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class Realm implements Closeable {

    public interface Transaction {
        void execute(Realm realm);
    }

    private static volatile boolean initialized;

    private static final ExecutorService ASYNC = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "RealmAsyncTransaction");
            thread.setDaemon(true);
            return thread;
        }
    });

    final RealmStore store;
    private volatile boolean closed;

    private Realm(RealmStore store) {
        this.store = store;
    }

    public static void init(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Non-null context required.");
        }
        initialized = true;
    }

    /**
     * Each call returns a new instance in this stub, unlike Realm, which hands back the thread's
     * cached, reference-counted instance; close() here flags only this one object.
     */
    public static Realm getDefaultInstance() {
        if (!initialized) {
            throw new IllegalStateException("Call `Realm.init(Context)` before calling this method.");
        }
        return new Realm(RealmStore.DEFAULT);
    }

    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
    }

    void checkOpen() {
        if (closed) {
            throw new IllegalStateException("This Realm instance has already been closed.");
        }
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        checkOpen();
        return new RealmQuery<>(this, clazz);
    }

    /** Runs the transaction on this thread; it is committed whole, or undone if it throws. */
    public void executeTransaction(Transaction transaction) {
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        checkOpen();
        synchronized (store) {
            store.begin();
            try {
                transaction.execute(this);
                store.commit();
            } catch (Throwable t) {
                store.rollback();
                throw t;
            }
        }
    }

    /** Runs the transaction on a background thread with a Realm instance of its own. */
    public void executeTransactionAsync(final Transaction transaction) {
        // This stub returns nothing and takes no success or error callbacks, unlike Realm, whose
        // executeTransactionAsync returns a cancellable RealmAsyncTask.
        if (transaction == null) {
            throw new IllegalArgumentException("Transaction should not be null");
        }
        checkOpen();
        final RealmStore target = store;
        ASYNC.execute(new Runnable() {
            @Override public void run() {
                Realm background = new Realm(target);
                try {
                    background.executeTransaction(transaction);
                } catch (Throwable t) {
                    Log.e("Realm", "Async transaction failed and was rolled back", t);
                } finally {
                    background.close();
                }
            }
        });
    }

    /** Removes every object; inside a transaction, as in Realm. */
    public void deleteAll() {
        checkOpen();
        synchronized (store) {
            checkInTransaction();
            store.deleteAll();
        }
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmObject> E copyToRealmOrUpdate(E object) {
        if (object == null) {
            throw new IllegalArgumentException("Null objects cannot be copied into Realm.");
        }
        checkOpen();
        synchronized (store) {
            checkInTransaction();
            // Realm returns the managed object here; this stub returns a detached copy, so later
            // setter calls on it never reach the store.
            RealmObject row = store.upsert(object, true, new IdentityHashMap<Object, RealmObject>());
            return (E) store.copyOut(row, new IdentityHashMap<Object, Object>());
        }
    }

    public <E extends RealmObject> List<E> copyToRealmOrUpdate(Iterable<E> objects) {
        List<E> copies = new ArrayList<>();
        if (objects == null) {
            return copies;
        }
        synchronized (store) {
            checkInTransaction();
            for (E object : objects) {
                copies.add(copyToRealmOrUpdate(object));
            }
        }
        return copies;
    }

    private void checkInTransaction() {
        if (!store.isInTransaction()) {
            throw new IllegalStateException(
                    "Cannot modify managed objects outside of a write transaction.");
        }
    }
}
