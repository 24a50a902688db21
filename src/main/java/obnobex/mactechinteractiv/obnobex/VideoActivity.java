/*
 * Plays the station's HLS stream in an ExoPlayer view and maps TV remote keys onto playback. The
 * lifecycle callbacks release the player and null the field, and other methods check that field to
 * tell whether a player exists. The back key shows a confirmation dialog that ends the task.
 */
package obnobex.mactechinteractiv.obnobex;

import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.ui.StyledPlayerView;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.inmystream.radiox.R;

import obnobex.mactechinteractiv.obnobex.Radio_utils.Info;

/**
 * Full-screen player for the HLS stream. The player is built in onCreate, again in onStart after
 * a release, and released in onPause and onStop, so it never outlives the visible screen.
 */
public class VideoActivity extends AppCompatActivity {

    private StyledPlayerView playerView;
    private ExoPlayer exoPlayer;
    /**
     * Set by the first back press and cleared by a handler 2000 ms later, so a second press inside
     * that window exits.
     */
    private boolean doubleBackToExitPressedOnce = false;
    private String playURL = "https://stream.example:443/9086/9086/playlist.m3u8";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_activity);

        playerView = findViewById(R.id.playerView);
        // This player is left unprepared. onStart's initializePlayer reuses it because the field
        // is not null, and gives it its media source there.
        exoPlayer = new ExoPlayer.Builder(this).build();

    }

    /**
     * Builds a new player unless onCreate's is still unused, attaches it to the view and starts
     * playback as soon as the stream is prepared.
     */
    private void initializePlayer() {
        // Initializing Player
        if (exoPlayer == null) exoPlayer = new ExoPlayer.Builder(this).build();

        // Initializing MediaSource
        playerView.setPlayer(exoPlayer);
        // Each call builds a fresh HLS source for playURL, so a player rebuilt after a release
        // loads the stream again.
        exoPlayer.setMediaSource(buildMediaSource(playURL));

        // Play When Ready
        exoPlayer.setPlayWhenReady(true);
        exoPlayer.prepare();
    }

    private void releasePlayer() {

        if (exoPlayer != null) {
            exoPlayer.release();
            // Nulling the field is what lets onResume and initializePlayer see that a new player
            // must be built.
            exoPlayer = null;
        }
    }

    // Setting MediaSource
    private MediaSource buildMediaSource(String url) {

        DefaultHttpDataSource.Factory factory = new DefaultHttpDataSource.Factory();
        return new HlsMediaSource.Factory(factory)
                .createMediaSource(MediaItem.fromUri(url));
    }

    @Override
    public void onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }

        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, R.string.double_back_exit, Toast.LENGTH_LONG).show();

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }

    @Override
    public void onPause() {

        super.onPause();
        // Because the player is released here, coming back from a pause runs onResume, which
        // rebuilds it since the field is null.
        releasePlayer();
    }

    @Override
    public void onStop() {
        super.onStop();

        releasePlayer();
    }

    @Override
    public void onStart() {
        super.onStart();
        // After onStop has released the player, this builds a new one. On first launch it reuses
        // the player from onCreate.
        initializePlayer();

    }

    @Override
    public void onResume() {
        super.onResume();

        // Right after onStart the player already exists and nothing happens. Only a pause without
        // a stop leaves it null, so playback comes back here.
        if (exoPlayer == null) {
            initializePlayer();
        }
    }

    private void showExitConfirmDialog() {

        new AlertDialog.Builder(this).setTitle(Info.StationName).setMessage("Vuoi Chiudere L'app ?").setCancelable(true

        ).setPositiveButton("Si", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

         // Finishes the activity and removes its task from the recents list.
         finishAndRemoveTask();
            }
        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        }).show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key opens the exit dialog instead of going back directly.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showExitConfirmDialog();
        } else {
            Log.d("onKeyDown", "KEYCODE " + keyCode);

            UiModeManager uiModeManager = (UiModeManager) getSystemService(UI_MODE_SERVICE);
            // Remote keys drive playback only on television devices. Elsewhere every key other
            // than back goes to the default handling.
            if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_NUMPAD_ENTER:
                    case KeyEvent.KEYCODE_DPAD_CENTER:
                    case KeyEvent.KEYCODE_ENTER:
                    case KeyEvent.KEYCODE_BUTTON_A:

                    case KeyEvent.KEYCODE_BUTTON_START:
                    case KeyEvent.KEYCODE_BUTTON_SELECT:

                    // Enter, centre, gamepad A, start, select and play-pause all toggle playback:
                    // a playing stream pauses, and anything else plays.
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:

                        if (exoPlayer.isPlaying())
                            exoPlayer.pause();
                        else
                            exoPlayer.play();

                        break;

                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        exoPlayer.pause();
                        break;

                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        if (!exoPlayer.isPlaying())
                            exoPlayer.play();
                        break;

                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        if (exoPlayer.isPlaying())
                            exoPlayer.pause();
                        break;

                    default:
                        return super.onKeyDown(keyCode, event);
                }
                return false;
            }

            return super.onKeyDown(keyCode, event);
        }
        return false;
    }
}
