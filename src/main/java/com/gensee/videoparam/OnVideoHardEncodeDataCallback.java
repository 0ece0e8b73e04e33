/*
 * Receives each encoded frame and its parameters from VideoHardEncoded.
 */
package com.gensee.videoparam;

public interface OnVideoHardEncodeDataCallback {
    void onVideoHardEncodeData(byte[] data, VideoParam p);
}
