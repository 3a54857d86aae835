/*
 * String keys and fixed values shared by the data layer, its tests and APIServer: api names that
 * API.call appends to API_URL, keys in the shared preferences file named by PREFS_REF, JSON keys
 * of the data exchanged with the server, and the values getUserData gives for fields never set.
 */
package uk.fenlalin.kentcht.myhealthcheck.model;

public class Constants {

    // ---------------------
    // API
    // ---------------------

    // The server's address: each call is posted to API_URL + the api name. It points at this
    // machine, where the stand-in server of stubs/ listens; change it for a real server.
    public static final String API_URL = "http://localhost:8095/";

    /**
     * APIServer routes on the last path segment, so these names must match what it expects.
     */
    public static final String API_RETRIEVE = "retrieve";
    public static final String API_UPDATE = "update";
    /**
     * Key in the retrieve call's params for the time, in seconds, after which edits are wanted;
     * APIServer reads its value as a string and parses it as a long.
     */
    public static final String API_RECIEVE_PARAM_FROM = "from";

    // ---------------------
    // Synchronising
    // ---------------------

    public static final String SYNC_NEEDS_UPDATE = "needs_update";
    /**
     * MHCApplication treats any non-zero value as a logged-in user.
     */
    public static final String SYNC_LAST_RETRIEVED_TIME = "last_retrieved_time";
    /**
     * Edit date, in seconds, up to which changes count as sent; after retrieving, it moves up to
     * the newest edit date that came from the server, as SynchroniserTest checks with 100.
     */
    public static final String SYNC_LAST_UPDATED_TIME = "last_updated_time";
    // In seconds
    public static final long SYNC_RETRIEVE_INTERVAL = 60;

    // ---------------------
    // Data
    // ---------------------

    public static final String DATA_USER_DATA = "user_data";
    public static final String DATA_GOAL = "goal";
    public static final String DATA_GOAL_START_VALUE = "start_value";
    public static final String DATA_GOAL_TARGET_VALUE = "target_value";

    // ---------------------
    // Shared preferences
    // ---------------------

    public static final String PREFS_REF = "mhc_prefs";
    /**
     * Holds the user data's edit time in milliseconds; getUserData also gives it as "edit_date" in
     * whole seconds, so 5999 gives "5".
     */
    public static final String PREFS_EDIT_DATE = "user_data_edit_date";
    public static final String PREFS_DOB = "dob";
    public static final String PREFS_POSTCODE = "postcode";
    public static final String PREFS_GENDER = "gender";
    public static final String PREFS_ETHNICITY = "ethnicity";
    public static final String PREFS_ANGINA = "angina";
    public static final String PREFS_HEART_AGE_ERROR = "heart_age_error";
    public static final String PREFS_HEIGHT_UNITS = "height_units";
    public static final String PREFS_WEIGHT_UNITS = "weight_units";
    public static final String PREFS_SKIPPED = "skipped";
    public static final String PREFS_ONBOARDED = "onboarded";

    /**
     * Values getUserData gives when nothing was stored for these fields.
     */
    public static final String PREFS_DEFAULT_GENDER = "male";
    public static final String PREFS_DEFAULT_ETHNICITY = "white";
    public static final String PREFS_DEFAULT_ANGINA = "no";
}
