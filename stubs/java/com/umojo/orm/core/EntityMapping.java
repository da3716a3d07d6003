// Stands in for the umojo ORM's mapping of an annotated entity class to its table and rows.
package com.umojo.orm.core;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.umojo.orm.annotations.Column;
import com.umojo.orm.annotations.Entity;
import com.umojo.orm.annotations.Id;
import com.umojo.orm.annotations.Index;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class EntityMapping<T> {
    public final String table;
    public String idColumn;
    private final Class<T> type;
    private final List<Field> fields = new ArrayList<>();
    private Field idField;

    public EntityMapping(Class<T> type) {
        this.type = type;
        table = type.getAnnotation(Entity.class).table();
        for (Field field : type.getDeclaredFields()) {
            if (field.isAnnotationPresent(Column.class)) {
                field.setAccessible(true);
                fields.add(field);
                if (field.isAnnotationPresent(Id.class)) {
                    idField = field;
                    idColumn = column(field);
                }
            }
        }
    }

    private static String column(Field field) {
        return field.getAnnotation(Column.class).name();
    }

    public void createTable(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table).append(" (");
        for (int i = 0; i < fields.size(); i++) {
            Field field = fields.get(i);
            Class<?> t = field.getType();
            sql.append(i == 0 ? "" : ", ").append(column(field)).append(field == idField ? " INTEGER PRIMARY KEY AUTOINCREMENT"
                    : t == String.class ? " TEXT" : " INTEGER");
        }
        db.execSQL(sql.append(")").toString());
        for (Field field : fields) {
            Index index = field.getAnnotation(Index.class);
            if (index != null) {
                db.execSQL("CREATE INDEX IF NOT EXISTS " + table + "_" + index.name() + " ON " + table + " (" + column(field) + ")");
            }
        }
    }

    public static String arg(Object value) {
        return value instanceof Boolean ? ((Boolean) value ? "1" : "0") : String.valueOf(value);
    }

    public ContentValues toValues(T entity) {
        ContentValues values = new ContentValues();
        try {
            for (Field field : fields) {
                if (field == idField) {
                    continue;
                }
                Object value = field.get(entity);
                String column = column(field);
                if (value == null) {
                    values.putNull(column);
                } else if (value instanceof Boolean) {
                    values.put(column, (Boolean) value ? 1 : 0);
                } else if (value instanceof Number) {
                    values.put(column, ((Number) value).longValue());
                } else {
                    values.put(column, value.toString());
                }
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
        return values;
    }

    public void setId(T entity, long id) {
        try {
            idField.set(entity, id);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public String idArg(T entity) {
        try {
            return arg(idField.get(entity));
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public T fromCursor(Cursor cursor) {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T entity = constructor.newInstance();
            for (Field field : fields) {
                int i = cursor.getColumnIndexOrThrow(column(field));
                if (cursor.isNull(i)) {
                    continue;
                }
                Class<?> t = field.getType();
                field.set(entity, t == String.class ? cursor.getString(i)
                        : t == Boolean.class ? (Object) (cursor.getLong(i) != 0)
                        : t == Integer.class || t == int.class ? (Object) cursor.getInt(i)
                        : (Object) cursor.getLong(i));
            }
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
