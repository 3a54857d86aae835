package uk.fenlalin.kentcht.myhealthcheck.view;

import android.app.Activity;

/**
 * The launcher activity, opened at start and by a tap on a reminder notification.
 */
public class MHC extends Activity {
}
