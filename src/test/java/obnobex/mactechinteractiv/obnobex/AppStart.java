/*
 * Starts the app under Robolectric with no device: start picks the activity, hosts RadioService
 * when MainActivity needs it, launches the activity, lets the main looper run in step with real
 * time and captures the window as a PNG. MainActivityTest uses runMainLooper and hostRadioService
 * the same way.
 */
package obnobex.mactechinteractiv.obnobex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import obnobex.mactechinteractiv.obnobex.Radio_utils.Info;
import obnobex.mactechinteractiv.obnobex.service.RadioService;

/**
 * The app's start, not a test (the plain test command leaves it out). Robolectric plays the Android
 * host: it launches MainActivity (VideoActivity with -Dactivity=VideoActivity) as a launcher would,
 * with Info.StationURL taken from -Dstation, runs the main looper for -Dseconds (10) with the app's
 * log on stdout, then writes the activity's window to target/ACTIVITY.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        // Log calls print to stdout instead of being kept only in memory.
        ShadowLog.stream = System.out;
        String name = System.getProperty("activity", "MainActivity");
        // Without -Dstation, the StationURL already held in Info is kept.
        if (System.getProperty("station") != null) Info.StationURL = System.getProperty("station");
        Class<? extends Activity> type = name.equals("VideoActivity") ? VideoActivity.class : MainActivity.class;
        // only MainActivity binds to the service
        if (type == MainActivity.class) hostRadioService();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), type);
        // setup() runs create, start, postCreate, resume and visible in order, as a real launch
        // would.
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        runMainLooper(1000L * Integer.getInteger("seconds", 10));
        View window = activity.getWindow().getDecorView();
        // Drawn after the looper has run, so the capture shows the screen as the app left it; the
        // NATIVE graphics mode makes the drawing produce real pixels.
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            // PNG is lossless, so the quality argument 100 has no effect.
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Runs the main looper for that long, keeping its clock near real time for the player's threads.
     */
    static void runMainLooper(long millis) throws InterruptedException {
        // Steps of 10 ms: a millis of 10000 gives 1000 rounds, and a value that isn't a multiple
        // of 10 rounds up, so 15 runs two steps.
        for (long t = 0; t < millis; t += 10) {
            // idleFor advances the paused main looper's clock and runs the tasks due by then; the
            // sleep gives real background threads the same wall time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /**
     * The host's part in binding: Robolectric creates no service by itself, so this creates
     * RadioService and hands its binder to whoever binds to it.
     */
    static ServiceController<RadioService> hostRadioService() {
        ServiceController<RadioService> service = Robolectric.buildService(RadioService.class).create();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), RadioService.class), service.get().onBind(null));
        // Returned so the caller can destroy the service, which runs its onDestroy.
        return service;
    }
}
