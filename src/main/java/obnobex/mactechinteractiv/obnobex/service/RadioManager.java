/*
 * Wraps binding to RadioService: bind starts an asynchronous connection whose callback fills the
 * service field, and the query and toggle methods read that field, reporting not playing or doing
 * nothing while it is null.
 */
package obnobex.mactechinteractiv.obnobex.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * MainActivity's handle on RadioService: binds to it and hands on the play/pause toggle.
 */
public class RadioManager {

    private final Context context;
    /**
     * Null before the connection arrives and again after the service disconnects.
     */
    private RadioService service;

    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((RadioService.LocalBinder) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    private RadioManager(Context context) {
        this.context = context;
    }

    /**
     * The manager for this context; the app takes one when MainActivity is created.
     */
    public static RadioManager with(Context context) {
        // A fresh instance on each call; unbind works only on the instance whose connection was
        // bound.
        return new RadioManager(context);
    }

    public void bind() {
        // BIND_AUTO_CREATE creates the service if it isn't running; the connection arrives later
        // on the main thread, so a toggle right after bind is dropped.
        context.bindService(new Intent(context, RadioService.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public void unbind() {
        context.unbindService(serviceConnection);
    }

    public boolean isPlaying() {
        return service != null && service.isPlaying();
    }

    /**
     * Does nothing until the service is connected.
     */
    public void playOrPause(String streamUrl) {
        if (service != null) service.playOrPause(streamUrl);
    }
}
