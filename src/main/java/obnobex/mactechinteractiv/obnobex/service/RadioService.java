/*
 * Runs the radio stream in a service that is both bound and started. Requests from the binder and
 * from notification intents go through play, pause and stop, while the player's callbacks turn its
 * states into PlaybackStatus strings through setStatus, which stores the status, posts it on
 * EventBus and refreshes the notification. The status field is the shared state that isPlaying,
 * the toggle and the notification read, and the last URL is kept so a notification play can
 * restart it.
 */
package obnobex.mactechinteractiv.obnobex.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Pair;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.inmystream.radiox.R;

import org.greenrobot.eventbus.EventBus;

import obnobex.mactechinteractiv.obnobex.Radio_utils.Info;
import obnobex.mactechinteractiv.obnobex.Utils.NetworkChangeReceiver;

/**
 * Plays the station with ExoPlayer, posts each PlaybackStatus string and the stream's titles on
 * EventBus, keeps the media notification in step and answers its actions.
 */
public class RadioService extends Service implements Player.Listener {

    public static final String ACTION_PLAY = "obnobex.mactechinteractiv.obnobex.radio.ACTION_PLAY";
    public static final String ACTION_PAUSE = "obnobex.mactechinteractiv.obnobex.radio.ACTION_PAUSE";
    public static final String ACTION_STOP = "obnobex.mactechinteractiv.obnobex.radio.ACTION_STOP";

    private final IBinder iBinder = new LocalBinder();
    /**
     * Targets the main looper, the thread onCreate builds the player on, which is where ExoPlayer
     * expects all its calls.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final NetworkChangeReceiver networkChangeReceiver = new NetworkChangeReceiver();
    private ExoPlayer exoPlayer;
    private MediaSessionCompat mediaSession;
    private MediaNotificationManager notificationManager;
    private Bitmap logo;
    /**
     * Starts as IDLE, so isPlaying is false and no notification shows until the player reports
     * buffering.
     */
    private String status = PlaybackStatus.IDLE;
    /**
     * Null until the first play; resume does nothing while it is.
     */
    private String streamUrl;

    public class LocalBinder extends Binder {
        public RadioService getService() {
            return RadioService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return iBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        exoPlayer = new ExoPlayer.Builder(this).build();
        exoPlayer.addListener(this);
        mediaSession = new MediaSessionCompat(this, getClass().getSimpleName());
        mediaSession.setActive(true);
        notificationManager = new MediaNotificationManager(this);
        logo = BitmapFactory.decodeResource(getResources(), R.drawable.radio_logo);
        // Apps targeting API 24+ get connectivity changes only through receivers registered at
        // run time.
        registerReceiver(networkChangeReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * The notification's actions arrive here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and is ignored.
        String action = intent == null ? null : intent.getAction();
        if (ACTION_PLAY.equals(action)) {
            resume();
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(networkChangeReceiver);
        exoPlayer.release();
        mediaSession.release();
        // Called directly, since no status change follows the release to cancel it.
        notificationManager.cancelNotify();
        super.onDestroy();
    }

    public MediaSessionCompat getMediaSession() {
        return mediaSession;
    }

    /**
     * True while the stream loads or plays.
     */
    public boolean isPlaying() {
        return PlaybackStatus.LOADING.equals(status) || PlaybackStatus.PLAYING.equals(status);
    }

    /**
     * Pauses when playing, else plays the URL. MainActivity calls it from OkHttp's thread too, so
     * the work goes to the player's thread, the main one.
     */
    public void playOrPause(String url) {
        mainHandler.post(() -> {
            // Decided when the task runs rather than when it is posted, so two quick toggles see
            // each other's effect.
            if (isPlaying()) {
                pause();
            } else {
                play(url);
            }
        });
    }

    /**
     * An HLS playlist (.m3u8) or a plain stream.
     */
    private void play(String url) {
        streamUrl = url;
        // Replaces any earlier item; setting playWhenReady before prepare starts playback as soon
        // as enough is buffered, with the states reported through onPlaybackStateChanged.
        exoPlayer.setMediaItem(MediaItem.fromUri(url));
        exoPlayer.setPlayWhenReady(true);
        exoPlayer.prepare();
    }

    private void resume() {
        // stop() dropped the player's media, so resuming prepares the saved URL again rather than
        // continuing.
        if (streamUrl != null) play(streamUrl);
    }

    private void pause() {
        // pause and stop both stop the player; they differ only in the status, and PAUSED keeps
        // the notification while STOPPED removes it.
        exoPlayer.stop();
        setStatus(PlaybackStatus.PAUSED);
    }

    private void stop() {
        exoPlayer.stop();
        setStatus(PlaybackStatus.STOPPED);
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        // STATE_IDLE follows stop() and errors, which set their own status.
        if (playbackState == Player.STATE_BUFFERING) {
            setStatus(PlaybackStatus.LOADING);
        } else if (playbackState == Player.STATE_READY) {
            setStatus(PlaybackStatus.PLAYING);
        } else if (playbackState == Player.STATE_ENDED) {
            // A stream that ends by itself is treated as stopped, which removes the notification.
            setStatus(PlaybackStatus.STOPPED);
        }
    }

    @Override
    public void onPlayerError(PlaybackException error) {
        // ERROR goes out first so subscribers can report the failure before IDLE arrives; each
        // post also refreshes the notification, and IDLE cancels it.
        setStatus(PlaybackStatus.ERROR);
        // The player is idle after an error, so the play button comes back.
        setStatus(PlaybackStatus.IDLE);
    }

    /**
     * ICY titles of a plain stream and ID3 titles of an HLS one both arrive here.
     */
    @Override
    public void onMediaMetadataChanged(MediaMetadata mediaMetadata) {
        // Metadata without a title leaves the last title in place.
        if (mediaMetadata.title == null) return;
        Info.metaDataNoti = mediaMetadata.title.toString();
        // Subscribers get the title and the station logo together as one Pair.
        EventBus.getDefault().post(new Pair<>(Info.metaDataNoti, logo));
        updateNotification();
    }

    private void setStatus(String status) {
        // Stored before posting, so subscribers that call isPlaying while the event is delivered
        // see the new state.
        this.status = status;
        EventBus.getDefault().post(status);
        updateNotification();
    }

    /**
     * Shown while loading, playing or paused, with the station's name until a title arrives.
     */
    private void updateNotification() {
        if (isPlaying() || PlaybackStatus.PAUSED.equals(status)) {
            // Info.metaDataNoti must not be null here, since isEmpty is called on it; empty means
            // no title has arrived yet.
            String title = Info.metaDataNoti.isEmpty() ? Info.StationName : Info.metaDataNoti;
            notificationManager.startNotify(status, title, logo);
        } else {
            // IDLE, STOPPED and ERROR all remove the notification.
            notificationManager.cancelNotify();
        }
    }
}
