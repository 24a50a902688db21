/*
 * Reports volume changes of one audio stream to a listener by watching the system settings
 * provider. register builds a content observer that remembers the last volume and compares it on
 * every change notification; unregister detaches that observer, the only state the two methods
 * share.
 */
package obnobex.mactechinteractiv.obnobex.Utils;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.provider.Settings;

/**
 * Watches the system settings, where volume changes are written, and tells the listener the
 * stream's current and maximum volume whenever the current volume differs from the last one.
 */
public class AudioVolumeObserver {

    private final Context mContext;
    private final AudioManager mAudioManager;
    private ContentObserver mAudioVolumeContentObserver;

    public AudioVolumeObserver(Context context) {
        mContext = context;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void register(int audioStreamType, OnAudioVolumeChangedListener listener) {
        // new Handler() binds to the calling thread's looper, so register must run on a looper
        // thread, and onChange runs there.
        mAudioVolumeContentObserver = new ContentObserver(new Handler()) {
            // Read at registration, so the first notification reports only if the volume moved
            // since then.
            private int mLastVolume = mAudioManager.getStreamVolume(audioStreamType);

            @Override
            public void onChange(boolean selfChange) {
                int currentVolume = mAudioManager.getStreamVolume(audioStreamType);
                if (currentVolume != mLastVolume) {
                    mLastVolume = currentVolume;
                    listener.onAudioVolumeChanged(currentVolume, mAudioManager.getStreamMaxVolume(audioStreamType));
                }
            }
        };
        // true also delivers changes to child URIs, so unrelated settings writes reach onChange
        // too; the comparison there filters them out.
        mContext.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, mAudioVolumeContentObserver);
    }

    public void unregister() {
        // The null check makes a second unregister, or one before register, do nothing.
        if (mAudioVolumeContentObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(mAudioVolumeContentObserver);
            mAudioVolumeContentObserver = null;
        }
    }
}
