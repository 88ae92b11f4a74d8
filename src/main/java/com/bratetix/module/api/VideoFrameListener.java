/*
 * Receives raw video frames as a byte array with their width, height and format.
 */
package com.bratetix.module.api;

public interface VideoFrameListener {
    void onVideoFrame(byte[] data, int width, int height, int format);
}
