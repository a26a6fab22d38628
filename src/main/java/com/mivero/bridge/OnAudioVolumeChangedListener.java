/*
 * Receives a stream's new volume together with that stream's maximum volume.
 */
package com.mivero.bridge;

public interface OnAudioVolumeChangedListener {
    void onAudioVolumeChanged(int currentVolume, int maxVolume);
}
