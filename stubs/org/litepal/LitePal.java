// Stand-in for LitePal's static org.litepal.LitePal API (library not served): a small ORM over
// android.database.sqlite. The database name, version and mapped classes come from
// assets/litepal.xml (<dbname value/>, <version value/>, <list><mapping class/></list>); each mapped
// class gets its table (see org.litepal.crud.Table). Query values are always bound as SQL parameters.
package org.litepal;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Xml;

import org.litepal.crud.LitePalSupport;
import org.litepal.crud.Table;
import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class LitePal {
    private static Context context;
    private static SQLiteOpenHelper helper;

    /** Sets the context the database is opened with; a new context closes the previous database. */
    public static synchronized void initialize(Context appContext) {
        if (context != appContext && helper != null) {
            helper.close();
            helper = null;
        }
        context = appContext;
    }

    public static synchronized SQLiteDatabase getDatabase() {
        if (helper == null) {
            helper = openHelper();
        }
        return helper.getWritableDatabase();
    }

    private static SQLiteOpenHelper openHelper() {
        String name = "litepal";
        int version = 1;
        final List<Table> tables = new ArrayList<>();
        try (InputStream in = context.getAssets().open("litepal.xml")) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            for (int e = parser.getEventType(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
                if (e != XmlPullParser.START_TAG) continue;
                if ("dbname".equals(parser.getName())) {
                    name = parser.getAttributeValue(null, "value");
                } else if ("version".equals(parser.getName())) {
                    version = Integer.parseInt(parser.getAttributeValue(null, "value").trim());
                } else if ("mapping".equals(parser.getName())) {
                    tables.add(Table.of(Class.forName(parser.getAttributeValue(null, "class").trim())));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("cannot read assets/litepal.xml", e);
        }
        return new SQLiteOpenHelper(context, name.endsWith(".db") ? name : name + ".db", null, version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            // In this stub onUpgrade does nothing, so raising the version in litepal.xml leaves
            // existing tables as they are; LitePal itself alters the tables on an upgrade to match
            // the mapped classes.
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }

            @Override
            public void onOpen(SQLiteDatabase db) {
                for (Table table : tables) {
                    table.create(db);
                }
            }
        };
    }

    public static FluentQuery where(String... conditions) {
        return new FluentQuery().where(conditions);
    }

    public static FluentQuery order(String column) {
        return new FluentQuery().order(column);
    }

    public static <T> T findFirst(Class<T> modelClass) {
        return new FluentQuery().findFirst(modelClass);
    }

    public static <T> List<T> findAll(Class<T> modelClass) {
        return new FluentQuery().find(modelClass);
    }

    public static <T> T find(Class<T> modelClass, long id) {
        return where("id = ?", String.valueOf(id)).findFirst(modelClass);
    }

    public static int count(Class<?> modelClass) {
        return new FluentQuery().count(modelClass);
    }

    public static int delete(Class<?> modelClass, long id) {
        return getDatabase().delete(Table.of(modelClass).name, "id = ?", new String[]{String.valueOf(id)});
    }

    /** Deletes the rows matching {@code conditions[0]} (rest: its arguments), or all rows. */
    public static int deleteAll(Class<?> modelClass, String... conditions) {
        String where = conditions.length > 0 ? conditions[0] : null;
        String[] args = conditions.length > 1 ? Arrays.copyOfRange(conditions, 1, conditions.length) : null;
        return getDatabase().delete(Table.of(modelClass).name, where, args);
    }

    /** Saves every entity in one transaction; false (and nothing kept) if one fails. */
    public static boolean saveAll(Collection<? extends LitePalSupport> entities) {
        SQLiteDatabase db = getDatabase();
        db.beginTransaction();
        try {
            for (LitePalSupport entity : entities) {
                if (!entity.save()) {
                    return false;
                }
            }
            db.setTransactionSuccessful();
            return true;
        } finally {
            db.endTransaction();
        }
    }

    /** A query built by where/order/limit/offset and run by find/findFirst/count. */
    public static class FluentQuery {
        private String where;
        private String[] args = new String[0];
        private String order;
        private int limit = -1;
        private int offset = -1;

        public FluentQuery where(String... conditions) {
            where = conditions.length > 0 ? conditions[0] : null;
            args = conditions.length > 1 ? Arrays.copyOfRange(conditions, 1, conditions.length) : new String[0];
            return this;
        }

        public FluentQuery order(String column) {
            order = column;
            return this;
        }

        public FluentQuery limit(int value) {
            limit = value;
            return this;
        }

        public FluentQuery offset(int value) {
            offset = value;
            return this;
        }

        public <T> List<T> find(Class<T> modelClass) {
            Table table = Table.of(modelClass);
            StringBuilder sql = new StringBuilder("SELECT * FROM ").append(table.name);
            List<String> params = new ArrayList<>(Arrays.asList(args));
            if (where != null) sql.append(" WHERE ").append(where);
            if (order != null) sql.append(" ORDER BY ").append(order);
            if (limit >= 0 || offset >= 0) {
                sql.append(" LIMIT ? OFFSET ?");
                params.add(String.valueOf(limit));
                params.add(String.valueOf(Math.max(offset, 0)));
            }
            List<T> result = new ArrayList<>();
            try (Cursor c = getDatabase().rawQuery(sql.toString(), params.toArray(new String[0]))) {
                while (c.moveToNext()) {
                    result.add(table.read(c, modelClass));
                }
            }
            return result;
        }

        public <T> T findFirst(Class<T> modelClass) {
            int oldLimit = limit;
            limit = 1;
            List<T> list = find(modelClass);
            limit = oldLimit;
            return list.isEmpty() ? null : list.get(0);
        }

        public int count(Class<?> modelClass) {
            return (int) DatabaseUtils.queryNumEntries(getDatabase(), Table.of(modelClass).name, where,
                    args.length > 0 ? args : null);
        }
    }
}
