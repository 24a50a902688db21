/*
 * Drives VideoActivity through Robolectric's lifecycle and key events to test three things. The
 * player is released on pause and rebuilt on resume, with ExoPlayer's Init and Release log lines
 * counted to show that none is left behind. Media and D-pad keys in television mode set whether
 * the player wants to play. Back asks through a dialog, and onBackPressed exits only on two
 * presses close together.
 */
package obnobex.mactechinteractiv.obnobex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.KeyEvent;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.inmystream.radiox.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {

    private ActivityController<VideoActivity> controller;
    private VideoActivity activity;

    @Before
    public void setUp() {
        // setup() runs create, start and resume, so the player already exists when each test
        // begins.
        controller = Robolectric.buildActivity(VideoActivity.class).setup();
        activity = controller.get();
    }

    private Player player() {
        // The player is read from the view every time, since pause and resume swap it for a new
        // instance.
        return ((StyledPlayerView) activity.findViewById(R.id.playerView)).getPlayer();
    }

    @Test
    public void playerIsReleasedOnPauseAndRebuiltOnResume() {
        Player first = player();
        assertTrue(first.getPlayWhenReady());
        // resume must build a new player that wants to play again, not reuse the released one.
        controller.pause().resume();
        assertNotSame(first, player());
        assertTrue(player().getPlayWhenReady());
        // every player built, onCreate's too, is gone with the screen
        controller.pause().stop().destroy();
        assertEquals(playerLogs("Init "), playerLogs("Release "));
    }

    /**
     * Counts ExoPlayerImpl log lines that start with the given prefix; equal Init and Release
     * counts mean every player built was released.
     */
    private static long playerLogs(String prefix) {
        return ShadowLog.getLogsForTag("ExoPlayerImpl").stream().filter(log -> log.msg.startsWith(prefix)).count();
    }

    @Test
    public void tvKeysControlThePlayer() {
        UiModeManager ui = (UiModeManager) activity.getSystemService(Context.UI_MODE_SERVICE);
        // The key tests run with the UI mode switched to television.
        shadowOf(ui).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        // the fixed stream can't be reached here, so the player is never playing
        activity.onKeyDown(KeyEvent.KEYCODE_MEDIA_STOP, null);
        assertFalse(player().getPlayWhenReady());
        activity.onKeyDown(KeyEvent.KEYCODE_MEDIA_PLAY, null);
        assertTrue(player().getPlayWhenReady());
        activity.onKeyDown(KeyEvent.KEYCODE_MEDIA_STOP, null);
        activity.onKeyDown(KeyEvent.KEYCODE_MEDIA_PAUSE, null);
        assertFalse(player().getPlayWhenReady());
        // After the pause, the D-pad center key sets the player back to wanting to play.
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, null);
        assertTrue(player().getPlayWhenReady());
    }

    @Test
    public void backAsksFirstAndExitsOnTwoQuickPresses() {
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, null);
        // The negative button of the dialog that back opened must leave the activity running.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertEquals(activity.getString(R.string.double_back_exit), ShadowToast.getTextOfLatestToast());
        // Waiting more than 2 s makes the next press count as a new first press, so it doesn't
        // finish the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // A second press right after the previous one finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
