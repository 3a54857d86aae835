/*
 * Stand-in for SQLCipher's SQLiteDatabase, whose native libraries are built for Android only. It
 * holds just the members that Database calls and hands them on to Android's own SQLite; the
 * password is not used, so the database is not encrypted.
 */
package net.sqlcipher.database;

import android.content.Context;
import android.database.Cursor;

import java.io.File;

public class SQLiteDatabase {

    private final android.database.sqlite.SQLiteDatabase db;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    public static void loadLibs(Context context) {
        // Android's SQLite needs no libraries loaded.
    }

    public static SQLiteDatabase openOrCreateDatabase(File file, String password, android.database.sqlite.SQLiteDatabase.CursorFactory factory) {
        // Like SQLCipher, Android adds its android_metadata table on open.
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(file.getPath(), factory,
                android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY));
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return db.rawQuery(sql, selectionArgs);
    }
}
