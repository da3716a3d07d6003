// Stands in for the umojo ORM's query over one entity table; values are bound as SQL parameters.
package com.umojo.orm.core.query;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.umojo.orm.core.EntityMapping;

import java.util.ArrayList;
import java.util.List;

public class Query<T> {
    private final SQLiteDatabase db;
    private final EntityMapping<T> mapping;
    private final StringBuilder where = new StringBuilder();
    private final List<String> args = new ArrayList<>();
    private String column;
    private String order;

    public Query(SQLiteDatabase db, EntityMapping<T> mapping) {
        this.db = db;
        this.mapping = mapping;
    }

    public Query<T> where(String column) {
        this.column = column;
        return this;
    }

    public Query<T> and(String column) {
        return where(column);
    }

    public Query<T> isEqualTo(Object value) {
        return condition(" = ?", value);
    }

    public Query<T> like(String pattern) {
        return condition(" LIKE ?", pattern);
    }

    private Query<T> condition(String operator, Object value) {
        where.append(where.length() == 0 ? "" : " AND ").append(column).append(operator);
        args.add(EntityMapping.arg(value));
        return this;
    }

    public Query<T> orderBy(String column, String direction) {
        order = column + " " + direction;
        return this;
    }

    public List<T> load() {
        return load(null);
    }

    public T loadSingle() {
        List<T> list = load("1");
        return list.isEmpty() ? null : list.get(0);
    }

    private List<T> load(String limit) {
        List<T> list = new ArrayList<>();
        Cursor cursor = db.query(mapping.table, null, selection(), selectionArgs(), null, null, order, limit);
        try {
            while (cursor.moveToNext()) {
                list.add(mapping.fromCursor(cursor));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    public long loadCount() {
        return DatabaseUtils.queryNumEntries(db, mapping.table, selection(), selectionArgs());
    }

    public void delete() {
        db.delete(mapping.table, selection(), selectionArgs());
    }

    private String selection() {
        return where.length() == 0 ? null : where.toString();
    }

    private String[] selectionArgs() {
        return args.toArray(new String[args.size()]);
    }
}
