/*
 * Checks that HardwareDecoder can start and be fed a frame when the platform offers one MPEG-4
 * decoder. The test registers that decoder with Robolectric's codec list. It starts output to a
 * Surface, decodes one frame and releases the decoder. Apart from startOutput, nothing is
 * asserted, so the test passes as long as decode and release do not throw.
 */
package app.render;

import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import video.codec.CodecName;

@RunWith(RobolectricTestRunner.class)
public class HardwareDecoderTest {

    @Test
    public void anMpeg4FrameIsQueuedWhateverItsTimestamp() {
        // The codec name's string is used as the format's type, so the registered capabilities
        // carry the same name the decoder is built with, at 176x144.
        MediaFormat format = MediaFormat.createVideoFormat(CodecName.MPEG4_CODEC_NAME.getCodecName(), 176, 144);
        // The decoder offers only the surface colour format, so output has to go to a Surface
        // rather than to buffers.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("mpeg4.decoder")
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format)
                        .setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build())
                .build());
        // The width and height match the registered format. The Surface wraps a SurfaceTexture on
        // texture name 0, which is enough under Robolectric.
        HardwareDecoder decoder = new HardwareDecoder(new Surface(new SurfaceTexture(0)), null,
                CodecName.MPEG4_CODEC_NAME, 176, 144, 15);
        // Output must start before decode is called. A false result here means no decoder matched
        // the registered one.
        assertTrue(decoder.startOutput());
        // a frame whose timestamp is larger than the frame
        decoder.decode(new byte[64], 90000);
        // Release ends the test, so the decoder is freed even though nothing is read back from it.
        decoder.release();
    }
}
