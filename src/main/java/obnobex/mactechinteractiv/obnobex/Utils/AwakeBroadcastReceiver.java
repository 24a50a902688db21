/*
 * Target of a wake-up alarm; receiving it only writes a debug log line.
 */
package obnobex.mactechinteractiv.obnobex.Utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * Receives MainActivity's repeating RTC_WAKEUP alarm, which wakes the device every 10 minutes
 * while the player runs.
 */
public class AwakeBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // No work beyond logging; being the alarm's target is this receiver's whole part.
        Log.d("AwakeBroadcastReceiver", "onReceive: awake");
    }
}
