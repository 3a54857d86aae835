/*
 * Bridges local broadcasts and HTTP: the constructor registers a receiver on the app's
 * LocalBroadcastManager, each call broadcast starts its own thread running call, and call ends
 * with exactly one broadcast that carries the api name. Several calls can run at once, so replies
 * may come back in any order and listeners match them by name, not by order. Nothing is called
 * until the constructor has registered the receiver.
 */
package uk.fenlalin.kentcht.myhealthcheck.model.api;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import uk.fenlalin.kentcht.myhealthcheck.model.Constants;

/**
 * Calls the server for the rest of the app. A "__notification_call_api" broadcast posts its JSON
 * params to Constants.API_URL + the api name on a thread of its own. The reply comes back as
 * "__notification_api_returned", or "__notification_api_errored" when the call fails or the
 * server answers with an error status.
 */
public class API {

    Application app;

    /**
     * onReceive runs on the main thread, where Android forbids network access, so the blocking
     * call goes to a new thread for each broadcast.
     */
    private BroadcastReceiver call_api_receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String api_name = intent.getStringExtra("__notification_param_api_name");
            final String json_params = intent.getStringExtra("__notification_param_json_params");
            new Thread() {
                public void run() {
                    call(api_name, json_params);
                }
            }.start();
        }
    };

    public API(Application app) {
        this.app = app;
        LocalBroadcastManager.getInstance(app).registerReceiver(call_api_receiver, new IntentFilter("__notification_call_api"));
    }

    private void call(String api_name, String json_params) {
        Intent _intent;
        // Any exception in here, including the NullPointerException from json_params being null,
        // ends in the errored broadcast instead of escaping the thread.
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(Constants.API_URL + api_name).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setDoOutput(true);
            OutputStream output = connection.getOutputStream();
            output.write(json_params.getBytes("UTF-8"));
            output.close();

            // getResponseCode sends the request and waits for the status; 400 and above is thrown
            // so it takes the errored path, e.g. the 404 that APIServer gives for an unknown name
            // such as "nosuch".
            int status = connection.getResponseCode();
            if (status >= 400) {
                throw new Exception("Status " + status);
            }

            InputStream input = connection.getInputStream();
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int size;
            // Copies the body 1024 bytes at a time until read reports the end with -1.
            while ((size = input.read(buffer)) > 0) {
                reply.write(buffer, 0, size);
            }
            input.close();

            // The reply is passed on as text without parsing; whoever listens for the returned
            // broadcast must check it is JSON.
            _intent = new Intent("__notification_api_returned");
            _intent.putExtra("__notification_param_json_params", reply.toString("UTF-8"));
        }
        catch (Exception e) {
            Log.v("MHC", "API: " + api_name + " failed: " + e);
            _intent = new Intent("__notification_api_errored");
        }
        // Set on both outcomes, so listeners can tell which call finished.
        _intent.putExtra("__notification_param_api_name", api_name);
        // Sent from the worker thread; LocalBroadcastManager delivers it to receivers on the main
        // looper.
        LocalBroadcastManager.getInstance(app).sendBroadcast(_intent);
    }
}
