package uk.fenlalin.kentcht.myhealthcheck;

import android.app.Application;

import uk.fenlalin.kentcht.myhealthcheck.model.Constants;
import uk.fenlalin.kentcht.myhealthcheck.model.api.API;
import uk.fenlalin.kentcht.myhealthcheck.model.data_manager.DataManager;

/**
 * Starts the data layer. The API client comes first, because a synchroniser calls the API as
 * soon as it starts.
 */
public class MHCApplication extends Application {

    public DataManager data_manager;

    @Override
    public void onCreate() {
        super.onCreate();

        // The API's receiver is held by the broadcast manager.
        new API(this);

        // A synchroniser that has retrieved leaves the last retrieved time set; logout resets it
        // to 0.
        boolean logged_in = getSharedPreferences(Constants.PREFS_REF, MODE_PRIVATE).getLong(Constants.SYNC_LAST_RETRIEVED_TIME, 0) != 0;
        data_manager = new DataManager(this, logged_in);
    }
}
