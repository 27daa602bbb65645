package com.dorletec.gojuge;

import java.util.List;

import io.realm.Realm;

/**
 * Reads and writes the stored boss timers (Collection) and judge results (History). Realm.init
 * must have run first; MainActivity does it.
 */
public class RealmHelper {
    private static RealmHelper instance;

    public static synchronized RealmHelper getInstance() {
        if (instance == null) {
            instance = new RealmHelper();
        }
        return instance;
    }

    /**
     * One past the largest Collection id, so it is free for a new Collection.
     */
    public int getNextId() {
        Number max = Realm.getDefaultInstance().where(Collection.class).max("id");
        return max == null ? 1 : max.intValue() + 1;
    }

    public void insertCollection(final Collection collection) {
        Realm.getDefaultInstance().executeTransaction(realm -> realm.copyToRealm(collection));
    }

    public List<Collection> getCollectionList() {
        Realm realm = Realm.getDefaultInstance();
        return realm.copyFromRealm(realm.where(Collection.class).findAll());
    }

    public void insertHistory(final History history) {
        Realm.getDefaultInstance().executeTransaction(realm -> realm.copyToRealm(history));
    }

    /**
     * A detached list, which the caller may change or clear.
     */
    public List<History> getHistoryList() {
        Realm realm = Realm.getDefaultInstance();
        return realm.copyFromRealm(realm.where(History.class).findAll());
    }

    public void deleteAllHistory() {
        Realm.getDefaultInstance().executeTransaction(realm -> realm.delete(History.class));
    }
}
