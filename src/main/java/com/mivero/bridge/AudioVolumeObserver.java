/*
 * Keeps one ContentObserver on all system settings. On each change it reads the watched stream's
 * volume and calls the listener only when that volume differs from the last value seen. register
 * first drops any earlier observer, so at most one is active. unregister stops the callbacks.
 * Callbacks run on the main looper through the observer's Handler.
 */
package com.mivero.bridge;

import android.content.Context;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

/**
 * Watches the system's volume settings and reports a stream's current and maximum volume to the
 * listener whenever its volume changes.
 */
public class AudioVolumeObserver {
    private final Context mContext;
    private final AudioManager mAudioManager;
    private ContentObserver mContentObserver;

    public AudioVolumeObserver(Context context) {
        mContext = context;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    public void register(final int streamType, final OnAudioVolumeChangedListener listener) {
        unregister();
        mContentObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            // Starts from the volume at registration time, so a settings change that leaves this
            // stream's volume as it was sends no callback.
            private int mLastVolume = mAudioManager.getStreamVolume(streamType);

            @Override
            public void onChange(boolean selfChange) {
                int volume = mAudioManager.getStreamVolume(streamType);
                if (volume != mLastVolume) {
                    mLastVolume = volume;
                    listener.onAudioVolumeChanged(volume, mAudioManager.getStreamMaxVolume(streamType));
                }
            }
        };
        // Passing true also matches URIs below the settings URI, which are the URIs of single
        // setting entries.
        mContext.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, mContentObserver);
    }

    public void unregister() {
        if (mContentObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(mContentObserver);
            mContentObserver = null;
        }
    }
}
