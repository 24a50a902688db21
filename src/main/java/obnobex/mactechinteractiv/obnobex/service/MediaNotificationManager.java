/*
 * Builds the radio service's media-style foreground notification. Its play-or-pause and stop
 * buttons send action intents back to RadioService, and tapping it opens MainActivity. Each
 * startNotify call replaces the notification under the same id with the new status and title.
 * cancelNotify takes the service out of the foreground and removes the notification. The
 * notification is tied to the service's media session.
 */
package obnobex.mactechinteractiv.obnobex.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.inmystream.radiox.R;

import obnobex.mactechinteractiv.obnobex.MainActivity;

public class MediaNotificationManager {

    public static final int NOTIFICATION_ID = 567;
    private NotificationManagerCompat notificationManager;
    private Resources resources;
    private final String PRIMARY_CHANNEL = "PRIMARY_CHANNEL_ID";
    private final String PRIMARY_CHANNEL_NAME = "PRIMARY";
    private RadioService service;
    /**
     * Starts as the app name and is replaced by each title passed to startNotify.
     */
    private String strLiveBroadcast;

    public MediaNotificationManager(RadioService service) {
        this.service = service;
        resources = service.getResources();
        strLiveBroadcast = resources.getString(R.string.app_name);
        notificationManager = NotificationManagerCompat.from(service);
    }

    /**
     * playbackStatus must be non-null, since equals is called on it, and it is compared against
     * the PlaybackStatus constants.
     */
    public void startNotify(String playbackStatus, String name, Bitmap playerLargeIcon) {
        Log.d("radio123", "startNotify name = " + name);
        strLiveBroadcast = name;
        // Index of the play-pause action among the actions added below. The compact view shows it
        // together with the stop action at index 1.
        int playPauseButtonPosition = 0;
        Intent pauseIntent = new Intent(service,
                RadioService.class);
        pauseIntent.setAction("obnobex.mactechinteractiv.obnobex.radio.ACTION_PAUSE");
        PendingIntent pausePendingIntent = PendingIntent.getService(service, 1,
                pauseIntent, PendingIntent.FLAG_IMMUTABLE);

        int playPauseIcon;
        // When paused, the first button shows a play icon and sends ACTION_PLAY. In every other
        // status it shows pause and sends ACTION_PAUSE.
        if (playbackStatus.equals(PlaybackStatus.PAUSED)) {
            playPauseIcon = R.drawable.exo_icon_play;

            pauseIntent = new Intent(service, RadioService.class);
            pauseIntent.setAction("obnobex.mactechinteractiv.obnobex.radio.ACTION_PLAY");

            // Request codes 0 to 3 differ for each pending intent, so none of them replaces
            // another.
            pausePendingIntent = PendingIntent.getService(service, 2,
                    pauseIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            playPauseIcon = R.drawable.exo_icon_pause;
        }


        // Stop state
        Intent stopintent = new Intent(service, RadioService.class);
        stopintent.setAction("obnobex.mactechinteractiv.obnobex.radio.ACTION_STOP");
        PendingIntent stopPendingIntent = PendingIntent.getService(service, 3,
                stopintent, PendingIntent.FLAG_IMMUTABLE);


        // Open the app when the notification is tapped
        Intent onCLickNotifIntent = new Intent(service, MainActivity.class);
        onCLickNotifIntent.setAction(Intent.ACTION_MAIN);
        onCLickNotifIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent pendingIntent = PendingIntent.getActivity(service, 0,
                onCLickNotifIntent, PendingIntent.FLAG_IMMUTABLE);

        // Clears any earlier copy of the notification before it is posted again through
        // startForeground.
        notificationManager.cancel(NOTIFICATION_ID);

        // Channels exist from Android O on. Creating the channel again with the same id on later
        // calls keeps the existing one, and low importance plays no sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel primary = new NotificationChannel(PRIMARY_CHANNEL,
                    PRIMARY_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
            primary.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            nm.createNotificationChannel(primary);
        }

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(service, PRIMARY_CHANNEL)
                .setAutoCancel(false)
                .setContentTitle(strLiveBroadcast)
                .setLargeIcon(playerLargeIcon)
                .setContentIntent(pendingIntent)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setSmallIcon(android.R.drawable.stat_sys_headset)
                .addAction(playPauseIcon, "pause", pausePendingIntent)
                .addAction(R.drawable.exo_icon_stop, "stop", stopPendingIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setWhen(System.currentTimeMillis())
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(service.getMediaSession().getSessionToken())
                        .setShowActionsInCompactView(playPauseButtonPosition, 1)
                        .setShowCancelButton(true)
                        .setCancelButtonIntent(stopPendingIntent)
                );

        // Posting through startForeground keeps the service in the foreground while the
        // notification shows.
        service.startForeground(NOTIFICATION_ID, notificationBuilder.build());

    }


    public void cancelNotify() {
        Log.d("radio123", "cancelNotify");
        // true also removes the notification as the service leaves the foreground.
        service.stopForeground(true);
    }
}
