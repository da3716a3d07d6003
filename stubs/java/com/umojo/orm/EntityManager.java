// Stands in for the umojo ORM's entity manager: one SQLite database, tables made from entity annotations.
package com.umojo.orm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.umojo.orm.core.EntityMapping;
import com.umojo.orm.core.query.Query;

import java.util.HashMap;
import java.util.Map;

public class EntityManager {
    final Context context;
    private final SQLiteDatabase db;
    private final Map<Class<?>, EntityMapping<?>> mappings = new HashMap<>();

    EntityManager(Context context) {
        this.context = context;
        db = context.openOrCreateDatabase("yogapractika.db", Context.MODE_PRIVATE, null);
    }

    @SuppressWarnings("unchecked")
    private synchronized <T> EntityMapping<T> mapping(Class<T> type) {
        EntityMapping<T> mapping = (EntityMapping<T>) mappings.get(type);
        if (mapping == null) {
            mapping = new EntityMapping<>(type);
            mapping.createTable(db);
            mappings.put(type, mapping);
        }
        return mapping;
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void commit() {
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    @SuppressWarnings("unchecked")
    public <T> void create(T entity) {
        EntityMapping<T> mapping = mapping((Class<T>) entity.getClass());
        mapping.setId(entity, db.insertOrThrow(mapping.table, null, mapping.toValues(entity)));
    }

    @SuppressWarnings("unchecked")
    public <T> void delete(T entity) {
        EntityMapping<T> mapping = mapping((Class<T>) entity.getClass());
        db.delete(mapping.table, mapping.idColumn + " = ?", new String[] {mapping.idArg(entity)});
    }

    public void deleteAll(Class<?> type) {
        db.delete(mapping(type).table, null, null);
    }

    public <T> Query<T> createQuery(Class<T> type) {
        return new Query<>(db, mapping(type));
    }
}
