/*
 * Callback receiving a stream's new volume together with its maximum.
 */
package obnobex.mactechinteractiv.obnobex.Utils;

/**
 * Told by AudioVolumeObserver when the volume of the stream it watches changes.
 */
public interface OnAudioVolumeChangedListener {
    void onAudioVolumeChanged(int currentVolume, int maxVolume);
}
