/*
 * Checks that a congress database file is usable. create rejects a path that is not an existing
 * regular file; isValid opens it read-only, runs SQLite's quick_check and requires each core
 * table, treating any SQLite error as invalid.
 */
package pl.bramevex.myconf.cache;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.File;

import pl.bramevex.myconf.common.AppLog;

public class DbValidator {

    private static final String[] CORE_TABLES = {"congress", "conference", "agenda", "tsession"};

    private String path;

    private DbValidator(String path) {
        this.path = path;
    }

    public static DbValidator create(Context context, String path) throws UpdateErrors.UpdateException {
        if (!new File(path).isFile()) {
            throw new UpdateErrors.UpdateException("No database file to validate: " + path);
        }
        return new DbValidator(path);
    }

    public boolean isValid() {
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
            Cursor c = db.rawQuery("PRAGMA quick_check", null);
            // quick_check yields one row reading ok when it finds no problem; an empty result is
            // also invalid.
            boolean valid = c.moveToFirst() && "ok".equalsIgnoreCase(c.getString(0));
            c.close();
            for (String table : CORE_TABLES) {
                c = db.rawQuery("select name from sqlite_master where type='table' and name=?", new String[]{table});
                // Each name must match exactly one table row; once valid is false it stays false,
                // though the remaining tables are still queried.
                valid = valid && c.getCount() == 1;
                c.close();
            }
            return valid;
        } catch (SQLiteException e) {
            AppLog.debug("DbValidator", e.getMessage());
            return false;
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }
}
