// Part of the LitePal stand-in (library not served): maps an entity class onto its table. Table name =
// lowercase simple class name; columns = lowercase names of the non-static, non-transient fields of type
// int/long/short/boolean/float/double/String (or boxed), less @Column(ignore = true); a field named "id"
// in any case mirrors the INTEGER PRIMARY KEY AUTOINCREMENT column "id".
package org.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.annotation.Column;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class Table {
    private static final Map<Class<?>, Table> TABLES = new ConcurrentHashMap<>();

    public final String name;
    private Field idField;
    private final List<Field> fields = new ArrayList<>();

    private Table(Class<?> type) {
        name = type.getSimpleName().toLowerCase(Locale.ROOT);
        for (Class<?> c = type; c != null && c != LitePalSupport.class && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int m = f.getModifiers();
                Column column = f.getAnnotation(Column.class);
                if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic()
                        || (column != null && column.ignore()) || sqlType(f.getType()) == null) {
                    continue;
                }
                f.setAccessible(true);
                if (f.getName().equalsIgnoreCase("id")) {
                    idField = f;
                } else {
                    fields.add(f);
                }
            }
        }
    }

    public static Table of(Class<?> type) {
        Table table = TABLES.get(type);
        if (table == null) {
            table = new Table(type);
            TABLES.put(type, table);
        }
        return table;
    }

    /**
     * Only numeric, boolean and String fields get a column in this stub, and fields of any other
     * type are skipped silently; LitePal itself also stores java.util.Date fields.
     */
    private static String sqlType(Class<?> t) {
        if (t == String.class) return "TEXT";
        if (t == float.class || t == double.class || t == Float.class || t == Double.class) return "REAL";
        if (t == int.class || t == long.class || t == short.class || t == boolean.class || t == Integer.class
                || t == Long.class || t == Short.class || t == Boolean.class) return "INTEGER";
        return null;
    }

    private static String column(Field f) {
        return f.getName().toLowerCase(Locale.ROOT);
    }

    /** Creates the table if missing and adds the columns it lacks (identifiers only, no values). */
    public void create(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name)
                .append(" (id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field f : fields) {
            sql.append(", ").append(column(f)).append(' ').append(sqlType(f.getType()));
        }
        db.execSQL(sql.append(')').toString());
        Set<String> present = new HashSet<>();
        try (Cursor c = db.rawQuery("PRAGMA table_info(" + name + ")", null)) {
            while (c.moveToNext()) {
                present.add(c.getString(1).toLowerCase(Locale.ROOT));
            }
        }
        for (Field f : fields) {
            if (!present.contains(column(f))) {
                db.execSQL("ALTER TABLE " + name + " ADD COLUMN " + column(f) + " " + sqlType(f.getType()));
            }
        }
    }

    /** Column values of the entity: all of them, or those differing from the Java default plus toDefault. */
    ContentValues values(Object entity, boolean all, Set<String> toDefault) {
        ContentValues values = new ContentValues();
        for (Field f : fields) {
            Object v = get(f, entity);
            String col = column(f);
            if (!all && toDefault.contains(col)) {
                v = !f.getType().isPrimitive() ? null : f.getType() == boolean.class ? (Object) false : (Object) 0;
            } else if (!all && (v == null || Boolean.FALSE.equals(v)
                    || (v instanceof Number && ((Number) v).doubleValue() == 0))) {
                continue;
            }
            if (v == null) {
                values.putNull(col);
            } else if (v instanceof String) {
                values.put(col, (String) v);
            } else if (v instanceof Boolean) {
                values.put(col, (Boolean) v ? 1 : 0);
            } else if (v instanceof Float || v instanceof Double) {
                values.put(col, ((Number) v).doubleValue());
            } else {
                values.put(col, ((Number) v).longValue());
            }
        }
        return values;
    }

    void setId(Object entity, long id) {
        if (idField == null) return;
        try {
            Class<?> t = idField.getType();
            if (t == int.class || t == Integer.class) idField.set(entity, (int) id);
            else if (t == short.class || t == Short.class) idField.set(entity, (short) id);
            else if (t == long.class || t == Long.class) idField.set(entity, id);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Builds an entity from the cursor's current row. */
    public <T> T read(Cursor c, Class<T> type) {
        try {
            Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T entity = constructor.newInstance();
            long id = c.getLong(c.getColumnIndexOrThrow("id"));
            if (entity instanceof LitePalSupport) {
                ((LitePalSupport) entity).baseObjId = id;
            }
            setId(entity, id);
            for (Field f : fields) {
                int i = c.getColumnIndex(column(f));
                if (i >= 0 && !c.isNull(i)) {
                    f.set(entity, cell(c, i, f.getType()));
                }
            }
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot build " + type.getName(), e);
        }
    }

    private static Object cell(Cursor c, int i, Class<?> t) {
        if (t == String.class) return c.getString(i);
        if (t == int.class || t == Integer.class) return c.getInt(i);
        if (t == long.class || t == Long.class) return c.getLong(i);
        if (t == short.class || t == Short.class) return c.getShort(i);
        if (t == boolean.class || t == Boolean.class) return c.getInt(i) != 0;
        if (t == float.class || t == Float.class) return c.getFloat(i);
        return c.getDouble(i);
    }

    private static Object get(Field f, Object entity) {
        try {
            return f.get(entity);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
