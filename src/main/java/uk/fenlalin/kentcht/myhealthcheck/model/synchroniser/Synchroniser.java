package uk.fenlalin.kentcht.myhealthcheck.model.synchroniser;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import uk.fenlalin.kentcht.myhealthcheck.model.Constants;
import uk.fenlalin.kentcht.myhealthcheck.model.data_manager.DataManager;

/**
 * Background thread that runs sync() every 10 seconds until end() is called. The retrieving and
 * updating flags allow at most one retrieve call and one update call in flight at a time. The API
 * receivers clear these flags when a reply or error arrives.
 */
public class Synchroniser extends Thread implements Runnable{

    Application app;
    DataManager data_manager;

    boolean running = false;
    boolean retrieving = false;
    boolean updating = false;
    // Changes edited after this time (seconds) were not yet read when the update in flight was sent.
    long update_time = 0;

    private BroadcastReceiver api_errored_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent){
            Log.v("MHC","Synchroniser: api_errored_receiver");
            String api_name = intent.getStringExtra("__notification_param_api_name");
            if (api_name.equals(Constants.API_RETRIEVE)) retrieving = false;
            if (api_name.equals(Constants.API_UPDATE)) {
                updating = false;

                // Tell the shared preferences that we need to update again
                SharedPreferences prefs =  app.getSharedPreferences(Constants.PREFS_REF, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(Constants.SYNC_NEEDS_UPDATE,true);
                editor.commit();
            }
        }
    };

    private BroadcastReceiver api_returned_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent){
            Log.v("MHC","Synchroniser: api_returned_receiver");
            String api_name = intent.getStringExtra("__notification_param_api_name");
            String json_str = intent.getStringExtra("__notification_param_json_params");

            if (api_name.equals(Constants.API_RETRIEVE)) {
                Log.v("MHC","Synchroniser: apiRequestReturned->API_RETRIEVE");

                // Update the last retrieved time
                if (running) {
                    SharedPreferences prefs = app.getSharedPreferences(Constants.PREFS_REF, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    long time = System.currentTimeMillis() / 1000;
                    editor.putLong(Constants.SYNC_LAST_RETRIEVED_TIME, time);
                    editor.commit();
                }

                retrieving = false;

                // An empty array means nothing new. Any other reply must parse as a JSON object,
                // and a parse failure is reported as an API error for the same API.
                if (!json_str.trim().equals("[]")) {

                    // Turn the returned data into a JSONObject
                    JSONObject json;

                    try {
                        json = new JSONObject(json_str);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Intent _intent = new Intent("__notification_api_errored");
                        _intent.putExtra("__notification_param_api_name", api_name);
                        LocalBroadcastManager.getInstance(app).sendBroadcast(_intent);
                        return;
                    }

                    // Update the data
                    Intent _intent = new Intent("__notifications_update_data");
                    _intent.putExtra("__notifications_param_data", json.toString());
                    // Tagging the data with this class lets update_data_receiver ignore it, so
                    // data pulled from the server is not flagged to be sent back.
                    _intent.putExtra("__notifications_param_source", Synchroniser.class.getName());
                    LocalBroadcastManager.getInstance(app).sendBroadcast(_intent);
                } else {
                    Log.v("MHC","No data");
                }
            }

            if (api_name.equals(Constants.API_UPDATE)) {
                Log.v("MHC","Synchroniser: apiRequestReturned->API_UPDATE");

                // Update the last updated time to when the sent data was read, so that changes made
                // while the call was in flight go with the next update
                if (running) {
                    SharedPreferences prefs = app.getSharedPreferences(Constants.PREFS_REF, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putLong(Constants.SYNC_LAST_UPDATED_TIME, update_time);
                    editor.putLong(Constants.SYNC_LAST_UPDATED_TIME, update_time);
                    editor.commit();
                }

                updating = false;
            }

        }
    };

    /**
     * This means that some other part of the app has radioed us to say they have updated some of the data
     * Set any syncing params (e.g. needs_update) to tell the Synchroniser that there is data to sync
     */
    private BroadcastReceiver update_data_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent){
            String source_class = intent.getStringExtra("__notifications_param_source");

            Log.v("MHC", "Synchroniser: update data from " + source_class);

            // Make sure it isn't this class
            if (!source_class.equals(Synchroniser.class.getName())) {
                SharedPreferences prefs = app.getSharedPreferences(Constants.PREFS_REF, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();

                // Save the fact that we need to send an update
                editor.putBoolean(Constants.SYNC_NEEDS_UPDATE,true);

                editor.commit();
            }
        }
    };

    /**
     * This is called when the data manager has completed an update
     * Update the last_updated_time
     */
    private BroadcastReceiver data_updated_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent){
            try {
                String source_class = intent.getStringExtra("__notifications_param_source");
                String data = intent.getStringExtra("__notifications_param_data");
                Log.v("MHC","Synchroniser: Data updated from "+source_class+" with "+data);

                // data is expected to be a JSON array of objects, each with an edit_date string in
                // Unix seconds. Any parse or cast failure is caught below and leaves the prefs
                // unchanged.
                JSONArray json = new JSONArray(data);

                // If the update has come from this class
                if (source_class.equals(Synchroniser.class.getName())) {

                    // Load the last_updated_time from the shared prefs
                    SharedPreferences prefs = app.getSharedPreferences(Constants.PREFS_REF, Context.MODE_PRIVATE);
                    long last_updated_time = prefs.getLong(Constants.SYNC_LAST_UPDATED_TIME, 0);

                    // Loop through the objects in turn
                    for (int i = 0; i < json.length(); i++) {

                        // Grab each object in the json
                        JSONObject data_item = (JSONObject)json.get(i);

                        // Grab the value of the 'edit_date' parameter
                        String edit_time_str = (String)data_item.get("edit_date");

                        // Convert it to a unixtimestamp
                        long _last_updated_time = Long.parseLong(edit_time_str);

                        // Make sure last_updated_time is the largest value
                        if (_last_updated_time > last_updated_time) last_updated_time = _last_updated_time;
                    }

                    SharedPreferences.Editor editor = prefs.edit();

                    // Grab the latest prefs from the prefs file, just in case the app has changed them whilst
                    // this thread has been updating
                    long current_last_updated_time = prefs.getLong(Constants.SYNC_LAST_UPDATED_TIME, 0);

                    // If the last time in the update is newer than the stored time and the synchroniser is running
                    if (last_updated_time > current_last_updated_time && running) {

                        editor.putBoolean(Constants.SYNC_NEEDS_UPDATE, true);
                        editor.putLong(Constants.SYNC_LAST_UPDATED_TIME, last_updated_time);
                        editor.commit();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public Synchroniser(Application app, DataManager data_manager) {
        this.app = app;
        this.data_manager = data_manager;

        // Receivers
        LocalBroadcastManager.getInstance(app).registerReceiver(api_errored_receiver, new IntentFilter("__notification_api_errored"));
        LocalBroadcastManager.getInstance(app).registerReceiver(api_returned_receiver, new IntentFilter("__notification_api_returned"));
        LocalBroadcastManager.getInstance(app).registerReceiver(update_data_receiver, new IntentFilter("__notifications_update_data"));
        LocalBroadcastManager.getInstance(app).registerReceiver(data_updated_receiver, new IntentFilter("__notifications_data_updated"));

        // Start it going
        running = true;
        // running must already be true here, because run() leaves its loop as soon as it sees
        // false. Receivers are registered first so that no reply to the first sync() is missed.
        this.start();
    }

    public void run() {
        while (1==1) {
            // A stop takes effect within one sleep, so at most about 10 seconds after end().
            if (running == false) break;
            sync();
            try {
                Thread.sleep(10000L);
            } catch (Exception e) {

            }
        }
    }

    /**
     * Stops the loop, resets both times to 0 so the next synchroniser retrieves from 0, and
     * detaches the receivers.
     */
    public void end() {
        running = false;

        // Reset the last updated and last retrieved time
        SharedPreferences prefs = app.getSharedPreferences(Constants.PREFS_REF, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(Constants.SYNC_LAST_UPDATED_TIME, 0);
        editor.putLong(Constants.SYNC_LAST_RETRIEVED_TIME, 0);
        editor.commit();

        LocalBroadcastManager.getInstance(app).unregisterReceiver(api_errored_receiver);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(api_returned_receiver);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(update_data_receiver);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(data_updated_receiver);
    }

    public void sync() {
        Log.v("MHC","Synchroniser: sync");
        // Load data from the shared prefs file
        SharedPreferences prefs = app.getSharedPreferences(Constants.PREFS_REF, Context.MODE_PRIVATE);

        // Retrieve stuff first, but only if we're not currently retrieving
        if (!retrieving) {
            long last_retrieved_time = prefs.getLong(Constants.SYNC_LAST_RETRIEVED_TIME, 0);
            Log.v("MHC", "Synchroniser: last_retrieved_time = " + last_retrieved_time);

            long time = System.currentTimeMillis() / 1000;
            // Times are in seconds. With a stored time of 0, a retrieve happens on the first
            // sync(). The gap must exceed the interval, so a gap exactly equal to it waits for the
            // next cycle.
            boolean diff = (time - last_retrieved_time) > Constants.SYNC_RETRIEVE_INTERVAL;

            // If it is time to retrieve something
            if (diff) {
                Log.v("MHC","Synchroniser: Sync->retrieve from = "+last_retrieved_time);

                Log.v("MHC", "Will call API to retrieve");
                JSONObject json = new JSONObject();
                try {
                    json.put(Constants.API_RECIEVE_PARAM_FROM, "" + last_retrieved_time);
                } catch (Exception e) {
                }

                // Set it so that it doesn't make another call before last_retrieved_time is updated
                retrieving = true;

                // Call the API endpoint
                Intent _intent = new Intent("__notification_call_api");
                _intent.putExtra("__notification_param_api_name", Constants.API_RETRIEVE);
                _intent.putExtra("__notification_param_json_params", json.toString());
                LocalBroadcastManager.getInstance(app).sendBroadcast(_intent);
            } else {
                Log.v("MHC","Synchroniser: Sync->Not retrieving yet");
            }
        }

        // If we aren't already updating, do we have data that needs to be sent to the server?
        if (!updating) {
            boolean needs_update = prefs.getBoolean(Constants.SYNC_NEEDS_UPDATE, false);
            Log.v("MHC", "Synchroniser: Needs update " + needs_update);
            if (needs_update) {

                // Yes it needs an update
                long last_updated_time = prefs.getLong(Constants.SYNC_LAST_UPDATED_TIME, 0);
                Log.v("MHC", "Synchroniser: last_updated_time " + last_updated_time);

                // Get the data to send. A change made in this second may come after the read, so
                // it counts as not yet sent.
                update_time = System.currentTimeMillis() / 1000 - 1;
                JSONObject new_data = data_manager.getAllDataAfter(last_updated_time);

                // If there is some data to update
                if (new_data.length() > 0) {
                    // Set it so that it doesn't make another call before it is finished
                    updating = true;

                    // Reset the shared_prefs so that we know not to call for this data again
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(Constants.SYNC_NEEDS_UPDATE, false);
                    editor.commit();

                    // Call the API endpoint
                    Intent _intent = new Intent("__notification_call_api");
                    _intent.putExtra("__notification_param_api_name", Constants.API_UPDATE);
                    _intent.putExtra("__notification_param_json_params", new_data.toString());
                    LocalBroadcastManager.getInstance(app).sendBroadcast(_intent);
                } else {
                    Log.v("MHC","Synchroniser: Sync-->No data to update");
                }
            }
        }
    }
}
