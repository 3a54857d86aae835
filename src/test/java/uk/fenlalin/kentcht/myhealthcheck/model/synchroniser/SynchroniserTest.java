/*
 * End-to-end tests of synchronising: API posts over real HTTP to an APIServer listening on the
 * port of Constants.API_URL, while the test drives DataManager with broadcasts. Replies are made
 * on worker threads and delivered through the main looper, so waitFor keeps idling it while
 * polling a condition. The api name of every errored broadcast is gathered in errors. tearDown
 * stops the synchroniser and the server, which frees the port for the next test, and clears the
 * broadcast manager singleton.
 */
package uk.fenlalin.kentcht.myhealthcheck.model.synchroniser;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.fenlalin.kentcht.myhealthcheck.model.data_manager.DataManagerTest.broadcast;
import static uk.fenlalin.kentcht.myhealthcheck.model.data_manager.DataManagerTest.goal;
import static uk.fenlalin.kentcht.myhealthcheck.model.data_manager.DataManagerTest.receive;
import static uk.fenlalin.kentcht.myhealthcheck.model.data_manager.DataManagerTest.row;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import server.APIServer;
import uk.fenlalin.kentcht.myhealthcheck.MHCApplication;
import uk.fenlalin.kentcht.myhealthcheck.model.Constants;

@RunWith(RobolectricTestRunner.class)
public class SynchroniserTest {

    MHCApplication app;
    /**
     * Left null in tests that want nothing listening; tearDown checks for that before stopping it.
     */
    APIServer server;
    List<String> errors = new ArrayList<>();

    @Before
    public void setUp() {
        app = (MHCApplication) RuntimeEnvironment.getApplication();
        // Collects the api name of each failed call, whether the HTTP call failed or the reply was
        // refused.
        receive(app, "__notification_api_errored", "__notification_param_api_name", errors);
    }

    @After
    public void tearDown() {
        app.data_manager.stopSynchronising();
        if (server != null) {
            server.stop();
        }
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    // Runs what the other threads have posted to the main looper until the condition holds.
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // The sleep below keeps the loop from spinning while worker threads make their calls.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // Fails with "timed out" once 30 seconds pass without the condition holding.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }

    @Test
    public void changesGoUpAndComeBackAfterLogoutAndLogin() throws Exception {
        // Started before login so the synchroniser's first call finds it listening.
        server = new APIServer();
        broadcast(app, "__notification_login_to_api_successful", null);
        // Another part of the app records a row and a goal.
        broadcast(app, "__notifications_update_data", new JSONObject()
                .put("weight", new JSONArray().put(row("2026-01-01", "70.5", "100")))
                .put("goals", new JSONArray().put(goal("weight", "75", "100"))).toString());

        // Reads the server's store directly; retrieve(0) gives everything it holds.
        waitFor(() -> server.retrieve(0).contains("70.5") && server.retrieve(0).contains("\"goals\""));

        // Logout wipes the local copy, while the server keeps its own.
        broadcast(app, "__notification_logout_of_api", null);
        assertFalse(app.data_manager.getAllDataAfter(0).has("weight"));
        assertFalse(app.data_manager.hasIncompleteGoal());

        // With the last retrieved time reset by logout, the next retrieve asks from 0 and brings
        // the row and goal back.
        broadcast(app, "__notification_login_to_api_successful", null);
        waitFor(() -> app.data_manager.hasIncompleteGoal() && app.data_manager.getAllDataAfter(0).has("weight"));
        assertEquals("70.5", app.data_manager.getAllDataAfter(0).getJSONArray("weight").getJSONObject(0).getString("value"));
        // What came from the server is not sent back: the last updated time moves up to it.
        assertEquals(100, app.getSharedPreferences(Constants.PREFS_REF, Context.MODE_PRIVATE).getLong(Constants.SYNC_LAST_UPDATED_TIME, 0));
    }

    @Test
    public void failedUpdateIsToBeSentAgain() throws Exception {
        // No server listens.
        broadcast(app, "__notification_login_to_api_successful", null);
        // The row makes an update due; with nothing listening the connection fails, and API sends
        // an errored broadcast named "update".
        broadcast(app, "__notifications_update_data", new JSONObject()
                .put("weight", new JSONArray().put(row("2026-01-01", "70.5", "100"))).toString());

        waitFor(() -> errors.contains(Constants.API_UPDATE));
        // The needs-update flag stays set after the failure, so the change is still to be sent.
        assertTrue(app.getSharedPreferences(Constants.PREFS_REF, Context.MODE_PRIVATE).getBoolean(Constants.SYNC_NEEDS_UPDATE, false));
    }

    @Test
    public void changeMadeWhileAnUpdateIsInFlightIsSentNext() throws Exception {
        server = new APIServer();
        broadcast(app, "__notifications_update_data", new JSONObject()
                .put("weight", new JSONArray().put(row("2026-01-01", "70.5", "100"))).toString());
        // Set by hand so the synchroniser sends an update on its first pass after login, which the
        // receiver below waits for.
        app.getSharedPreferences(Constants.PREFS_REF, Context.MODE_PRIVATE).edit().putBoolean(Constants.SYNC_NEEDS_UPDATE, true).commit();
        // As the update call goes out, another part of the app records a row.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only an update call triggers the edit; a retrieve call passes through.
                if (!Constants.API_UPDATE.equals(intent.getStringExtra("__notification_param_api_name"))) return;
                // Unregisters itself so only the first update call gets a row added.
                LocalBroadcastManager.getInstance(app).unregisterReceiver(this);
                try {
                    // Stamped with the current time in seconds, so its edit date is newer than the
                    // rows already stored.
                    Intent edit = new Intent("__notifications_update_data");
                    edit.putExtra("__notifications_param_source", "test");
                    edit.putExtra("__notifications_param_data", new JSONObject().put("weight", new JSONArray()
                            .put(row("2026-01-02", "69.5", "" + System.currentTimeMillis() / 1000))).toString());
                    // Queued for the main looper, so DataManager stores the row after this
                    // receiver returns.
                    LocalBroadcastManager.getInstance(app).sendBroadcast(edit);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        }, new IntentFilter("__notification_call_api"));
        broadcast(app, "__notification_login_to_api_successful", null);

        // Passes only if the row recorded during the first update reaches the server in a later
        // one.
        waitFor(() -> server.retrieve(0).contains("69.5"));
    }

    @Test
    public void errorStatusAndReplyThatIsNotJsonAreApiErrors() throws Exception {
        server = new APIServer();
        Intent call = new Intent("__notification_call_api");
        // APIServer answers an unknown name with 404, which API turns into an errored broadcast.
        call.putExtra("__notification_param_api_name", "nosuch");
        call.putExtra("__notification_param_json_params", "{}");
        LocalBroadcastManager.getInstance(app).sendBroadcast(call);
        waitFor(() -> errors.contains("nosuch"));

        // Starts a synchroniser, which handles the made-up reply below.
        broadcast(app, "__notification_login_to_api_successful", null);
        Intent reply = new Intent("__notification_api_returned");
        reply.putExtra("__notification_param_api_name", Constants.API_RETRIEVE);
        // Not JSON, so the reply is to come back as an errored retrieve.
        reply.putExtra("__notification_param_json_params", "<html>Bad gateway</html>");
        LocalBroadcastManager.getInstance(app).sendBroadcast(reply);
        shadowOf(getMainLooper()).idle();

        // Exactly these two, so any real call made meanwhile against the live server succeeded.
        assertEquals(Arrays.asList("nosuch", Constants.API_RETRIEVE), errors);
    }
}
