package com.bytedance.sdk.openadsdk.tuV;

import android.media.AudioManager;

/**
 * API 23+: whether the music stream is muted.
 */
public final class a_2 {

    public static boolean x(AudioManager audioManager) {
        return audioManager.isStreamMute(AudioManager.STREAM_MUSIC);
    }
}
