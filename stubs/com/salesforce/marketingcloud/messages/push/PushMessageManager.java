// Stand-in for the Salesforce Marketing Cloud SDK (push messages; not served here): only what this app calls.
package com.salesforce.marketingcloud.messages.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Shows Marketing Cloud pushes as notifications. A push is one whose data carries "_sid" = "SFMC";
 * its "title" and "alert" values are the notification's title and text, and tapping it opens the app.
 */
public final class PushMessageManager {
    static final String CHANNEL_ID = "marketing_cloud";
    private static final AtomicInteger nextNotificationId = new AtomicInteger(1);

    private final Context context;

    public PushMessageManager(Context context) {
        this.context = context;
    }

    public static boolean isMarketingCloudPush(RemoteMessage message) {
        return "SFMC".equals(message.getData().get("_sid"));
    }

    /** Shows the push; false (nothing shown) when it isn't a Marketing Cloud push. */
    public boolean handleMessage(RemoteMessage message) {
        if (!isMarketingCloudPush(message)) {
            return false;
        }
        Map<String, String> data = message.getData();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Marketing", NotificationManager.IMPORTANCE_DEFAULT));
        }
        int icon = context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon : android.R.drawable.ic_dialog_info;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(data.containsKey("title") ? data.get("title") : context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(data.get("alert"))
                .setAutoCancel(true);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            builder.setContentIntent(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }
        manager.notify(nextNotificationId.getAndIncrement(), builder.build());
        return true;
    }
}
