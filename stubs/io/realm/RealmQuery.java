/* Stand-in for Realm's query, filtering the stored objects by field name: see Realm.java. */
package io.realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Filters a copy of the stored list in memory, reading each field by reflection; unlike Realm,
 * `equalTo` here accepts only String values.
 */
public class RealmQuery<E> {

    private final List<E> objects = new ArrayList<>();

    RealmQuery(List<E> objects) {

        this.objects.addAll(objects);
    }

    public RealmQuery<E> equalTo(String fieldName, String value) {

        objects.removeIf(object -> !Objects.equals(field(object, fieldName), value));
        return this;
    }

    public RealmResults<E> findAll() {

        return new RealmResults<>(objects);
    }

    public E findFirst() {

        return objects.isEmpty() ? null : objects.get(0);
    }

    static Object field(Object object, String fieldName) {

        try {
            java.lang.reflect.Field field = object.getClass().getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Invalid field name: " + fieldName, e);
        }
    }
}
