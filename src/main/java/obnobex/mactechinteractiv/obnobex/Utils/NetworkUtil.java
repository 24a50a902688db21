/*
 * Classifies the current connection into four codes and turns a code into status text. The text
 * method calls the classifier each time, so both reflect the state at the moment of the call.
 */
package obnobex.mactechinteractiv.obnobex.Utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The active connection's kind, as read from the ConnectivityManager.
 */
public class NetworkUtil {
    public static final int TYPE_NOT_CONNECTED = 0;
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_MOBILE = 2;
    public static final int TYPE_OTHER = 3;

    public static int getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // No active network, and one that exists but isn't connected, both count as not connected.
        if (activeNetwork == null || !activeNetwork.isConnected()) return TYPE_NOT_CONNECTED;
        switch (activeNetwork.getType()) {
            case ConnectivityManager.TYPE_WIFI:
                return TYPE_WIFI;
            case ConnectivityManager.TYPE_MOBILE:
                return TYPE_MOBILE;
            // Any other transport, such as Ethernet, falls here.
            default:
                return TYPE_OTHER;
        }
    }

    public static String getConnectivityStatusString(Context context) {
        switch (getConnectivityStatus(context)) {
            case TYPE_WIFI:
                return "Wifi enabled";
            case TYPE_MOBILE:
                return "Mobile data enabled";
            case TYPE_OTHER:
                return "Connected";
            // Covers TYPE_NOT_CONNECTED and any unexpected code.
            default:
                return "Not connected to Internet";
        }
    }
}
