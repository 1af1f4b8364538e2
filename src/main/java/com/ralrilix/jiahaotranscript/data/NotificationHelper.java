/*
 * Constructing a NotificationHelper posts one notification and vibrates at once. It builds a
 * notification on channel JhtChannelId from the static title and text, makes sure the channel
 * exists, posts it with id 1 and vibrates for 500 ms. Set title and text before construction;
 * every instance posts with the same id, so each one replaces the earlier notification.
 */
package com.ralrilix.jiahaotranscript.data;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.ralrilix.jiahaotranscript.R;

public class NotificationHelper {
    public static String title = "空";
    public static String text = "空";
    private Vibrator vibrator;
    private Context context;

    private String channelId = "JhtChannelId";

    public NotificationHelper(Context context) {
        this.context = context;
        this.vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.notification_icon_60_x_60)
                .setContentTitle(title)
                .setContentText(text)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT);
        // Created before notify, because from Android O a notification on a channel that does not
        // exist is not shown; calling this again with the same id does not add a second channel.
        createChannel();
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(1, builder.build());
        vibrate();
    }

    private void createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getString(R.string.mn_channel_name);
            String description = context.getString(R.string.mn_channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel(channelId, name, importance);
            channel.setDescription(description);
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    protected void vibrate() {
        if (vibrator != null) {
            vibrator.vibrate(500);
        }
    }
}
