// Stand-in for LitePal's org.litepal.crud.LitePalSupport (library not served): base class of the
// entities, with save/update/updateAll/delete over the stand-in's SQLite database (values bound as
// SQL parameters). Table and column rules: see Table.
package org.litepal.crud;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import org.litepal.LitePal;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class LitePalSupport {
    /** Row id once saved or loaded; 0 while unsaved. */
    long baseObjId;
    private final Set<String> toDefault = new HashSet<>();

    /** Inserts the entity (all columns), or rewrites its row if it is already saved; fills the id field. */
    public boolean save() {
        Table table = Table.of(getClass());
        SQLiteDatabase db = LitePal.getDatabase();
        ContentValues values = table.values(this, true, toDefault);
        if (baseObjId > 0 && db.update(table.name, values, "id = ?", new String[]{String.valueOf(baseObjId)}) > 0) {
            toDefault.clear();
            return true;
        }
        long id = db.insert(table.name, "id", values);
        if (id == -1) {
            return false;
        }
        baseObjId = id;
        table.setId(this, id);
        toDefault.clear();
        return true;
    }

    /** Writes the non-default fields (and those named in setToDefault) into row {@code id}. */
    public int update(long id) {
        return updateAll("id = ?", String.valueOf(id));
    }

    /** Like update(long) for every row matching {@code conditions[0]} with the rest as its arguments. */
    public int updateAll(String... conditions) {
        Table table = Table.of(getClass());
        ContentValues values = table.values(this, false, toDefault);
        toDefault.clear();
        if (values.size() == 0) {
            return 0;
        }
        String where = conditions.length > 0 ? conditions[0] : null;
        String[] args = conditions.length > 1 ? Arrays.copyOfRange(conditions, 1, conditions.length) : null;
        return LitePal.getDatabase().update(table.name, values, where, args);
    }

    /** Deletes this entity's row if it is saved. */
    public int delete() {
        if (baseObjId <= 0) {
            return 0;
        }
        int rows = LitePal.delete(getClass(), baseObjId);
        baseObjId = 0;
        return rows;
    }

    /** The next update/updateAll also writes this field's Java default (0, false or null). */
    public void setToDefault(String fieldName) {
        toDefault.add(fieldName.toLowerCase(Locale.ROOT));
    }
}
