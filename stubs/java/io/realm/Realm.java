/*
 * Holds each model class's objects in an in-memory list, rewritten whole to disk by Java
 * serialization after each copyToRealm or delete; unlike Realm, writes need no open transaction,
 * and the calls hand back the caller's own instances rather than managed or detached copies.
 */
package io.realm;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Realm database, whose native library is built for Android only and cannot load
 * on this JVM. It offers the few calls RealmHelper makes and stores the objects of each class as a
 * serialized list in the app's files dir (realm/CLASS), so they survive a restart.
 */
public class Realm {
    private static File dir;
    private static final Map<Class<?>, List<Object>> tables = new HashMap<>();

    public interface Transaction {
        void execute(Realm realm);
    }

    public static synchronized void init(Context context) {
        dir = new File(context.getFilesDir(), "realm");
        tables.clear();
    }

    public static Realm getDefaultInstance() {
        if (dir == null) {
            throw new IllegalStateException("Call Realm.init(Context) first");
        }
        return new Realm();
    }

    /**
     * Unlike Realm, which cancels a failed transaction, an exception from the transaction undoes
     * nothing here, and writes it already made stay saved.
     */
    public void executeTransaction(Transaction transaction) {
        synchronized (Realm.class) {
            transaction.execute(this);
        }
    }

    public <E extends RealmObject> E copyToRealm(E object) {
        synchronized (Realm.class) {
            table(object.getClass()).add(object);
            save(object.getClass());
        }
        return object;
    }

    public void delete(Class<? extends RealmObject> clazz) {
        synchronized (Realm.class) {
            table(clazz).clear();
            save(clazz);
        }
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        synchronized (Realm.class) {
            return new RealmQuery<>(clazz, new ArrayList<>((List<E>) (List<?>) table(clazz)));
        }
    }

    /** Detached copies the caller may change freely. */
    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objects) {
        List<E> copy = new ArrayList<>();
        for (E object : objects) {
            copy.add(object);
        }
        return copy;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> table(Class<?> clazz) {
        List<Object> table = tables.get(clazz);
        if (table == null) {
            table = new ArrayList<>();
            File file = new File(dir, clazz.getName());
            if (file.exists()) {
                try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                    table.addAll((List<Object>) in.readObject());
                } catch (IOException | ClassNotFoundException e) {
                    throw new IllegalStateException("Cannot read " + file, e);
                }
            }
            tables.put(clazz, table);
        }
        return table;
    }

    private static void save(Class<?> clazz) {
        dir.mkdirs();
        File file = new File(dir, clazz.getName());
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(new ArrayList<>(table(clazz)));
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
    }
}
