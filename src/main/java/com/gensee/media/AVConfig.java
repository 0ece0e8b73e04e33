/*
 * Looks up the device's output sample rate through AudioManager. It falls back to 16000 when there
 * is no context, no manager or no value that parses.
 */
package com.gensee.media;

import android.content.Context;
import android.media.AudioManager;

public class AVConfig {
    private static final int DEF_SAMPLE_RATE = 16000;

    // 取设备输出采样率，取不到时用 16000
    public static int getSampleRate(Context context) {
        AudioManager am = context == null ? null : (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        String rate = am == null ? null : am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
        try {
            // Example: "48000" gives 48000, while null or "n/a" gives 16000.
            return rate == null ? DEF_SAMPLE_RATE : Integer.parseInt(rate);
        } catch (NumberFormatException e) {
            return DEF_SAMPLE_RATE;
        }
    }
}
