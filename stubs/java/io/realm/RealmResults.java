package io.realm;

import java.util.ArrayList;
import java.util.Collection;

/** Stand-in for Realm's RealmResults (see io.realm.Realm): what a query found. */
public class RealmResults<E extends RealmObject> extends ArrayList<E> {
    RealmResults(Collection<E> found) {
        super(found);
    }
}
