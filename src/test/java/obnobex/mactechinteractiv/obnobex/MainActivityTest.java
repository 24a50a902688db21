/*
 * Drives MainActivity end to end under Robolectric against a RadioService created by
 * AppStart.hostRadioService, covering layout, theme, playback, notification, keys, network, volume
 * and the wake alarm. Each test opens activities through open, which records them as EventBus
 * subscribers for tearDown to remove. Because playback runs on real threads, the tests wait
 * through TestStation.waitFor on button visibility, toasts, dialogs or service state. The visible
 * view gives the playback state: stop while playing, play while idle, paused or stopped, and the
 * progress bar while loading.
 */
package obnobex.mactechinteractiv.obnobex;

import static obnobex.mactechinteractiv.obnobex.TestStation.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.inmystream.radiox.R;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import obnobex.mactechinteractiv.obnobex.Fragments.FragmentRadio;
import obnobex.mactechinteractiv.obnobex.Radio_utils.Info;
import obnobex.mactechinteractiv.obnobex.Utils.AwakeBroadcastReceiver;
import obnobex.mactechinteractiv.obnobex.Utils.NetworkChangeEvent;
import obnobex.mactechinteractiv.obnobex.service.PlaybackStatus;
import obnobex.mactechinteractiv.obnobex.service.RadioService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Created in setUp before any activity binds, and destroyed in tearDown.
     */
    private ServiceController<RadioService> service;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    /**
     * Every object registered on the process-wide EventBus during a test, including each activity
     * opened.
     */
    private final List<Object> subscribers = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Set before open so the activity's autoplay uses it; tests that need another station set
        // theirs before their own open.
        Info.StationURL = TestStation.url("/radio");
        service = AppStart.hostRadioService();
    }

    @After
    public void tearDown() {
        // EventBus outlives the test; MainActivity would leave it only in onDestroy.
        for (Object subscriber : subscribers) EventBus.getDefault().unregister(subscriber);
        // Runs onDestroy, which unregisters the connectivity receiver, releases the player and
        // session and cancels the notification.
        service.destroy();
    }

    private MainActivity open() {
        // setup runs the whole launch path, so the bind, autoplay start and EventBus registration
        // have happened on return; each call builds a new activity, and the fields hold only the
        // latest.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        subscribers.add(activity);
        return activity;
    }

    private boolean showing(int id) {
        // Only VISIBLE counts; GONE and INVISIBLE both read as not showing.
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private MainActivity openPlaying() throws InterruptedException {
        open();
        // The stop button shows only once the status is PLAYING, so this waits until the stream
        // has actually started.
        waitFor(() -> showing(R.id.stop));
        return activity;
    }

    private Notification notification() {
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> all = shadowOf(nm).getAllNotifications();
        // Null once the service has cancelled its notification.
        return all.isEmpty() ? null : all.get(0);
    }

    /**
     * The host's part: a tapped notification action starts the service with its intent.
     */
    private void tapAction(int index) {
        // Index 0 is the play/pause action and 1 the stop action, as
        // notificationActionsPausePlayAndStop shows.
        PendingIntent action = notification().actions[index].actionIntent;
        assertTrue(shadowOf(action).isServiceIntent());
        // The saved intent goes straight to onStartCommand, whose action string selects resume,
        // pause or stop.
        service.get().onStartCommand(shadowOf(action).getSavedIntent(), 0, 1);
    }

    private static void tvMode() {
        UiModeManager ui = (UiModeManager) RuntimeEnvironment.getApplication().getSystemService(Context.UI_MODE_SERVICE);
        // Every caller runs this before open, so the activity is created in television mode.
        shadowOf(ui).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
    }

    private int colorPrimary(MainActivity activity) {
        TypedValue value = new TypedValue();
        // With resolveRefs true the resolved color ends up in data.
        activity.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, value, true);
        return value.data;
    }

    @Test
    public void opensThePlayerScreen() throws Exception {
        open();
        // Lets posted main-thread tasks run before the views are checked.
        AppStart.runMainLooper(100);
        // the fragment clears the action bar's title, which the toolbar shows
        assertEquals("", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment) instanceof FragmentRadio);
        assertTrue(showing(R.id.radio1));
        assertTrue(showing(R.id.play));
        assertNotNull(activity.findViewById(R.id.imageView2).getBackground());
        assertNotNull(((ImageView) activity.findViewById(R.id.background)).getDrawable());
        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The volume bar's range is the music stream's maximum.
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), ((SeekBar) activity.findViewById(R.id.seekBar1)).getMax());
    }

    @Test
    public void themeFollowsTheStoredValue() {
        Context app = RuntimeEnvironment.getApplication();
        // commit writes synchronously, so the next open reads the new value.
        app.getSharedPreferences("VALUES", 0).edit().putInt("THEME", 3).commit();
        assertEquals(0xFF2E7D32, colorPrimary(open()));
        app.getSharedPreferences("VALUES", 0).edit().putInt("THEME", 42).commit();
        // A different stored number gives a different primary color, so the theme follows the
        // number read at creation.
        assertEquals(0xFF1565C0, colorPrimary(open()));
    }

    @Test
    public void drawerWidthFollowsTheOrientation() {
        DisplayMetrics metrics = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        int density = Math.round(metrics.density);
        // Portrait: screen width minus 56 dp, with the density rounded; at 1080 px and density 3
        // that is 1080 - 168 = 912.
        assertEquals(metrics.widthPixels - density * 56, open().findViewById(R.id.scrimInsetsFrameLayout).getLayoutParams().width);
        // The next open builds its activity with the landscape metrics.
        RuntimeEnvironment.setQualifiers("+land");
        metrics = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
        // Landscape: width minus half the width plus 20 dp, so an odd 1081 px at density 3 gives
        // 1081 - 540 + 60 = 601.
        assertEquals(metrics.widthPixels - metrics.widthPixels / 2 + density * 20,
                open().findViewById(R.id.scrimInsetsFrameLayout).getLayoutParams().width);
    }

    @Test
    public void autoplayReachesPlayingWithTheStreamTitle() throws Exception {
        openPlaying();
        TextView title = activity.findViewById(R.id.songTitle);
        // Waits for the stream's title to reach the screen; the same title must then be in Info
        // and in the notification.
        waitFor(() -> title.getText().toString().startsWith("Titolo"));
        assertTrue(Info.metaDataNoti.startsWith("Titolo"));
        assertTrue(notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString().startsWith("Titolo"));
        assertNotNull(((ImageView) activity.findViewById(R.id.imageView2)).getDrawable());
    }

    @Test
    public void playAndStopButtonsToggle() throws Exception {
        openPlaying();
        activity.findViewById(R.id.stop).performClick();
        waitFor(() -> showing(R.id.play));
        // Once play is back the service reports not playing, so the stop went through the service.
        assertFalse(service.get().isPlaying());
        activity.findViewById(R.id.play).performClick();
        waitFor(() -> showing(R.id.stop));
    }

    @Test
    public void m3uUrlIsResolvedToTheStream() throws Exception {
        Info.StationURL = TestStation.url("/radio.m3u");
        // Read first because the counter is shared with other tests.
        int before = TestStation.playlistRequests.get();
        tvMode();
        open();
        // In television mode a dialog shows while the playlist lookup runs.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // a select key while the lookup is in flight is ignored
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, null);
        waitFor(() -> showing(R.id.stop));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Exactly one playlist request: the .m3u was resolved once, and the select key during the
        // lookup started none.
        assertEquals(before + 1, TestStation.playlistRequests.get());
    }

    @Test
    public void failedLookupsAndStreamsAreReported() throws Exception {
        Info.StationURL = TestStation.url("/missing.m3u");
        open();
        // A missing .m3u ends with the buffer_loading_fail toast.
        waitFor(() -> activity.getString(R.string.buffer_loading_fail).equals(ShadowToast.getTextOfLatestToast()));

        // an unreachable .m3u ends the lookup quietly, so the TV select key starts another one
        Info.StationURL = "http://127.0.0.1:1/radio.m3u";
        tvMode();
        open();
        // A dialog that is no longer showing marks the end of the failed lookup.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && !ShadowDialog.getLatestDialog().isShowing());
        Dialog first = ShadowDialog.getLatestDialog();
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, null);
        // A new dialog object means the select key started a fresh lookup.
        assertTrue(ShadowDialog.getLatestDialog() != first);

        Info.StationURL = TestStation.url("/missing");
        open();
        // A missing stream reaches onPlayerError, whose ERROR gives the error toast and whose IDLE
        // brings play back.
        waitFor(() -> activity.getString(R.string.status_error).equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> showing(R.id.play));
    }

    @Test
    public void statusEventsDriveTheButtons() {
        open();
        // Posting straight on EventBus, as the service does, tests the activity's reaction with no
        // playback involved.
        EventBus.getDefault().post(PlaybackStatus.LOADING);
        assertTrue(showing(R.id.progressBar1) && !showing(R.id.play) && !showing(R.id.stop));
        EventBus.getDefault().post(PlaybackStatus.PLAYING);
        assertTrue(showing(R.id.stop) && !showing(R.id.play) && !showing(R.id.progressBar1));
        // Each status is posted right after PLAYING, so each one must hide stop on its own.
        for (String status : new String[] {PlaybackStatus.PAUSED, PlaybackStatus.IDLE, PlaybackStatus.STOPPED}) {
            EventBus.getDefault().post(PlaybackStatus.PLAYING);
            EventBus.getDefault().post(status);
            assertTrue(status, showing(R.id.play) && !showing(R.id.stop) && !showing(R.id.progressBar1));
        }
        // ERROR alone both shows the toast and brings back play, though the service always follows
        // it with IDLE.
        EventBus.getDefault().post(PlaybackStatus.ERROR);
        assertEquals(activity.getString(R.string.status_error), ShadowToast.getTextOfLatestToast());
        assertTrue(showing(R.id.play));
    }

    @Test
    public void notificationActionsPausePlayAndStop() throws Exception {
        openPlaying();
        Notification notification = notification();
        // Two actions: play/pause and stop.
        assertEquals(2, notification.actions.length);
        // The content intent reopens MainActivity.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        tapAction(0);
        waitFor(() -> showing(R.id.play));
        // After a pause, the first action's icon switches to play.
        assertEquals(R.drawable.exo_icon_play, notification().actions[0].icon);
        tapAction(0);
        waitFor(() -> showing(R.id.stop));
        tapAction(1);
        waitFor(() -> showing(R.id.play));
        // Stop sets STOPPED, and updateNotification then cancels the notification.
        assertEquals(null, notification());
    }

    @Test
    public void tvKeysControlPlayback() throws Exception {
        tvMode();
        openPlaying();
        // The play/pause key toggles, like the button.
        activity.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, null);
        waitFor(() -> showing(R.id.play));
        activity.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, null);
        waitFor(() -> showing(R.id.stop));
        // twice, since a pause key after a play key's resume must pause again
        for (int round = 0; round < 2; round++) {
            activity.onKeyDown(KeyEvent.KEYCODE_MEDIA_PAUSE, null);
            waitFor(() -> showing(R.id.play));
            activity.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY, null);
            waitFor(() -> showing(R.id.stop));
        }
        // The stop key also brings back the idle controls.
        activity.onKeyDown(KeyEvent.KEYCODE_MEDIA_STOP, null);
        waitFor(() -> showing(R.id.play));
    }

    @Test
    public void backKeyAsksBeforeLeaving() throws Exception {
        openPlaying();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        // The negative button keeps both playback and the activity; the positive one stops
        // playback and finishes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Gives any stop time to happen before checking that none did.
        AppStart.runMainLooper(200);
        assertTrue(service.get().isPlaying());
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !service.get().isPlaying());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingTheScreenStopsPlaybackAndFinishes() throws Exception {
        openPlaying();
        // Pausing alone stops playback; stopping then finishes the activity.
        controller.pause();
        waitFor(() -> !service.get().isPlaying());
        controller.stop();
        assertTrue(activity.isFinishing());
    }

    /**
     * Records every NetworkChangeEvent posted during a test; the test registers it and tearDown
     * removes it.
     */
    public static class NetworkEvents {
        final List<NetworkChangeEvent> seen = new ArrayList<>();

        @Subscribe
        public void onEvent(NetworkChangeEvent event) {
            seen.add(event);
        }
    }

    @Test
    public void playbackResumesOnceWhenTheNetworkReturns() throws Exception {
        NetworkEvents events = new NetworkEvents();
        EventBus.getDefault().register(events);
        subscribers.add(events);
        openPlaying();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo wifi = cm.getActiveNetworkInfo();
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);

        // getActiveNetworkInfo now returns null, which NetworkUtil reads as not connected.
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.sendBroadcast(change);
        // The same drop sent twice must yield one event, as the assert below checks.
        activity.sendBroadcast(change);
        AppStart.runMainLooper(100);
        assertEquals(1, events.seen.size());
        // the drop interrupts the stream
        activity.findViewById(R.id.stop).performClick();
        waitFor(() -> showing(R.id.play));

        // Restoring the saved network and broadcasting starts playback again without a tap.
        shadowOf(cm).setActiveNetworkInfo(wifi);
        activity.sendBroadcast(change);
        waitFor(() -> showing(R.id.stop));
        activity.findViewById(R.id.stop).performClick();
        waitFor(() -> showing(R.id.play));
        // After 600 ms a broadcast of the unchanged network counts as a third event but must not
        // restart the stream the user stopped.
        AppStart.runMainLooper(600);
        activity.sendBroadcast(change);
        AppStart.runMainLooper(500);
        assertEquals(3, events.seen.size());
        assertTrue(showing(R.id.play));
    }

    @Test
    public void volumeBarFollowsTheMusicVolumeBothWays() {
        open();
        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        SeekBar bar = activity.findViewById(R.id.seekBar1);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // The settings change notification makes AudioVolumeObserver's onChange run, and idle runs
        // the handler task it posted.
        activity.getContentResolver().notifyChange(Settings.System.CONTENT_URI, null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(5, bar.getProgress());
        // Moving the bar sets the music volume directly.
        bar.setProgress(2);
        assertEquals(2, am.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void wakeAlarmIsSetEveryTenMinutesUntilTheScreenIsDestroyed() {
        open();
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // 600000 ms is ten minutes.
        assertEquals(600000, alarm.getIntervalMs());
        assertEquals(AwakeBroadcastReceiver.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // onDestroy ends the process, which must not end this test
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            // The exception shows destroy reached the exit; the alarm must be gone afterwards.
            assertThrows(SecurityException.class, () -> controller.pause().stop().destroy());
        } finally {
            // Reset in finally so later tests run with no security manager.
            System.setSecurityManager(null);
        }
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }
}
