package io.realm;

import java.lang.reflect.Field;
import java.util.List;

/** Stand-in for Realm's RealmQuery (see io.realm.Realm): all objects of one class. */
public class RealmQuery<E extends RealmObject> {
    private final Class<E> clazz;
    private final List<E> objects;

    RealmQuery(Class<E> clazz, List<E> objects) {
        this.clazz = clazz;
        this.objects = objects;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(objects);
    }

    /** The largest value of a numeric field, or null when there are no objects. */
    public Number max(String fieldName) {
        try {
            Field field = clazz.getDeclaredField(fieldName);
            field.setAccessible(true);
            Number max = null;
            for (E object : objects) {
                Number value = (Number) field.get(object);
                if (max == null || value.doubleValue() > max.doubleValue()) {
                    max = value;
                }
            }
            return max;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(fieldName, e);
        }
    }
}
