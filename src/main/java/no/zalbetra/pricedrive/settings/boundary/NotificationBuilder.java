/*
 * Builds, without posting, an ongoing notification with the launcher icon whose tap opens
 * MainActivity.
 */
package no.zalbetra.pricedrive.settings.boundary;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import no.zalbetra.pricedrive.MainActivity;
import no.zalbetra.pricedrive.R;

public class NotificationBuilder 
{
    public static Notification buildNotification(Context context)
    {
        Intent notificationIntent = new Intent(context, MainActivity.class);
        // These flags make a tap start MainActivity in a fresh task, clearing any activities
        // already in it.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

        // The launcher bitmap is scaled to 96x96 pixels without filtering for the large icon.
        // setOngoing keeps the user from swiping the notification away.
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher);

        return  new NotificationCompat.Builder(context)
                .setContentTitle(context.getString(R.string.running_notification_top_line))
                .setContentText(context.getString(R.string.running_notification_bottom_line))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setLargeIcon(Bitmap.createScaledBitmap(icon, 96, 96, false))
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .build();
    }
}
