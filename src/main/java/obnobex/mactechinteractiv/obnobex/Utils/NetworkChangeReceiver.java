/*
 * Turns connectivity broadcasts into NetworkChangeEvent posts on the default EventBus and drops
 * quick repeats. The last seen type and its time live in a static field, so every receiver
 * instance shares the same suppression state.
 */
package obnobex.mactechinteractiv.obnobex.Utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.util.Pair;

import org.greenrobot.eventbus.EventBus;

public class NetworkChangeReceiver extends BroadcastReceiver {

    private static Pair<Integer, Long> lastStatus;
    private final static long DUPLICATE_WAIT_TIME = 500;
    public void onReceive(Context context, Intent intent) {
        NetworkChangeEvent event = null;
        String status = NetworkUtil.getConnectivityStatusString(context);
        int type = NetworkUtil.getConnectivityStatus(context);
        if (lastStatus == null){
            lastStatus = new Pair<>(type, System.currentTimeMillis());
            event = new NetworkChangeEvent(type, status);
        } else {
            long now = System.currentTimeMillis();
            // A repeat of the same type is posted only if more than 500 ms have passed since the
            // previous broadcast, and the time is refreshed either way. For example, broadcasts at
            // 0, 300 and 900 ms post at 0, drop at 300 (300 ≤ 500) and post at 900 (600 > 500). A
            // change of type always posts.
            if (type == lastStatus.first) {
                if (now - lastStatus.second > DUPLICATE_WAIT_TIME) {
                    event = new NetworkChangeEvent(type, status);
                }
                lastStatus = new Pair<>(type, now);
            } else {
                lastStatus = new Pair<>(type, now);
                event = new NetworkChangeEvent(type, status);
            }
        }
        if (event != null) {
            Log.d("NetworkChangeReceiver", "onReceive() @type=" + type + " @status=" + status);
            EventBus.getDefault().post(event);
        } else {
            Log.d("NetworkChangeReceiver", "onReceive() DUPLICATED -> IGNORE: @type=" + type + " @status=" + status);
        }
    }
}
