/*
 * Robolectric tests of DataManager and Database, driven through the app's local broadcasts. Each
 * test takes the MHCApplication Robolectric creates, whose onCreate has already built API and
 * DataManager, sends data with broadcast, and reads it back through DataManager's getters. The
 * type of every data-updated broadcast is recorded in updated. The static helpers receive,
 * broadcast, row and goal are shared with SynchroniserTest. tearDown stops any synchroniser thread
 * and clears the LocalBroadcastManager singleton, so receivers registered in one test don't fire
 * in the next.
 */
package uk.fenlalin.kentcht.myhealthcheck.model.data_manager;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import uk.fenlalin.kentcht.myhealthcheck.MHCApplication;
import uk.fenlalin.kentcht.myhealthcheck.model.Constants;
import uk.fenlalin.kentcht.myhealthcheck.model.data_manager.database.Database;
import uk.fenlalin.kentcht.myhealthcheck.view.MHC;

@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

    MHCApplication app;
    /**
     * Filled in delivery order; JUnit makes a new instance for each test, so the list starts empty
     * every time.
     */
    List<String> updated = new ArrayList<>();

    @Before
    public void setUp() {
        app = (MHCApplication) RuntimeEnvironment.getApplication();
        // Registered before any broadcast is sent, so the first update is seen.
        receive(app, "__notifications_data_updated", "__notification_param_type", updated);
    }

    @After
    public void tearDown() {
        // A synchroniser started by login would otherwise keep running into the next test.
        app.data_manager.stopSynchronising();
        // The broadcast manager is a static singleton: the next test's app gets a new one.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /**
     * Adds the named string extra of each matching broadcast to into; an extra that is absent adds
     * null, which is why "none" works for _database_created, where only the count is checked.
     */
    public static void receive(Context app, String action, final String extra, final List<String> into) {
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                into.add(intent.getStringExtra(extra));
            }
        }, new IntentFilter(action));
    }

    /**
     * Puts data under the extras DataManager reads, then idles the main looper, because
     * LocalBroadcastManager delivers there; without the idle the asserts would run before any
     * receiver. data may be null for broadcasts that need none.
     */
    public static void broadcast(Context app, String action, String data) {
        Intent intent = new Intent(action);
        intent.putExtra("__notifications_param_source", "test");
        intent.putExtra("__notifications_param_data", data);
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        shadowOf(getMainLooper()).idle();
    }

    /**
     * Builds a table row as the update receiver takes it: every field a string, edit_date a time
     * in seconds.
     */
    public static JSONObject row(String date, String value, String edit_date) throws Exception {
        return new JSONObject().put("date", date).put("value", value).put("edit_date", edit_date);
    }

    /**
     * Builds a goal as the update receiver takes it; start value and "date" are fixed, and a
     * caller changes the start date by putting "date" again on the result.
     */
    public static JSONObject goal(String type, String target_value, String edit_date) throws Exception {
        return new JSONObject().put("edit_date", edit_date).put(Constants.DATA_GOAL, type)
                .put(Constants.DATA_GOAL_START_VALUE, "80").put(Constants.DATA_GOAL_TARGET_VALUE, target_value)
                .put("date", "2026-01-01");
    }

    @Test
    public void start() {
        // The launch intent comes from the manifest's launcher entry, so the asserts show MHC is
        // that activity and that setup runs it without finishing.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MHC mhc = Robolectric.buildActivity(MHC.class, launch).setup().get();

        assertEquals(MHC.class.getName(), launch.getComponent().getClassName());
        assertFalse(mhc.isFinishing());
        // Not logged in: no synchroniser. The tables are listed and queried without failing.
        assertEquals(null, app.data_manager.synchroniser);
        // A table with no rows after the time is left out of the result, so an empty database
        // gives an object with no keys.
        assertEquals(0, app.data_manager.database.getAllDataAfter(0).length());
    }

    @Test
    public void startWhenLoggedInSynchronisesAtOnce() {
        // Only non-zero is checked, so 1 is enough to count as logged in once onCreate is run
        // again by hand below.
        app.getSharedPreferences(Constants.PREFS_REF, Context.MODE_PRIVATE).edit().putLong(Constants.SYNC_LAST_RETRIEVED_TIME, 1).commit();
        app.onCreate();

        assertTrue(app.data_manager.synchroniser.isAlive());
    }

    @Test
    public void weightTableIsConvertedOnceAndKeptOverRestarts() throws Exception {
        // The weight table as an older install left it, with a row whose weight has a fraction.
        SQLiteDatabase old = SQLiteDatabase.openDatabase(app.getFilesDir() + "/mhc.sqlite", null,
                SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
        // Replaces the weight table Database made at app start with the old schema; under SQLite's
        // INTEGER affinity 80.5 is still stored as a real, so the fraction is in the file.
        old.execSQL("DROP TABLE weight");
        old.execSQL("CREATE TABLE weight ( date TEXT, value INTEGER, edit_date INTEGER, deleted INTEGER DEFAULT 0 )");
        old.execSQL("INSERT INTO weight VALUES ('2020-01-01', 80.5, 1000, 0)");
        old.close();
        // Sets the "__wdb_mod_weight" preference to false so the new Database below treats the
        // weight table as not yet converted.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("__wdb_mod_weight", false).commit();
        List<String> created = new ArrayList<>();
        receive(app, "_database_created", "none", created);

        Database database = new Database(app);
        // Broadcasts sent by the constructor reach receivers only when the main looper is idled.
        shadowOf(getMainLooper()).idle();

        assertEquals(1, created.size());
        assertTrue(database.isValidTable("carbonmonoxide"));
        assertTrue(database.isValidTable("wellbeing"));
        assertFalse(database.isValidTable("weight_old"));
        // value is REAL now, and the fraction is kept
        assertEquals("80.5", database.getAllDataAfter(0).getJSONArray("weight").getJSONObject(0).getString("value"));

        // A restart neither copies the asset over the data nor converts again.
        assertEquals("80.5", new Database(app).getAllDataAfter(0).getJSONArray("weight").getJSONObject(0).getString("value"));
    }

    @Test
    public void incomingDataIsStoredByTable() throws Exception {
        JSONObject data = new JSONObject();
        // A table name Database doesn't know gets no updated broadcast, as the list checked below
        // shows.
        data.put("nosuch", new JSONArray().put(row("2026-01-01", "1", "100")));
        data.put("weight", new JSONArray().put(row("2026-01-01", "70.5", "100")));
        data.put(Constants.DATA_USER_DATA, new JSONObject().put(Constants.PREFS_DOB, "1970-01-01"));
        data.put("goals", new JSONArray().put(goal("weight", "75", "100")));
        broadcast(app, "__notifications_update_data", data.toString());

        // One updated broadcast per known key, in the order the keys were put; Android's
        // JSONObject keeps insertion order.
        assertEquals(Arrays.asList("weight", Constants.DATA_USER_DATA, "goals"), updated);
        assertEquals("1970-01-01", app.data_manager.getUserData().getString(Constants.PREFS_DOB));
        // The goal was sent without a complete date, so it counts as incomplete.
        assertTrue(app.data_manager.hasIncompleteGoal());

        // A row of the same date replaces the old one.
        broadcast(app, "__notifications_update_data", new JSONObject().put("weight",
                new JSONArray().put(row("2026-01-01", "69.0", "200"))).toString());
        JSONArray weight = app.data_manager.getAllDataAfter(0).getJSONArray("weight");
        assertEquals(1, weight.length());
        assertEquals("69.0", weight.getJSONObject(0).getString("value"));
        // The edit date comes back as the newer "200" too, not just the value.
        assertEquals("200", weight.getJSONObject(0).getString("edit_date"));
    }

    @Test
    public void userDataIsKeptWithDefaultsAndEditDate() throws Exception {
        // Taken before the call so the stored edit time, in milliseconds, can be checked from both
        // sides.
        long before = System.currentTimeMillis();
        // setUserData stamps the edit time itself; fields not given take their defaults where they
        // have one.
        app.data_manager.setUserData(new JSONObject().put(Constants.PREFS_DOB, "1970-01-01").put(Constants.PREFS_GENDER, "female"));

        JSONObject user_data = app.data_manager.getUserData();
        assertEquals("1970-01-01", user_data.getString(Constants.PREFS_DOB));
        assertEquals("female", user_data.getString(Constants.PREFS_GENDER));
        assertEquals(Constants.PREFS_DEFAULT_ETHNICITY, user_data.getString(Constants.PREFS_ETHNICITY));
        assertEquals(Constants.PREFS_DEFAULT_ANGINA, user_data.getString(Constants.PREFS_ANGINA));
        // Heart age error defaults to "0", while weight units get no default and stay absent.
        assertEquals("0", user_data.getString(Constants.PREFS_HEART_AGE_ERROR));
        assertFalse(user_data.has(Constants.PREFS_WEIGHT_UNITS));
        long edit_date = Long.parseLong(user_data.getString(Constants.PREFS_EDIT_DATE));
        assertTrue(edit_date >= before && edit_date <= System.currentTimeMillis());
        // The seconds value drops the fraction: 5999 ms gives "5".
        assertEquals("" + (edit_date / 1000), user_data.getString("edit_date"));
    }

    @Test
    public void goalsAreOpenUntilCompleted() throws Exception {
        // The smoking goal shows that the weight-or-physical-activity check ignores other types.
        broadcast(app, "__notifications_update_data", new JSONObject().put("goals",
                new JSONArray().put(goal("weight", "75", "100")).put(goal("smoking", "0", "100"))).toString());
        assertTrue(app.data_manager.hasIncompleteWeightOrPhysicalActivityGoal());

        // A goal of an open type and start date gets the new target, not a second row.
        broadcast(app, "__notifications_update_data", new JSONObject().put("goal",
                new JSONArray().put(goal("weight", "70", "200"))).toString());
        // Goals come back grouped by type under "goals", one array per type, unlike the flat list
        // the update takes.
        JSONArray weight_goals = app.data_manager.getAllDataAfter(0).getJSONObject("goals").getJSONArray("weight");
        assertEquals(1, weight_goals.length());
        assertEquals("70", weight_goals.getJSONObject(0).getString("target_value"));
        // An open goal has complete_date as an empty string, not a missing key; getString would
        // throw on a missing one.
        assertEquals("", weight_goals.getJSONObject(0).getString("complete_date"));

        // Only the weight goal gets this date; the smoking goal stays open, so hasIncompleteGoal
        // is still true.
        app.data_manager.goalCompleted("weight", "2026-02-01");
        assertFalse(app.data_manager.hasIncompleteWeightOrPhysicalActivityGoal());
        assertTrue(app.data_manager.hasIncompleteGoal());
        app.data_manager.goalCompleted("smoking", "2026-02-01");
        assertFalse(app.data_manager.hasIncompleteGoal());

        // Completing a later goal of the type leaves the earlier one's completion date.
        broadcast(app, "__notifications_update_data", new JSONObject().put("goal",
                new JSONArray().put(goal("weight", "65", "300").put("date", "2026-03-01"))).toString());
        // Only the open weight goal, the later one at index 1, gets this date; index 0 keeps its
        // own.
        app.data_manager.goalCompleted("weight", "2026-04-01");
        weight_goals = app.data_manager.getAllDataAfter(0).getJSONObject("goals").getJSONArray("weight");
        assertEquals("2026-02-01", weight_goals.getJSONObject(0).getString("complete_date"));
        assertEquals("2026-04-01", weight_goals.getJSONObject(1).getString("complete_date"));
    }

    @Test
    public void onlyChangesAfterTheTimeAreGiven() throws Exception {
        JSONObject data = new JSONObject();
        data.put("weight", new JSONArray().put(row("2026-01-01", "70", "100")).put(row("2026-01-02", "71", "200")));
        data.put("wellbeing", new JSONArray().put(row("2026-01-01", "3", "100")));
        data.put("goals", new JSONArray().put(goal("weight", "75", "200")).put(goal("smoking", "0", "100")));
        broadcast(app, "__notifications_update_data", data.toString());

        // 150 lies between the edit dates 100 and 200, so only what was edited at 200 is given:
        // the second weight row and the weight goal.
        JSONObject after = app.data_manager.getAllDataAfter(150);
        JSONArray weight = after.getJSONArray("weight");
        assertEquals(1, weight.length());
        assertEquals("2026-01-02", weight.getJSONObject(0).getString("date"));
        // A table with nothing newer is left out, not given an empty array.
        assertFalse(after.has("wellbeing"));
        assertFalse(after.getJSONObject("goals").has("smoking"));
        // The goal's incoming "date" field comes back as start_date.
        assertEquals("2026-01-01", after.getJSONObject("goals").getJSONArray("weight").getJSONObject(0).getString("start_date"));
        // User data never edited is left out.
        assertFalse(after.has(Constants.DATA_USER_DATA));

        // Editing stamps the current time, far above 150, so user data is now included.
        app.data_manager.setUserData(new JSONObject().put(Constants.PREFS_DOB, "1970-01-01"));
        assertEquals("1970-01-01", app.data_manager.getAllDataAfter(150).getJSONObject(Constants.DATA_USER_DATA).getString(Constants.PREFS_DOB));
    }

    @Test
    public void logoutStopsSynchronisingAndClearsTheUsersData() throws Exception {
        app.data_manager.setUserData(new JSONObject().put(Constants.PREFS_DOB, "1970-01-01"));
        broadcast(app, "__notifications_update_data", new JSONObject()
                .put("carbonmonoxide", new JSONArray().put(row("2026-01-01", "5", "100")))
                .put("goals", new JSONArray().put(goal("weight", "75", "100"))).toString());
        // The thread is held so it can still be checked after logout.
        broadcast(app, "__notification_login_to_api_successful", null);
        Thread synchroniser = app.data_manager.synchroniser;

        broadcast(app, "__notification_logout_of_api", null);

        // join gives up after 15 seconds; the isAlive check then shows whether logout ended the
        // thread.
        synchroniser.join(15000);
        assertFalse(synchroniser.isAlive());
        JSONObject user_data = app.data_manager.getUserData();
        assertFalse(user_data.has(Constants.PREFS_DOB));
        // Logout sets the stored edit time to "0" rather than removing it.
        assertEquals("0", user_data.getString(Constants.PREFS_EDIT_DATE));
        // Every table is emptied, so nothing is left after time 0.
        assertEquals(0, app.data_manager.database.getAllDataAfter(0).length());
        assertFalse(app.data_manager.hasIncompleteGoal());
    }

    @Test
    public void loginAndRegistrationStartSynchronising() {
        broadcast(app, "__notification_login_to_api_successful", null);
        Thread after_login = app.data_manager.synchroniser;
        assertTrue(after_login.isAlive());
        // Stopped by hand so the check below shows registration starts a new thread rather than
        // keeping this one.
        app.data_manager.stopSynchronising();

        broadcast(app, "__notification_registration_successful", null);
        assertNotSame(after_login, app.data_manager.synchroniser);
        assertTrue(app.data_manager.synchroniser.isAlive());
    }
}
