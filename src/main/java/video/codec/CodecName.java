/*
 * Maps each codec choice to the MIME type that HardwareDecoder passes to MediaFormat and
 * MediaCodecList.
 */
package video.codec;

public enum CodecName
{
	H264_CODEC_NAME("video/avc"),
	MPEG4_CODEC_NAME("video/mp4v-es"),
	MJPEG_CODEC_NAME("video/mjpeg"),
	UNKNOWN("");
	
	private final String codecName;
	
	private CodecName(String codecName)
	{
		this.codecName =  codecName;
	}
	
	public String getCodecName()
	{
		return codecName;
	}
}
