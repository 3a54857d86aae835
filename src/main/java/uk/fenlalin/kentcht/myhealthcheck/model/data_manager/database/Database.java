/*
 * Copies a bundled SQLCipher database into app storage on first run, opens it, applies one-time
 * schema changes, and caches every table's columns and declared types in `tables`. The constructor
 * must finish before any other method is used, because they all rely on `db` and `tables`; it
 * signals readiness by broadcasting "_database_created". updateTable writes one row keyed by date,
 * inserting or updating as needed. getAllDataAfter and getGoals export rows edited after a
 * timestamp as JSON, with goals grouped by type. The goal methods treat a complete_date of
 * '0000-00-00' as marking a goal that is still open.
 */
package uk.fenlalin.kentcht.myhealthcheck.model.data_manager.database;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONObject;

public class Database {

    /**
     * Absolute path of the working database file under the app's files directory, set at the start
     * of the constructor.
     */
    String DB_FILE_PATH;
    private Application app;
    /**
     * Stays null if copying or opening throws, since that catch only prints the stack trace.
     */
    private SQLiteDatabase db;
    HashMap<String, HashMap<String,String>> tables;

    /**
     * Steps run in a fixed order: copy the asset if needed, open, migrate weight, add missing
     * tables, read the schema, then broadcast. The schema is read last so that `tables` includes
     * the tables created just before.
     */
    public Database(Application app) {
        this.app = app;

        // Create a local copy of the SQLite database
        File db_file;
        try {
            ContextWrapper cw = new ContextWrapper(app.getApplicationContext());
            DB_FILE_PATH = cw.getFilesDir().getAbsolutePath() + "/mhc.sqlite";
            db_file = new File(DB_FILE_PATH);
            // The asset is copied only when no working file exists yet, so data written on earlier
            // launches is kept.
            if (!db_file.exists()) {
                InputStream myInput = app.getAssets().open("mhc.sqlite");
                OutputStream myOutput = new FileOutputStream(DB_FILE_PATH);
                byte[] buffer = new byte[1024];
                int size;
                // read returns -1 at end of stream, so the loop stops once the asset has been
                // fully copied in 1024-byte chunks.
                while ((size = myInput.read(buffer)) > 0) {
                    myOutput.write(buffer, 0, size);
                }
                myOutput.flush();
                myOutput.close();
                myInput.close();
                db_file = new File(DB_FILE_PATH);
            }

            // SQLCipher's native libraries must be loaded before any database can be opened.
            SQLiteDatabase.loadLibs(app);

            // The passphrase must match the one the bundled asset was encrypted with, or opening
            // fails and `db` stays null.
            db = SQLiteDatabase.openOrCreateDatabase(db_file, "DB_PASSWORD_PLACEHOLDER", null);

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Convert weight table to the new schema (performed once)
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        // The migration is guarded by a boolean in the default SharedPreferences. The flag is set
        // only after the last step succeeds.
        if(!preferences.getBoolean("__wdb_mod_weight", false)) {
            Log.v("MHC", "Converting weight");
            // The cursor is moved so the statement actually runs; rawQuery does not execute SQL
            // until the cursor is first read.
            Cursor cursor = db.rawQuery("ALTER TABLE weight RENAME TO weight_old;", null);
            cursor.moveToFirst();
            if ((cursor != null) && (!cursor.isClosed())) {
                cursor.close();
            }
            // The new weight table stores value as REAL, alongside the edit_date and deleted
            // columns used by the export and sync code.
            cursor = db.rawQuery("CREATE TABLE `weight` ( `date` TEXT, `value` REAL, `edit_date` INTEGER, `deleted` INTEGER DEFAULT 0 )", null);
            cursor.moveToFirst();
            if ((cursor != null) && (!cursor.isClosed())) {
                cursor.close();
            }

            // Every row of the renamed table is copied into the new one before the old table is
            // dropped.
            cursor = db.rawQuery("SELECT date, value, edit_date, deleted FROM weight_old", null);
            if (cursor.moveToFirst()) {
                do
                {
                    String date = cursor.getString(0);
                    double value = cursor.getDouble(1);
                    // edit_date and deleted are read as int and written into the SQL as numbers.
                    // date and value are bound as strings; the REAL affinity of `value` converts
                    // text such as "72.5" back to a number.
                    int edit_date = cursor.getInt(2);
                    int deleted = cursor.getInt(3);

                    Cursor sub_cursor = db.rawQuery(
                            "INSERT INTO weight" +
                            " (`date`, `value`, `edit_date`, `deleted`) VALUES(" +
                            "?, ?, " + edit_date + ", " + deleted + ")",
                            new String[]{String.valueOf(date), String.valueOf(value)});
                    sub_cursor.moveToFirst();
                    if ((sub_cursor != null) && (!sub_cursor.isClosed())) {
                        sub_cursor.close();
                    }
                } while(cursor.moveToNext());
            }
            if ((cursor != null) && (!cursor.isClosed())) {
                cursor.close();
            }

            // The old table is dropped only after the copy loop has finished.
            cursor = db.rawQuery("DROP TABLE weight_old;", null);
            cursor.moveToFirst();
            if ((cursor != null) && (!cursor.isClosed())) {
                cursor.close();
            }

            // commit writes synchronously, so the flag is on disk before the constructor
            // continues.
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("__wdb_mod_weight", true);
            editor.commit();
        } else {
            Log.v("MHC", "Weight mod already performed");
        }

        // Add carbonmonoxide table if necessary
        try {
            // There is no IF NOT EXISTS, so on later launches this throws because the table
            // already exists. The catch turns that into a log line, which makes the step
            // repeatable on every start.
            Cursor cursor = db.rawQuery(
                "CREATE TABLE \"carbonmonoxide\" ( " +
                "`date` TEXT, " +
                "`value` INTEGER, " +
                "`edit_date` INTEGER, " +
                "`deleted` INTEGER DEFAULT 0 " +
                ")",
            null);
            cursor.moveToFirst();
            if ((cursor != null) && (!cursor.isClosed())) {
                cursor.close();
            }
            Log.v("MHC", "Added carbon monoxide table");
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.v("MHC", "Could not add carbon monoxide table. Already exists?");
        }

        // Add wellbeing table if necessary
        try {
            // Same pattern as the carbon monoxide table: the statement fails harmlessly once the
            // table exists.
            Cursor cursor = db.rawQuery(
                "CREATE TABLE \"wellbeing\" ( " +
                "`date` TEXT, " +
                "`value` INTEGER, " +
                "`edit_date` INTEGER, " +
                "`deleted` INTEGER DEFAULT 0 " +
                ")",
            null);
            cursor.moveToFirst();
            if ((cursor != null) && (!cursor.isClosed())) {
                cursor.close();
            }
            Log.v("MHC", "Added wellbeing table");
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.v("MHC", "Could not add wellbeing table. Already exists?");
        }

        // Add table details to tables map
        tables = new HashMap<>();
        // sqlite_master lists every table in the file, including the ones created just above.
        Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table';", null);
        if(cursor.moveToFirst())
        {
            do
            {
                String table_name = cursor.getString(0);
                // sqlite_sequence is SQLite's internal autoincrement bookkeeping table and holds
                // no app data.
                if (!table_name.equals("sqlite_sequence")) {
                    // table_info returns one row per column, with the name at index 1 and the
                    // declared type at index 2. For example, weight gives {date: TEXT, value:
                    // REAL, edit_date: INTEGER, deleted: INTEGER}.
                    Cursor sub_cursor = db.rawQuery("pragma table_info(" + quoteIdentifier(table_name) + ")", null);
                    HashMap<String, String> columns = new HashMap<String, String>();
                    if (sub_cursor.moveToFirst()) {
                        do {
                            String column_name = sub_cursor.getString(1);
                            String column_type = sub_cursor.getString(2);
                            columns.put(column_name, column_type);
                        } while (sub_cursor.moveToNext());
                    }
                    if ((sub_cursor != null) && (!sub_cursor.isClosed())) {
                        sub_cursor.close();
                    }
                    tables.put(table_name, columns);
                }
            } while(cursor.moveToNext());
        }
        if ((cursor != null) && (!cursor.isClosed())) {
            cursor.close();
        }

        // Receivers registered with LocalBroadcastManager for this action learn that `db` and
        // `tables` are ready for use.
        Intent intent = new Intent("_database_created");
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
    }

    /**
     * Upserts one row keyed by date: it updates the row if one exists with that date, otherwise it
     * inserts. fields maps column names to values, which are all bound as strings. fields must
     * hold at least one entry, because the comma trimming assumes one.
     */
    public void updateTable(String table, String entry_date, HashMap<String, String> fields) {

        Cursor cursor;
        // Only existence matters here, so the check selects just the date column.
        cursor = db.rawQuery("SELECT date FROM " + quoteIdentifier(table) + " WHERE date = ?", new String[]{String.valueOf(entry_date)});

        if(cursor.moveToFirst())
        {
            String sql = "UPDATE " + quoteIdentifier(table) + " SET";
            ArrayList<String> args = new ArrayList<>();
            Set<String> fields_key_set = fields.keySet();
            Iterator<String> it = fields_key_set.iterator();
            while (it.hasNext())
            {
                String field_name = it.next();
                String field_value = fields.get(field_name);
                sql += " " + quoteIdentifier(field_name) + " = ?,";
                // A null value is bound as the text "null", since String.valueOf turns null into
                // that string.
                args.add(String.valueOf(field_value));
            }
            // Example: fields {value: "72.5"} gives "UPDATE `weight` SET `value` = ?" with args
            // ["72.5"], and entry_date is appended as the last arg for the WHERE clause.
            sql = sql.substring(0, sql.length() - 1); // Remove final comma in update statement
            sql += "WHERE `date` = ?";
            args.add(String.valueOf(entry_date));
            Cursor sub_cursor = db.rawQuery(sql, args.toArray(new String[0]));
            sub_cursor.moveToFirst();
            if ((sub_cursor != null) && (!sub_cursor.isClosed())) {
                sub_cursor.close();
            }
        } else {
            // The column list and the placeholders come from two passes over the same unchanged
            // key set, so they follow the same order. For example, {value, edit_date} gives
            // "INSERT INTO `weight` ( `value`, `edit_date`) VALUES (  ?, ?);".
            String sql = "INSERT INTO " + quoteIdentifier(table) + " (";
            ArrayList<String> args = new ArrayList<>();
            Set<String> fields_key_set = fields.keySet();
            Iterator<String> it = fields_key_set.iterator();
            while (it.hasNext())
            {
                String field_name = it.next();
                sql += " " + quoteIdentifier(field_name) + ",";
            }
            sql = sql.substring(0, sql.length() - 1); // Remove final comma
            sql += ") VALUES ( ";
            it = fields_key_set.iterator();
            while (it.hasNext())
            {
                String field_name = it.next();
                String field_value = fields.get(field_name);
                sql += " ?,";
                args.add(String.valueOf(field_value));
            }
            sql = sql.substring(0, sql.length() - 1); // Remove final comma
            sql += ");";
            Cursor sub_cursor = db.rawQuery(sql, args.toArray(new String[0]));
            sub_cursor.moveToFirst();
            if ((sub_cursor != null) && (!sub_cursor.isClosed())) {
                sub_cursor.close();
            }
        }

        if ((cursor != null) && (!cursor.isClosed())) {
            cursor.close();
        }

    }

    /**
     * Returns {table: [row, ...], ..., goals: {...}}. Each row maps a column name to a string, or
     * to text for TEXT columns. A table is included only if it has an edit_date column. Any
     * exception makes the whole result null.
     */
    public JSONObject getAllDataAfter(long update_timestamp) {
        JSONObject json_data = null;

        try {
            json_data = new JSONObject();

            Set<String> tables_key_set = tables.keySet();
            Iterator<String> tables_key_iterator = tables_key_set.iterator();
            while (tables_key_iterator.hasNext()) {
                String table_name = tables_key_iterator.next();
                // Tables without edit_date, such as the library's android_metadata, hold no data.
                if (!table_name.equals("goals") && tables.get(table_name).containsKey("edit_date")) {
                    HashMap<String, String> table_columns = tables.get(table_name);

                    Set<String> column_set = table_columns.keySet();

                    // The SELECT lists the columns in the order of the key set. The row loop below
                    // walks the same set again, so each column's cursor index matches its position
                    // here.
                    String sql = "SELECT";
                    Iterator<String> column_set_iterator = column_set.iterator();
                    while (column_set_iterator.hasNext()) {
                        String column_name = column_set_iterator.next();
                        sql += " `" + column_name + "`,";
                    }
                    sql = sql.substring(0, sql.length() - 1);
                    sql += " FROM `" + table_name + "`";
                    // Only rows whose edit_date is greater than update_timestamp are exported.
                    sql += " WHERE `edit_date` > '" + update_timestamp + "'";
                    sql += " ORDER BY `date` ASC";

                    JSONArray table_data = new JSONArray();
                    Cursor sub_cursor = db.rawQuery(sql, null);
                    if (sub_cursor.moveToFirst()) {
                        do {
                            int column_count = 0;

                            JSONObject row_data = new JSONObject();
                            column_set_iterator = column_set.iterator();
                            while (column_set_iterator.hasNext()) {
                                String column_name = column_set_iterator.next();
                                String column_type = table_columns.get(column_name);

                                // Values of INTEGER and REAL columns are turned into strings.
                                // Columns with any other declared type are left out of the row.
                                if (column_type.equals("TEXT")) {
                                    row_data.put(column_name, sub_cursor.getString(column_count));
                                }
                                if (column_type.equals("INTEGER")) {
                                    row_data.put(column_name, "" + sub_cursor.getInt(column_count));
                                }
                                if (column_type.equals("REAL")) {
                                    row_data.put(column_name, "" + sub_cursor.getDouble(column_count));
                                }

                                // The index advances for every column, including skipped ones, so
                                // later columns keep reading the right cursor position.
                                column_count++;
                            }

                            table_data.put(row_data);
                        } while (sub_cursor.moveToNext());
                    }
                    if ((sub_cursor != null) && (!sub_cursor.isClosed())) {
                        sub_cursor.close();
                    }

                    // Tables with no matching rows are left out of the result rather than sent as
                    // empty arrays.
                    if (table_data.length() > 0) {
                        json_data.put(table_name, table_data);
                    }
                }
            }

            // Goals are excluded from the loop above and exported through getGoals, which groups
            // them by type. If getGoals returns null, the length call throws and the whole result
            // becomes null.
            JSONObject json_goals = getGoals(update_timestamp);
            if (json_goals.length() > 0) {
                json_data.put("goals", json_goals);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            json_data = null;
        }

        return json_data;
    }

    /**
     * Empties every table recorded in `tables`, including goals, but keeps the table definitions.
     */
    public void removeAllData() {
        Set<String> tables_key_set = tables.keySet();
        Iterator<String> tables_key_iterator = tables_key_set.iterator();
        while (tables_key_iterator.hasNext()) {
            String table_name = tables_key_iterator.next();
            Cursor sub_cursor = db.rawQuery("DELETE FROM " + table_name, null);
            sub_cursor.moveToFirst();
            if ((sub_cursor != null) && (!sub_cursor.isClosed())) {
                sub_cursor.close();
            }
        }
    }

    /**
     * If an open goal of this type exists, it updates target_value and edit_date on the row that
     * matches both the type and goal_start_date. Otherwise it inserts a new goal. start_value and
     * goal_completed_date are used only on insert. The update changes nothing if goal_start_date
     * does not equal the open goal's date.
     */
    public void updateGoal(String type, long edit_time, String start_value, String current_goal_value, String goal_start_date, String goal_completed_date) {
        String test_sql = "SELECT date FROM goals WHERE type = ? AND complete_date = '0000-00-00';";
        Cursor cursor = db.rawQuery(test_sql, new String[]{String.valueOf(type)});
        boolean update = cursor.moveToFirst();
        if ((cursor != null) && (!cursor.isClosed())) {
            cursor.close();
        }
        if (update)
        {
            // edit_time is written into the SQL as a number; the other values are bound.
            String sql = "UPDATE goals SET edit_date = " + edit_time + ", target_value = ?" +
                         " WHERE `type` = ? AND `date` = ?";
            Cursor sub_cursor = db.rawQuery(sql, new String[]{String.valueOf(current_goal_value), String.valueOf(type), String.valueOf(goal_start_date)});
            sub_cursor.moveToFirst();
            if ((sub_cursor != null) && (!sub_cursor.isClosed())) {
                sub_cursor.close();
            }
        } else {
            String sql = "INSERT INTO goals (`edit_date`, `type`, `start_value`, `target_value`, `date`, `complete_date`)" +
                    " VALUES(" + edit_time + ", ?, ?, ?, ?, ?)";
            Cursor sub_cursor = db.rawQuery(sql, new String[]{String.valueOf(type), String.valueOf(start_value), String.valueOf(current_goal_value), String.valueOf(goal_start_date), String.valueOf(goal_completed_date)});
            sub_cursor.moveToFirst();
            if ((sub_cursor != null) && (!sub_cursor.isClosed())) {
                sub_cursor.close();
            }
        }
    }

    /**
     * Closes the open goal of goal_type by setting complete_date and refreshing edit_date, so the
     * next export after an earlier timestamp includes the change.
     */
    public void goalCompleted(String goal_type, String completed_date) {

        // Stored in seconds. For example, 1700000000123 ms becomes 1700000000.
        long edit_date = System.currentTimeMillis() / 1000L;

        // This sets complete_date on the open goal of this type; completed goals keep theirs.
        String sql = "UPDATE goals SET edit_date = " + edit_date + ", complete_date = ? WHERE `type` = ? AND complete_date = '0000-00-00'";
        Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(completed_date), String.valueOf(goal_type)});
        cursor.moveToFirst();
        if ((cursor != null) && (!cursor.isClosed())) {
            cursor.close();
        }
    }

    /**
     * LIMIT 1 is enough because only whether any open goal exists matters; moveToFirst is true
     * exactly when one row comes back.
     */
    public boolean hasIncompleteGoal() {
        boolean has_incomplete_goals = false;
        Cursor cursor = db.rawQuery("SELECT `type` FROM `goals` WHERE `complete_date` = '0000-00-00' LIMIT 1", null);
        has_incomplete_goals = cursor.moveToFirst();
        if ((cursor != null) && (!cursor.isClosed())) {
            cursor.close();
        }
        return has_incomplete_goals;
    }

    /**
     * Same check as hasIncompleteGoal, but limited to goals of type activity or weight.
     */
    public boolean hasIncompleteWeightOrPhysicalActivityGoal() {
        boolean has_incomplete_goals = false;
        Cursor cursor = db.rawQuery(
                "SELECT `type` FROM `goals` WHERE `complete_date` = '0000-00-00' AND (`type` = 'activity' OR `type` = 'weight') LIMIT 1", null);
        has_incomplete_goals = cursor.moveToFirst();
        if ((cursor != null) && (!cursor.isClosed())) {
            cursor.close();
        }
        Log.v("MHC", "has_incomplete = " + has_incomplete_goals);
        return has_incomplete_goals;
    }

    /**
     * Returns {type: [{edit_date, start_value, target_value, start_date, complete_date}, ...]}
     * with each list ordered by start date. Types with no goal edited after update_timestamp are
     * omitted. Any exception makes the result null.
     */
    public JSONObject getGoals(long update_timestamp) {
        JSONObject json_goals = null;
        try {
            json_goals = new JSONObject();

            Cursor cursor = db.rawQuery("SELECT DISTINCT `type` FROM goals", null);
            if(cursor.moveToFirst())
            {
                do
                {
                    JSONArray goals = new JSONArray();

                    String type = cursor.getString(0);

                    // The edit_date filter is applied per type, so a type whose goals are all
                    // older yields an empty array and is left out below.
                    Cursor sub_cursor = db.rawQuery(
                            "SELECT edit_date, start_value, target_value, date, complete_date " +
                                    "FROM goals WHERE type = ? AND `edit_date` > '" + update_timestamp + "' ORDER BY date ASC",
                            new String[]{String.valueOf(type)});
                    if(sub_cursor.moveToFirst())
                    {
                        do
                        {
                            int edit_date = sub_cursor.getInt(0);
                            String start_value = sub_cursor.getString(1);
                            String target_value = sub_cursor.getString(2);
                            String start_date = sub_cursor.getString(3);
                            String complete_date = sub_cursor.getString(4);
                            // Open goals are exported with an empty complete_date instead of the
                            // '0000-00-00' marker.
                            if (complete_date.equals("0000-00-00")) {
                                complete_date = "";
                            }

                            JSONObject goal = new JSONObject();
                            goal.put("edit_date", edit_date + "");
                            goal.put("start_value", start_value);
                            goal.put("target_value", target_value);
                            goal.put("start_date", start_date);
                            goal.put("complete_date", complete_date);

                            goals.put(goal);
                        } while(sub_cursor.moveToNext());
                    }
                    if ((sub_cursor != null) && (!sub_cursor.isClosed())) {
                        sub_cursor.close();
                    }

                    if (goals.length() > 0) {
                        json_goals.put(type, goals);
                    }
                } while(cursor.moveToNext());
            }
            if ((cursor != null) && (!cursor.isClosed())) {
                cursor.close();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            json_goals = null;
        }

        return json_goals;
    }

    /**
     * Wraps a name in backticks and doubles any backticks inside it, e.g. a`b becomes `a``b`. A
     * null name becomes `null`.
     */
    private static String quoteIdentifier(String name) {
        return "`" + String.valueOf(name).replace("`", "``") + "`";
    }

    /**
     * Checks for an exact, case-sensitive match against the names cached in `tables` when the
     * object was constructed.
     */
    public boolean isValidTable(String check_table_name) {
        boolean result = false;
        Iterator<String> tables_key_iterator = tables.keySet().iterator();
        while(tables_key_iterator.hasNext())
        {
            String table_name = tables_key_iterator.next();
            if (table_name.equals(check_table_name)) {
                result = true;
                break;
            }
        }
        return result;
    }

}
