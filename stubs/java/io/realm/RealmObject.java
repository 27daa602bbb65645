package io.realm;

/** Stand-in for Realm's RealmObject (see io.realm.Realm): the base of the stored model classes. */
public abstract class RealmObject {
}
