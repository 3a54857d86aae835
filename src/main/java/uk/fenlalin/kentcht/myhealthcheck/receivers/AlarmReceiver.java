/*
 * Posts a status-bar notification whenever this receiver gets a broadcast, using the intent's
 * "_message" extra as its text; tapping the notification opens the MHC activity with its parent
 * activities stacked behind it by TaskStackBuilder, so Back leads up through them.
 */
package uk.fenlalin.kentcht.myhealthcheck.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import uk.fenlalin.kentcht.myhealthcheck.R;
import uk.fenlalin.kentcht.myhealthcheck.view.MHC;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // The PendingIntent to launch our activity if the user selects
        // this notification
        Intent notificationIntent = new Intent(context, MHC.class);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addParentStack(MHC.class);

        stackBuilder.addNextIntent(notificationIntent);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every alarm reuse one PendingIntent and
        // update its extras rather than create another.
        PendingIntent contentIntent = stackBuilder.getPendingIntent(
                0, PendingIntent.FLAG_UPDATE_CURRENT);

        // Build the notification
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context);

        String message = intent.getStringExtra("_message");

        Notification n = builder.setContentTitle("My Health Check")
                .setContentText(message)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(contentIntent)
                .build();

        NotificationManager notificationManager =
                (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 0 makes each new alarm replace the earlier notification instead of adding a
        // second one.
        notificationManager.notify(0, n);

    }
}
