/*
 * Declares the video, audio and setup operations used through one object; CallMediaController
 * implements them over an engine connection.
 */
package app.media;

import app.gateway.types.GdLink;
import app.gateway.types.MediaType;
import app.media.audio.SampleBuffer;
import video.codec.EncodedFrame;
import video.codec.StreamInfo;

public interface MediaController {
    public EncodedFrame getFrame(boolean jump);

    public StreamInfo getStreamInfo();

    public int writeSamples(short data[], int count);

    public SampleBuffer readSamples();

    public int getPendingCount();

    public boolean configure(GdLink gdLink, MediaType mediaType);
}
