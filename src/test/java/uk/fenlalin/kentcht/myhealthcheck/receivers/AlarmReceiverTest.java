/*
 * Checks that an explicit broadcast to AlarmReceiver posts a notification with the app's title,
 * the "_message" extra as its text, and a tap intent that opens MHC.
 */
package uk.fenlalin.kentcht.myhealthcheck.receivers;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import uk.fenlalin.kentcht.myhealthcheck.view.MHC;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    @Test
    public void alarmShowsAReminderThatOpensMHC() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(app, AlarmReceiver.class).putExtra("_message", "Time for your check"));
        // Idling the main looper runs the receiver's onReceive.
        shadowOf(getMainLooper()).idle();

        // Robolectric's shadow keeps posted notifications by id, and 0 is the id this receiver
        // posts under.
        Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        assertEquals("My Health Check", shadowOf(notification).getContentTitle());
        assertEquals("Time for your check", shadowOf(notification).getContentText());
        // The pending intent may hold a stack of intents; the last is the activity that opens, so
        // it must be MHC.
        Intent[] tap = shadowOf(notification.contentIntent).getSavedIntents();
        assertEquals(MHC.class.getName(), tap[tap.length - 1].getComponent().getClassName());
    }
}
