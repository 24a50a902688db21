/*
 * Hosts the radio player screen: it builds the themed layout, the radio fragment, a volume slider
 * bound to the music stream and the play and stop buttons, then asks RadioManager to play a stream
 * URL taken from Info.StationURL. When that URL ends in .m3u, OkHttp fetches it as a playlist in
 * the background and its first entry becomes the stream URL. Playback status, track title and
 * artwork arrive as EventBus events and decide which of the play button, stop button and progress
 * bar is visible. Lifecycle calls, key presses (with extra media and select keys on a TV), network
 * changes and volume changes all lead into the shared start, stop and pause helpers, with
 * isProcessing marking a start still in progress.
 */
package obnobex.mactechinteractiv.obnobex;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.inmystream.radiox.R;

import java.io.IOException;

import jp.wasabeef.blurry.Blurry;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import obnobex.mactechinteractiv.obnobex.Fragments.FragmentRadio;
import obnobex.mactechinteractiv.obnobex.Radio_utils.Info;
import obnobex.mactechinteractiv.obnobex.Radio_utils.MIFastBlur;
import obnobex.mactechinteractiv.obnobex.Utils.AudioVolumeObserver;
import obnobex.mactechinteractiv.obnobex.Utils.AwakeBroadcastReceiver;
import obnobex.mactechinteractiv.obnobex.Utils.NetworkChangeEvent;
import obnobex.mactechinteractiv.obnobex.Utils.NetworkUtil;
import obnobex.mactechinteractiv.obnobex.Utils.OnAudioVolumeChangedListener;
import obnobex.mactechinteractiv.obnobex.service.RadioManager;

public class MainActivity extends AppCompatActivity
        implements View.OnClickListener, OnAudioVolumeChangedListener {

    private static final String TAG = "MainActivity";


    final Context context = this;
    TextView metaTitle;
    // fetching the station image in mLargeLogo
    private ImageView mLargeLogo;
    // declaring Alert Dialog object
    AlertDialog.Builder alt;
    // For storing values in phone memory.
    SharedPreferences shared;
    int scrollPositionX = 0;
    int scrollPositionY = -100;
    /**
     * Passed as inSampleSize in blur, so the logo is decoded at one eighth of its width and height
     * before blurring.
     */
    int scaleFactor = 8;
    /**
     * Blur radius handed to MIFastBlur.doBlur by both blur and blurBackground.
     */
    int radius = 40;
    public Button play;
    public Button stop;
    // For storing values in phone memory just like shared.
    SharedPreferences.Editor edit;
    String urlName = "";
    String metadataString = "";
    // The shared Preferences name in which the values would be stored.
    String file_name = "Radio";
    String facebookID;

    // network disconnected;
    private boolean mNeedResumePlayerAfterResumeNetwork = false;
    Handler uiHandler;

    /**
     * Created on the first onResume and reused after that; registered for the music stream in
     * onResume and unregistered in onPause, so volume callbacks arrive only while the activity is
     * resumed.
     */
    private AudioVolumeObserver mAudioVolumeObserver;
    private SeekBar volumeSeekBar = null;
    private AudioManager am = null;
    // phone call
    private boolean mNeedResumePlayerAfterCallScreen = false;
    // menu
    DrawerLayout mDrawerLayout;
    SharedPreferences sharedPreferences;
    FrameLayout statusBar;
    Toolbar toolbar;
    int theme;
    Boolean downloaded;

    /**
     * Set and bound in onCreate, unbound in onDestroy; every start, stop, pause and key path goes
     * through its isPlaying and playOrPause.
     */
    RadioManager radioManager;

    private NotificationManager notificationManager = null;
    private static final int NOTIFY_ME_ID = 641219;
    /**
     * True only after a media-pause key has paused playback here; it lets the media-play key call
     * resume instead of start, and resume clears it.
     */
    private boolean playerPausing = false;

    private static final String LOG = "Radio App";
    private static final int RC_WRITE_EXTERNAL_STORAGE = 0;

    //Stream Playback
    private static final int AAC_BUFFER_CAPACITY_MS = 2500;
    private static final int AAC_DECODER_CAPACITY_MS = 700;



    private ProgressBar pro_bar;
    /**
     * Empty until the first start, which fills it from Info.StationURL; after a successful
     * playlist lookup it holds the playlist's first entry instead.
     */
    private String mStreamUrl = "";

    private ImageView backgroundImageView;


    private PendingIntent alarmIntent;
    private AlarmManager alarmMgr;
    /**
     * Static, so every instance shares it: true between onResume and onPause.
     */
    protected static boolean isVisible;
    private boolean mBound = false;
    /**
     * Set at the beginning of start and startRadio and cleared once the stream has been handed to
     * RadioManager or the playlist request has ended, with or without success; stop also clears
     * it. The TV select keys check it, so a second press does not begin a second lookup.
     */
    private boolean isProcessing = false;

    @Override
    public void onClick(View view) {
        // Both buttons call startRadio; which of the two is visible is decided by the status
        // events below. Any exception is logged and swallowed, so a failed start does not end the
        // activity.
        try {
            int id = view.getId();
            if (id == R.id.play || id == R.id.stop) {
                startRadio();
                Log.i(TAG, "onClick: called" + view.getId());
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Log.e(LOG, "exc", ex);
        }
    }

    /**
     * Receives a title and bitmap pair on the main thread: the title goes to the song text, and
     * the bitmap goes to the logo and, blurred at radius 100 by Blurry, to the full-screen
     * background. Each view is null-checked, so an event that arrives before its view has been
     * looked up is skipped for that view.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Pair<String, Bitmap> events) {
        if (metaTitle != null) metaTitle.setText(events.first);
        if (mLargeLogo != null) mLargeLogo.setImageBitmap(events.second);
        if (backgroundImageView != null) {
            Blurry.with(context)
                    .radius(100)
                    .from(events.second)
                    .into(backgroundImageView);
        }
    }

    /**
     * Maps status strings to the controls: paused, idle and stopped show play; loading shows only
     * the progress bar; playing shows stop. An error only shows a toast and leaves the controls as
     * they were, and an unknown string changes nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(String status) {
        switch (status) {
            case "PlaybackStatus_PAUSED":
            case "PlaybackStatus_IDLE":
            case "PlaybackStatus_STOPPED":
                play.setVisibility(View.VISIBLE);
                stop.setVisibility(View.INVISIBLE);
                pro_bar.setVisibility(View.INVISIBLE);
                break;
            case "PlaybackStatus_LOADING":
                play.setVisibility(View.INVISIBLE);
                stop.setVisibility(View.INVISIBLE);
                pro_bar.setVisibility(View.VISIBLE);
                break;
            case "PlaybackStatus_ERROR":
                Toast.makeText(MainActivity.this, R.string.status_error, Toast.LENGTH_SHORT).show();
                break;
            case "PlaybackStatus_PLAYING":
                play.setVisibility(View.INVISIBLE);
                stop.setVisibility(View.VISIBLE);
                pro_bar.setVisibility(View.INVISIBLE);
                break;
        }
    }

    @Override
    protected void onPause() {
        // Playback is stopped each time the activity leaves the foreground, and the volume
        // observer is released so it does not report to a paused screen.
        super.onPause();
        stop();
        isVisible = false;
        if (mAudioVolumeObserver != null) mAudioVolumeObserver.unregister();
    }

    @Override
    protected void onResume() {
        super.onResume();
        isVisible = true;
        // When the call-screen flag is set, playback is restarted through start, which reuses the
        // cached stream URL.
        if (mNeedResumePlayerAfterCallScreen) {
            Log.d("MainAct", "onResume: mNeedResumePlayerAfterCallScreen => stop()... start()");
            mNeedResumePlayerAfterCallScreen = true;
            start();
        }
        if (mAudioVolumeObserver == null) {
            mAudioVolumeObserver = new AudioVolumeObserver(this);
        }
        // Registered again on every resume because onPause unregisters it.
        mAudioVolumeObserver.register(AudioManager.STREAM_MUSIC, this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The activity finishes as soon as it is no longer visible, so coming back later creates a
        // new instance that goes through onCreate and its delayed auto-start.
        finish();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Stops any playback before the activity returns from the stopped state.
        stop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back never reaches the default handler here: the exit dialog is shown instead, and
        // onBackPressed is empty as well.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showExitConfirmDialog();
            return false;
        }
        Log.d("onKeyDown", "KEYCODE " + keyCode);
        UiModeManager uiModeManager = (UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
        // The extra key handling applies only in television UI mode; on other devices every key
        // except Back goes to the default handler.
        if (uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_BUTTON_A:
                case KeyEvent.KEYCODE_BUTTON_SELECT:
                    Log.i(TAG, "onKeyDown: isProcessing " + isProcessing);
                    // A select press while a start is still in progress is swallowed; otherwise it
                    // falls through to the play/pause toggle below.
                    if (isProcessing) {
                        return false;
                    }
                    // fall through
                case KeyEvent.KEYCODE_NUMPAD_ENTER:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                case KeyEvent.KEYCODE_BUTTON_START:
                    Log.i(TAG, "onKeyDown: isProcessing " + isProcessing);
                    // Toggles on the reported state: a press while idle calls start, and a press
                    // once playback runs calls stop.
                    if (!isProcessing) {
                        if (!radioManager.isPlaying()) {
                            start();
                        } else {
                            stop();
                        }
                    }
                    return false;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    // With playerPausing false only the first if can match, and with it true only
                    // the second, so a play key after a pause made here resumes through startRadio
                    // and clears the flag, while any other play key starts through start.
                    if (!radioManager.isPlaying() && !playerPausing) start();
                    if (!radioManager.isPlaying() && playerPausing) {
                        playerPausing = false;
                        resume();
                    }
                    return false;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    // Pauses only a running stream that has not already been paused here, and
                    // records the pause so MEDIA_PLAY can resume it.
                    if (radioManager.isPlaying() && !playerPausing) {
                        playerPausing = true;
                        pause();
                    }
                    return false;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    stop();
                    return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Starts the station stream. An empty field falls back to Info.StationURL; a URL ending in
     * .m3u is first fetched as a playlist behind a progress dialog that cannot be cancelled, and
     * any other URL goes straight to playOrPause. Unlike start, it does not set the keep-screen-on
     * flag.
     */
    private void startRadio() {
        isProcessing = true;
        if (mStreamUrl == null || mStreamUrl.isEmpty()) mStreamUrl = Info.StationURL;
        Log.d("MainAct", "start play @url=" + mStreamUrl);

        if (!mStreamUrl.isEmpty() && mStreamUrl.endsWith(".m3u")) {
            Log.d("MainAct", "... but is .m3u format. Need to get real stream url");
            ProgressDialog dialog = new ProgressDialog(MainActivity.this);
            dialog.setMessage(getString(R.string.buffer_loading));
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();

            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(mStreamUrl)
                    .build();

            Call call = client.newCall(request);
            // The request is queued on OkHttp's own threads, so this method returns at once and
            // isProcessing stays true until one of the callbacks runs.
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // A network failure only logs; no stream is played and mStreamUrl still ends
                    // in .m3u, so the next start tries the lookup again.
                    isProcessing = false;
                    if (dialog.isShowing()) dialog.dismiss();
                    Log.d("MainAct", "Fail to get real url: " + e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    isProcessing = false;
                    if (dialog.isShowing()) dialog.dismiss();
                    // A reply outside the 2xx range closes the body and shows a failure toast;
                    // mStreamUrl keeps its old value.
                    if (!response.isSuccessful()) {
                        Log.d("MainAct", "Get real url but not success");
                        response.close();
                        // the callback runs on a background thread
                        runOnUiThread(() -> Toast.makeText(MainActivity.this, R.string.buffer_loading_fail, Toast.LENGTH_SHORT).show());
                    } else {
                        // The playlist's first entry, without its '#' lines and line breaks,
                        // becomes the stream URL. Because it no longer ends in .m3u, later starts
                        // skip the lookup.
                        mStreamUrl = firstEntry(response.body().string());
                        Log.d("MainAct", "Get real url success: " + mStreamUrl);
                        radioManager.playOrPause(mStreamUrl);
                    }
                }
            });
        } else {
            radioManager.playOrPause(mStreamUrl);
            // A direct URL is handed over synchronously, so isProcessing can be cleared straight
            // away.
            isProcessing = false;
        }
    }

    private void showExitConfirmDialog(){
        // Asks for confirmation with the station name as title; the positive button stops playback
        // and finishes the task, which also removes it from the recent-apps list, while the
        // negative button only closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle(Info.StationName)
                .setMessage("Vuoi Chiudere L'app ?")
                .setCancelable(true)
                .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        stop();
                        finishAndRemoveTask();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {}
                }).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Registers with EventBus first so that status, artwork and network events can be
        // delivered; onDestroy unregisters it.
        EventBus.getDefault().register(this);
        // theme must run before setContentView because a theme set after inflation does not style
        // the views already inflated; it also assigns sharedPreferences, which setFragment writes
        // to on the next lines.
        theme();
        setContentView(R.layout.activity_main);
        radioManager = RadioManager.with(this);
        radioManager.bind();
        setFragment(0);
        // Removes all thread-policy checks for the main thread, so disk or network access there is
        // not reported.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        toolbarStatusBar();
        // Reads back the stored fragment index; only 0 and 1 change anything, and 1 opens the exit
        // dialog.
        setFragment(sharedPreferences.getInt("FRAGMENT", 0));
        navigationDrawer();
        toggleButtonDrawer();

        volumeSeekBar = findViewById(R.id.seekBar1);
        metaTitle = findViewById(R.id.songTitle);
        play = findViewById(R.id.play);
        stop = findViewById(R.id.stop);
        play.setOnClickListener(this);
        stop.setOnClickListener(this);
        // setting the id of the mLargeLogo
        mLargeLogo = findViewById(R.id.imageView2);
        // get the image from drawable.
        mLargeLogo.setBackgroundResource(R.drawable.radio_logo);
        // initiating the alert dialog object
        alt = new AlertDialog.Builder(this);
        // initializing the shared preferences object and telling it to open file named Radio in private mode.
        shared = getSharedPreferences(file_name, Context.MODE_PRIVATE);
        // initiating the Editor object, which is responsible for putting values in shared preference file.
        edit = shared.edit();
        // intializing the shared preference variable "play" and storing the value 0 in it as default.
        edit.putInt("play", 0);
        // Commiting the values in shared preferences file. So that they can be used throughout the application.
        edit.commit();
        // Initializing the progress bar object.
        pro_bar = findViewById(R.id.progressBar1);
        //setting up the volume control.
        am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);//get the AudioManager
        // The slider's scale is the music stream's own volume steps, so a progress value is
        // directly a volume index.
        volumeSeekBar.setMax(am.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        volumeSeekBar.setProgress(am.getStreamVolume(AudioManager.STREAM_MUSIC));//set the seekBar progress to the current volume
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() //seekBar onChange listener
        {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                seekBar.getProgress();
                // Runs for user drags and for setProgress calls from onAudioVolumeChanged alike;
                // flag 0 changes the volume without showing the system volume panel.
                am.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);

            }
        });
        uiHandler = new Handler();
        // On a fresh launch with nothing playing, the play button is shown and playback starts by
        // itself one second later.
        if(!radioManager.isPlaying()) {
            play.setEnabled(true);
            stop.setEnabled(true);
            play.setVisibility(View.VISIBLE);
            stop.setVisibility(View.INVISIBLE);
            pro_bar.setVisibility(View.INVISIBLE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    start();
                }
            }, 1000);

        }
        // start blurring the image.
        backgroundImageView = findViewById(R.id.background);
        // The station logo, downsampled and blurred, serves as the background until artwork events
        // replace it.
        blur(R.drawable.radio_logo,backgroundImageView);
        alarmMgr = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, AwakeBroadcastReceiver.class);
        // Request code 1 together with this receiver intent identifies the PendingIntent that
        // onDestroy later passes to cancel.
        alarmIntent = PendingIntent.getBroadcast(context, 1, intent , PendingIntent.FLAG_IMMUTABLE);
        // Fires AwakeBroadcastReceiver starting now, waking the device, with the system free to
        // shift and batch the exact firing times.
        alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP,System.currentTimeMillis(),600000,alarmIntent); // every 10 minutes
    }

    // This function is responsible for bluring the bitmap.
    private void blur(int id, ImageView des) {
        // Decodes the resource downsampled by scaleFactor, so an 800 by 800 logo at sample size 8
        // comes out as 100 by 100, then copies it onto a new ARGB_8888 bitmap so MIFastBlur
        // receives a fresh bitmap of a known format before the result is shown in des.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = scaleFactor;
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), id , options);
        Bitmap overlay = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(overlay);
        canvas.drawBitmap(bmp, 0, 0, null);
        des.setImageBitmap(MIFastBlur.doBlur(overlay, radius, true));
    }

    /**
     * Same copy-then-blur steps as blur, but for a bitmap already in memory and without
     * downsampling, so the blur cost grows with the bitmap's full size.
     */
    private void blurBackground(Bitmap bitmap, ImageView des) {
        Bitmap overlay = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(overlay);
        canvas.drawBitmap(bitmap, 0, 0, null);
        des.setImageBitmap(MIFastBlur.doBlur(overlay, radius, true));
    }

    @Override
    protected void onDestroy() {
        // Unbinds RadioManager, cancels the wake alarm when the alarm manager was obtained, and
        // leaves EventBus before super.onDestroy; System.exit then ends the whole process.
        radioManager.unbind();
        if (alarmMgr!= null) {
            alarmMgr.cancel(alarmIntent);
        }
        EventBus.getDefault().unregister(this);
        super.onDestroy();
        System.exit(0);
    }


    /**
     * The first entry of an .m3u playlist: its first line that is neither blank nor a '#' line.
     */
    private static String firstEntry(String playlist) {
        // Removes every line that starts with '#', trims, and takes the first whitespace-separated
        // token. For the lines '#EXTM3U', '#EXTINF:-1,Name', 'A', 'B' it returns 'A'. A playlist
        // that is empty or has only '#' lines gives an empty string, because splitting an empty
        // string yields one empty element.
        return playlist.replaceAll("(?m)^#.*", "").trim().split("\\s+")[0];
    }

    private Intent getDefaultShareIntent() {
        // Builds a plain-text ACTION_SEND intent whose subject and text are both empty strings.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "");
        intent.putExtra(Intent.EXTRA_TEXT, "");
        return intent;
    }

    // starting the playback
    private void start() {
        // Like startRadio, but it also keeps the screen on while this window is shown, and its
        // failure callback dismisses the dialog before clearing isProcessing. The network,
        // media-key and delayed-launch paths use this variant; the buttons and resume use
        // startRadio.
        isProcessing = true;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (mStreamUrl == null || mStreamUrl.isEmpty()) mStreamUrl = Info.StationURL;
        Log.d("MainAct", "start play @url=" + mStreamUrl);

        if (!mStreamUrl.isEmpty() && mStreamUrl.endsWith(".m3u")) {
            Log.d("MainAct", "... but is .m3u format. Need to get real stream url");
            ProgressDialog dialog = new ProgressDialog(MainActivity.this);
            dialog.setMessage(getString(R.string.buffer_loading));
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();

            OkHttpClient client = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(mStreamUrl)
                    .build();

            Call call = client.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (dialog.isShowing()) dialog.dismiss();
                    isProcessing = false;
                    Log.d("MainAct", "Fail to get real url: " + e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    isProcessing = false;
                    if (dialog.isShowing()) dialog.dismiss();
                    if (!response.isSuccessful()) {
                        Log.d("MainAct", "Get real url but not success");
                        response.close();
                        // the callback runs on a background thread
                        runOnUiThread(() -> Toast.makeText(MainActivity.this, R.string.buffer_loading_fail, Toast.LENGTH_SHORT).show());
                    } else {
                        // Same as in startRadio: the playlist's first entry replaces mStreamUrl,
                        // so the next start plays it directly.
                        mStreamUrl = firstEntry(response.body().string());
                        Log.d("MainAct", "Get real url success: " + mStreamUrl);
                        radioManager.playOrPause(mStreamUrl);
                    }
                }
            });
        } else {
            radioManager.playOrPause(mStreamUrl);
            isProcessing = false;
        }
    }

    private void stop() {
        // Calls playOrPause only while RadioManager reports playing, so an idle player is never
        // started by a stop; isProcessing is cleared either way, which also unblocks the TV select
        // keys.
        if (radioManager.isPlaying()) {
            radioManager.playOrPause(mStreamUrl);
        }
        isProcessing = false;
    }

    private void resume(){
        // Resuming means starting the stream again through startRadio with the cached mStreamUrl.
        startRadio();
    }

    private void pause(){
        // Same guarded playOrPause call as stop, but it leaves isProcessing alone; playerPausing
        // is kept by the key handler that calls this.
        if (radioManager.isPlaying()) {
            radioManager.playOrPause(mStreamUrl);
        }
    }

    //-----------------------------------------------------
    //------------ Menu ---------------------------
    public void toolbarStatusBar() {
        // Installs the toolbar as this activity's action bar, so it must run after setContentView.
        statusBar = findViewById(R.id.statusBar);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    public void navigationDrawer() {
        // Reads the stored id string and the DOWNLOAD flag from the VALUES preferences; when they
        // are absent they default to an empty string and false.
        sharedPreferences = getSharedPreferences("VALUES", Context.MODE_PRIVATE);
        facebookID = sharedPreferences.getString("FACEBOOKID", "");
        mDrawerLayout = findViewById(R.id.drawerLayout);
        sharedPreferences = getSharedPreferences("VALUES", Context.MODE_PRIVATE);
        downloaded  = sharedPreferences.getBoolean("DOWNLOAD", false);


        // set navigation view width
        ViewGroup.LayoutParams params = findViewById(R.id.scrimInsetsFrameLayout).getLayoutParams();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Sizes the drawer from the screen. In portrait it is the width minus 56 density-scaled
        // pixels, so 1080 px at density 3 gives 1080 - 168 = 912. In landscape it is half the
        // width plus 20 scaled pixels, so 1920 px at density 3 gives 1920 + 60 - 960 = 1020. The
        // density is rounded first, so 2.625 counts as 3.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            params.width = metrics.widthPixels - Math.round(metrics.density) * 56;
        }
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            params.width = metrics.widthPixels + Math.round(metrics.density) * 20 - metrics.widthPixels / 2;
        }

        AsyncTaskFacebookParseJson asyncTaskFacebookParseJson = new AsyncTaskFacebookParseJson();
        // The task receives the stored id string as its only argument.
        asyncTaskFacebookParseJson.execute(facebookID);

    }

    public void theme() {
        // Loads the saved THEME index from VALUES, 0 when unset, and applies it; this also leaves
        // sharedPreferences pointing at VALUES for later calls.
        sharedPreferences = getSharedPreferences("VALUES", Context.MODE_PRIVATE);
        theme = sharedPreferences.getInt("THEME", 0);
        settingTheme(theme);
    }

    public void settingTheme(int index) {
        // Indexes 1 to 10 choose AppTheme to AppTheme10; 0, negatives and anything above 10 fall
        // back to AppTheme, so 0 and 1 look the same.
        switch (index) {
            case 1:
                setTheme(R.style.AppTheme);
                break;
            case 2:
                setTheme(R.style.AppTheme2);
                break;
            case 3:
                setTheme(R.style.AppTheme3);
                break;
            case 4:
                setTheme(R.style.AppTheme4);
                break;
            case 5:
                setTheme(R.style.AppTheme5);
                break;
            case 6:
                setTheme(R.style.AppTheme6);
                break;
            case 7:
                setTheme(R.style.AppTheme7);
                break;
            case 8:
                setTheme(R.style.AppTheme8);
                break;
            case 9:
                setTheme(R.style.AppTheme9);
                break;
            case 10:
                setTheme(R.style.AppTheme10);
                break;
            default:
                setTheme(R.style.AppTheme);
        }
    }

    public void toggleButtonDrawer() {}

    /**
     * Empty, so the default back behaviour never runs; the Back key is handled in onKeyDown
     * instead.
     */
    @Override
    public void onBackPressed() {}

    public void setFragment(int position) {
        // Position 0 saves itself under FRAGMENT, swaps a new FragmentRadio into the container and
        // shows the radio1 frame; 1 opens the exit dialog; any other value does nothing.
        switch (position) {
            case 0:
                sharedPreferences.edit().putInt("FRAGMENT", 0).apply();
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.replace(R.id.fragment, new FragmentRadio());
                fragmentTransaction.commit();
                FrameLayout radio1 = findViewById(R.id.radio1);
                radio1.setVisibility(View.VISIBLE);
                break;
            case 1:
                showExitConfirmDialog();

                break;
            default:
        }
    }


    // notification.
    public void clearNotification() {
        // Cancels only the notification with NOTIFY_ME_ID, and only when a manager has been set.
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFY_ME_ID);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu is allowed but has no
        // items.
        return true;
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that later getIntent calls return it rather than the intent
        // that created the activity.
        setIntent(intent);
    }


    /**
     * With no thread mode given, this runs on whichever thread posted the event. Losing the
     * network while playing sets the flag; when any connection type comes back while nothing plays
     * and the flag is set, the flag is cleared and start is called. So a disconnect during
     * playback followed by a reconnect restarts the stream once, and a second reconnect does
     * nothing.
     */
    @Subscribe
    public void onEvent(NetworkChangeEvent event) {
        if(event.type == NetworkUtil.TYPE_NOT_CONNECTED && radioManager.isPlaying()){
            mNeedResumePlayerAfterResumeNetwork = true;
        }else if(event.type != NetworkUtil.TYPE_NOT_CONNECTED && !radioManager.isPlaying() && mNeedResumePlayerAfterResumeNetwork) {
            mNeedResumePlayerAfterResumeNetwork = false;
            start();
        }
    }

    @Override
    public void onAudioVolumeChanged(int currentVolume, int maxVolume) {
        // Max is set before progress so the new value is not clamped to an older, smaller maximum.
        volumeSeekBar.setMax(maxVolume);
        volumeSeekBar.setProgress(currentVolume);
    }

    /**
     * Given the stored id string by navigationDrawer; its background step returns null, and its
     * post step receives that null.
     */
    public class AsyncTaskFacebookParseJson extends AsyncTask<String, String, String> {

        @Override
        protected void onPostExecute(String userName) {}

        @Override
        protected String doInBackground(String... strings) {
            return null;
        }
    }


    private long getAvailableActions() {
        // Combines three action bits with bitwise OR into a single mask, so each action can be
        // tested with AND.
        return PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
                | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH;
    }
}
