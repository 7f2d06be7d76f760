/*
 * Stand-in for Realm's Android database. The real library (io.realm:realm-android-library) is
 * served, but its native library is built for Android devices only and cannot load on this JVM.
 * This one keeps the objects in memory, a fresh store at each init, with only the members that the
 * app calls and the write calls that fill it.
 */
package io.realm;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm {

    private static Map<Class<?>, List<Object>> store = new HashMap<>();

    public static void init(Context context) {

        store = new HashMap<>();
    }

    public static Realm getDefaultInstance() {

        return new Realm();
    }

    @SuppressWarnings("unchecked")
    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {

        return new RealmQuery<>((List<E>) (List<?>) store.getOrDefault(clazz, new ArrayList<>()));
    }

    public void beginTransaction() {
    }

    public <E extends RealmObject> E copyToRealm(E object) {

        store.computeIfAbsent(object.getClass(), clazz -> new ArrayList<>()).add(object);
        return object;
    }

    public void commitTransaction() {
    }

    public void close() {
    }
}
