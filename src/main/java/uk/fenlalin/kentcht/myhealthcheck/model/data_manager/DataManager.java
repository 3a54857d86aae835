/*
 * Keeps the app's health records in a Database and the user's profile in private
 * SharedPreferences, and links both to a Synchroniser through local broadcasts. The constructor
 * opens the database and registers four receivers. Synchronising starts at once when the user is
 * logged in, or later when a login or registration broadcast arrives. Incoming data broadcasts are
 * written to preferences or database tables and then re-announced as
 * "__notifications_data_updated". A logout broadcast stops the synchroniser and wipes the stored
 * profile keys and the database. getAllDataAfter merges the database rows and the profile into one
 * JSON object.
 */
package uk.fenlalin.kentcht.myhealthcheck.model.data_manager;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.fenlalin.kentcht.myhealthcheck.model.Constants;
import uk.fenlalin.kentcht.myhealthcheck.model.data_manager.database.Database;
import uk.fenlalin.kentcht.myhealthcheck.model.synchroniser.Synchroniser;

public class DataManager {

    Application app;
    Database database;
    /**
     * Stays null until startSynchronising runs, which is why stopSynchronising checks it.
     */
    Synchroniser synchroniser;

    public DataManager(Application app, boolean logged_in) {
        this.app = app;
        Log.v("MHC", "Logged in = "+logged_in);

        database = new Database(app);

        // All receivers use the application's LocalBroadcastManager, so only in-process broadcasts
        // reach them. start_synchronising_receiver is registered for two actions, so both login
        // and registration start syncing.
        LocalBroadcastManager.getInstance(app).registerReceiver(update_receiver, new IntentFilter("__notifications_update_data"));
        LocalBroadcastManager.getInstance(app).registerReceiver(start_synchronising_receiver, new IntentFilter("__notification_login_to_api_successful"));
        LocalBroadcastManager.getInstance(app).registerReceiver(start_synchronising_receiver, new IntentFilter("__notification_registration_successful"));
        LocalBroadcastManager.getInstance(app).registerReceiver(remove_all_data_receiver, new IntentFilter("__notification_logout_of_api"));

        // When the user is not logged in, syncing waits for a login or registration broadcast
        // instead.
        if (logged_in) {
            startSynchronising();
        }
    }

    private void updateTable(String table_name, String conflict_key, HashMap<String, String> entries) {
        database.updateTable(table_name, conflict_key, entries);
    }

    /**
     * _date uses the same millisecond clock as the profile edit stamp written by setUserData.
     * Passing 0 requests everything.
     */
    public JSONObject getAllDataAfter(long _date) {
        JSONObject data = null;
        try {
            data = database.getAllDataAfter(_date);

            JSONObject user_data = getUserData();
            // getUserData stores the stamp as a string, so it is parsed back here. A null result
            // from getUserData raises an exception that the catch below turns into a null return.
            long edit_date = Long.parseLong((String)user_data.get(Constants.PREFS_EDIT_DATE));
            // The profile is nested under "user_data" only when it changed after _date, or on a
            // full request. Example: edit stamp 5000 and _date 4000 nests it, while _date 6000
            // does not.
            if (edit_date > _date || _date == 0) {
                data.put("user_data", user_data);
            }
            // Whatever the stamp, every profile key is also copied onto the top level. Any key
            // with the same name already returned by the database is overwritten, including the
            // seconds-based "edit_date".
            Iterator<String> i = user_data.keys();
            while (i.hasNext()) {
                String user_data_key = i.next();
                data.put(user_data_key, user_data.get(user_data_key));
            }
        }
        catch (Exception ee) {
            ee.printStackTrace();
            // Any failure, whether from the database, parsing or JSON, makes the whole result null
            // rather than partial.
            data = null;
        }

        return data;
    }

    public void goalCompleted(String type, String date) {
        database.goalCompleted(type, date);
    }

    public boolean hasIncompleteGoal() {
        return database.hasIncompleteGoal();
    }

    public boolean hasIncompleteWeightOrPhysicalActivityGoal() {
        return database.hasIncompleteWeightOrPhysicalActivityGoal();
    }

    // ---------------------
    // User data
    // ---------------------

    public JSONObject getUserData() {
        // Builds a fresh JSONObject from preferences on each call. It returns null only if
        // building it throws.
        JSONObject data = null;
        try {
            SharedPreferences prefs = app.getSharedPreferences(Constants.PREFS_REF, Context.MODE_PRIVATE);

            data = new JSONObject();

            // Defaults to 0 when the profile was never saved, so both stamps below become "0".
            long edit_date = prefs.getLong(Constants.PREFS_EDIT_DATE, 0);

            data.put(Constants.PREFS_EDIT_DATE, ""+edit_date);
            // The same stamp is also stored in whole seconds. Example: 1500123 ms gives "1500".
            data.put("edit_date", ""+(edit_date/1000));

            // DOB and postcode are left out entirely when unset, unlike the fields below that fall
            // back to defaults.
            String dob = prefs.getString(Constants.PREFS_DOB, null);
            if (dob != null) {
                data.put(Constants.PREFS_DOB, dob);
            }

            String postcode = prefs.getString(Constants.PREFS_POSTCODE, null);
            if (postcode != null) {
                data.put(Constants.PREFS_POSTCODE, postcode);
            }

            String gender = prefs.getString(Constants.PREFS_GENDER, null);
            if (gender == null) {
                gender = Constants.PREFS_DEFAULT_GENDER;
            }
            data.put(Constants.PREFS_GENDER, gender);

            String ethnicity = prefs.getString(Constants.PREFS_ETHNICITY, null);
            if (ethnicity == null) {
                ethnicity = Constants.PREFS_DEFAULT_ETHNICITY;
            }
            data.put(Constants.PREFS_ETHNICITY, ethnicity);

            String angina = prefs.getString(Constants.PREFS_ANGINA, null);
            if (angina == null) {
                angina = Constants.PREFS_DEFAULT_ANGINA;
            }
            data.put(Constants.PREFS_ANGINA, angina);

            // A missing heart age error is reported as the string "0".
            String heart_age_error = prefs.getString(Constants.PREFS_HEART_AGE_ERROR, null);
            if (heart_age_error == null) {
                heart_age_error = "0";
            }
            data.put(Constants.PREFS_HEART_AGE_ERROR, heart_age_error);

            String height_units = prefs.getString(Constants.PREFS_HEIGHT_UNITS, null);
            // Putting a null value into an org.json object removes the key, so unset unit
            // preferences are absent from the result.
            data.put(Constants.PREFS_HEIGHT_UNITS, height_units);

            String weight_units = prefs.getString(Constants.PREFS_WEIGHT_UNITS, null);
            data.put(Constants.PREFS_WEIGHT_UNITS, weight_units);
        }
        catch (Exception e) {
            e.printStackTrace();
            data = null;
        }
        return data;
    }

    /**
     * Every value must be a String. Any other type throws in the cast, and then nothing is
     * committed, because the commit comes after the loop.
     */
    public void setUserData(JSONObject data) {
        try {
            SharedPreferences prefs = app.getSharedPreferences(Constants.PREFS_REF, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            Iterator<String> i = data.keys();
            while (i.hasNext()) {
                String key = i.next();
                String value = (String)data.get(key);
                if (value != null) {
                    editor.putString(key, value);
                }
            }
            // Stamping the current time makes the next getAllDataAfter call with an earlier
            // timestamp include the profile. Applying synced data here therefore also gets a fresh
            // local stamp.
            editor.putLong(Constants.PREFS_EDIT_DATE, System.currentTimeMillis());
            // commit writes synchronously, so the values are readable as soon as this returns.
            editor.commit();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ---------------------
    // Synchronising
    // ---------------------

    public void startSynchronising() {
        // Passes this manager so the synchroniser can call back into it, for example through
        // getAllDataAfter.
        synchroniser = new Synchroniser(app, this);
    }

    public void stopSynchronising() {
        // Safe to call before syncing ever started. The field is not cleared after end.
        if (synchroniser != null) {
            synchroniser.end();
        }
    }


    // ---------------------
    // Broadcasters
    // ---------------------

    private BroadcastReceiver update_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The data extra is a JSON object whose keys are table names, each mapped to that
            // table's records. The source extra is passed through unchanged to the rebroadcast.
            try {
                String source = intent.getStringExtra("__notifications_param_source");
                String incoming = intent.getStringExtra("__notifications_param_data");
                JSONObject original = new JSONObject(incoming);
                Iterator<String> table_names = original.keys();
                while (table_names.hasNext()) {
                    String incoming_table_name = table_names.next();
                    Log.v("MHC", "Processing " + incoming_table_name);

                    if (incoming_table_name.equals(Constants.DATA_USER_DATA)) {
                        Log.v("MHC", "User data");

                        String json_data = null;
                        Object user_data = original.get(incoming_table_name);
                        // User data may come as an array, in which case only its first element is
                        // applied, or as a single object.
                        if (user_data instanceof JSONArray) {
                            setUserData((JSONObject)((JSONArray)user_data).get(0));
                            // Listeners always receive the user data as a JSON array string,
                            // whichever form arrived.
                            json_data = ((JSONArray)user_data).toString();
                        }
                        else {
                            setUserData((JSONObject)user_data);
                            JSONArray array = new JSONArray();
                            array.put(user_data);
                            json_data = array.toString();
                        }

                        // notify on anything that is bound to this notification
                        Intent _intent = new Intent("__notifications_data_updated");
                        _intent.putExtra("__notification_param_type", incoming_table_name);
                        _intent.putExtra("__notifications_param_source", source);
                        _intent.putExtra("__notifications_param_data", json_data);

                        LocalBroadcastManager.getInstance(app).sendBroadcast(_intent);
                    }
                    else if (incoming_table_name.equals("goal") || incoming_table_name.equals("goals")) {
                        Log.v("MHC", "goal or goals");

                        JSONArray data_array = (JSONArray)original.get(incoming_table_name);
                        for (int i = 0; i < data_array.length(); i++) {
                            JSONObject _data = (JSONObject)data_array.get(i);

                            // Goal fields must arrive as strings; a missing field or non-string
                            // value aborts the remaining processing.
                            long edit_date = Long.parseLong((String)_data.get("edit_date"));
                            String goal = (String)_data.get(Constants.DATA_GOAL);
                            String target_value = (String)_data.get(Constants.DATA_GOAL_TARGET_VALUE);
                            String start_value = (String)_data.get(Constants.DATA_GOAL_START_VALUE);
                            String date = (String)_data.get("date");
                            // Goals without a completion date are stored with this placeholder
                            // date.
                            String complete_date = "0000-00-00";
                            if (_data.has("complete_date")) {
                                complete_date = (String)_data.get("complete_date");
                            }

                            database.updateGoal(goal, edit_date, start_value, target_value, date, complete_date);
                        }

                        // notify on anything that is bound to this notification
                        Intent _intent = new Intent("__notifications_data_updated");
                        _intent.putExtra("__notification_param_type", incoming_table_name);
                        _intent.putExtra("__notifications_param_source", source);

                        LocalBroadcastManager.getInstance(app).sendBroadcast(_intent);
                    }
                    else {
                        // Names the database does not recognise are skipped silently, with no
                        // broadcast.
                        if (database.isValidTable(incoming_table_name)) {
                            Log.v("MHC", "table = " + incoming_table_name);

                            JSONArray data_array = (JSONArray) original.get(incoming_table_name);
                            for (int i = 0; i < data_array.length(); i++) {
                                JSONObject incoming_data = (JSONObject) data_array.get(i);

                                String conflict_key = null;
                                HashMap<String, String> entries = new HashMap<String, String>();

                                Iterator<String> fields = incoming_data.keys();
                                while (fields.hasNext()) {
                                    String key = fields.next();
                                    String value = (String) incoming_data.get(key);

                                    // The record's "date" field serves as the conflict key for the
                                    // upsert, and it is also kept among the entries.
                                    if (key.equals("date")) {
                                        conflict_key = value;
                                    }

                                    entries.put(key, value);
                                }

                                // Records without a "date" field are dropped, but they still
                                // appear in the broadcast array below.
                                if (conflict_key != null) {
                                    updateTable(incoming_table_name, conflict_key, entries);
                                }
                            }

                            // notify on anything that is bound to this notification
                            Intent _intent = new Intent("__notifications_data_updated");
                            _intent.putExtra("__notification_param_type", incoming_table_name);
                            _intent.putExtra("__notifications_param_data", data_array.toString());
                            _intent.putExtra("__notifications_param_source", source);

                            LocalBroadcastManager.getInstance(app).sendBroadcast(_intent);
                        }
                    }
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private BroadcastReceiver remove_all_data_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Syncing is stopped first so the synchroniser does not act on data while it is being
            // wiped.
            stopSynchronising();

            // get shared preferences
            SharedPreferences prefs = app.getSharedPreferences(Constants.PREFS_REF, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(Constants.PREFS_DOB);
            editor.remove(Constants.PREFS_POSTCODE);
            editor.remove(Constants.PREFS_GENDER);
            editor.remove(Constants.PREFS_ETHNICITY);
            editor.remove(Constants.PREFS_ANGINA);
            editor.remove(Constants.PREFS_HEART_AGE_ERROR);
            editor.remove(Constants.PREFS_HEIGHT_UNITS);
            editor.remove(Constants.PREFS_WEIGHT_UNITS);

            editor.remove(Constants.PREFS_EDIT_DATE);
            // Besides the profile, the skipped and onboarded flags are cleared as well.
            editor.remove(Constants.PREFS_SKIPPED);
            editor.remove(Constants.PREFS_ONBOARDED);

            editor.commit();

            // remove our db data
            database.removeAllData();
        }
    };

    private BroadcastReceiver start_synchronising_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each login or registration broadcast creates a new Synchroniser through
            // startSynchronising.
            startSynchronising();
        }
    };
}
