/*
 * Adapts an engine connection to MediaController for one call, passing the same handle, channel
 * and mode, plus the session code on most calls, to every engine call. Engine results come back
 * through one-element int arrays used as out-parameters, which each method reads after the call to
 * build a frame, sample buffer or stream info, or to return a status. Outgoing audio keeps its own
 * running sample timestamp, and video key-frame requests are rate limited through a shared
 * last-request time.
 */
package app.media;

import android.util.Log;

import app.gateway.EngineConnection;
import app.gateway.types.GdLink;
import app.gateway.types.GroupUnitType;
import app.gateway.types.MediaType;
import app.media.audio.SampleBuffer;
import video.codec.EncodedFrame;
import video.codec.RtpPayloadType;
import video.codec.StreamInfo;

public class CallMediaController implements MediaController {
    private final EngineConnection engine;
    private final int handle;
    private final GroupUnitType session;
    private final int channel;
    private final int mode;
    /**
     * Count of samples sent so far; writeSamples sends this value and then adds the count, so
     * packets of 160 samples go out at 0, 160, 320.
     */
    private int audioTimestamp;


    public CallMediaController(int handle, GroupUnitType session, int channel, int mode, EngineConnection engine) {
        this.handle = handle;
        this.session = session;
        this.channel = channel;
        this.mode = mode;
        this.engine = engine;
        this.audioTimestamp = 0;
    }

    private EncodedFrame toFrame(byte[] data, int offset, int length, int timestamp) {
        EncodedFrame frame = null;
        if(data != null) {
            frame = new EncodedFrame(data, offset, length, timestamp);
        }
        return frame;
    }

    private void logDebug(String message) {
    }


    private void advanceTimestamp(int samplesNumber) {
        this.audioTimestamp += samplesNumber;
        logDebug("Increase audio timestamp: " + this.audioTimestamp);

    }

    @Override
    public int getPendingCount() {
        // Returns the engine's result for a video key-frame request; getFrame also calls this
        // method to ask for a key frame.
        int result = engine.requestVideoKeyFrameGeneration(handle, channel, mode);
        return result;
    }

    @Override
    public boolean configure(GdLink gdLink, MediaType mediaType) {
        int[] status = new int[1];
        // True only when the engine call returns true and also leaves status 0; the link and media
        // type are passed as their enum ordinals.
        boolean source = engine.isOnSource(handle, session.getCode(), channel, mode, status, gdLink.ordinal(), mediaType.ordinal());
        return status[0] == 0 && source;
    }

    @Override
    public StreamInfo getStreamInfo() {
        int[] height = new int[1];
        int[] width = new int[1];
        int[] codec = new int[1];
        int[] fps = new int[1];
        int status = engine.getStreamInfo(handle, session.getCode(), channel, mode, codec, width, height, fps);
        StreamInfo info = null;
        // Any nonzero status yields null, so callers must handle a missing StreamInfo.
        if (status != 0) {
            Log.i("CallMediaController", "cannot get stream info, received error " + status);
        } else {
            info = new StreamInfo(width[0], height[0], fps[0], RtpPayloadType.fromValue(codec[0]));
        }
        return info;
    }

    @Override
    public SampleBuffer readSamples() {
        int size_[] = new int[1];
        int timestamp[] = new int[1];
        int status[] = new int[1];
        short[] data = engine.getAudioPacket(handle, session.getCode(), channel, mode, size_, timestamp, status);
        SampleBuffer buffer = null;
        // Null when the engine returns no data or a nonzero status.
        if (data != null && status[0] == 0)  {
            buffer = new SampleBuffer(data, size_[0], timestamp[0]);
        }
        return buffer;
    }

    @Override
    public EncodedFrame getFrame(boolean waitKeyFrame) {
        int timestamp[] = new int[1];
        int length[] = new int[1];
        int offset[] = new int[1];
        int status[] = new int[1];
        byte[] data = null;
        if (waitKeyFrame) {
            data = engine.getVideoFrame2(handle, session.getCode(), channel, mode, timestamp, offset, length, status);

            // No usable frame yet: ask for a new key frame, at most once every 2 seconds
            if (status[0] == -3 || status[0] == -7)
            {
                // Whole seconds since the last request, truncated: 2500 ms gives 2 and sends a
                // request, 1999 ms gives 1 and skips it; both cases return null.
                int elapsed = (int) ((System.currentTimeMillis() - lastKeyframeMillis) / 1000);
                if (elapsed >= 2)
                {
                    Log.i("CallMediaController", "Request a new keyframe");
                    getPendingCount();
                    lastKeyframeMillis = System.currentTimeMillis();
                }
                return null;
            }
        } else {
            data = engine.getVideoFrame(handle, session.getCode(), channel, mode, timestamp, offset, length, status, false);
        }
        // toFrame gives null when the engine returned no data.
        EncodedFrame frame = toFrame(data, offset[0], length[0], timestamp[0]);
        return frame;
    }

    /**
     * Set at construction, so the first key-frame request can come at the earliest two seconds
     * after the controller is created.
     */
    private long lastKeyframeMillis = System.currentTimeMillis();


    @Override
    public int writeSamples(short[] data, int count) {
        int[] status = new int[1];
        // The timestamp is read before it is advanced, so each packet carries the position of its
        // first sample; the engine status is returned.
        engine.sendAudioPacket(handle, session.getCode(), channel, mode, data, count, getTimestamp(), status);
        advanceTimestamp(count);
        return status[0];
    }

    public int getTimestamp() {
        return audioTimestamp;
    }
}
