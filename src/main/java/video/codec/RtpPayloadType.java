/*
 * Codec kinds keyed by integer code; fromValue returns RTP_CT_NONE for any unlisted code, and
 * VideoStream rejects that in stream info.
 */
package video.codec;

public enum RtpPayloadType
{
	RTP_CT_MJPG(129),
	RTP_CT_H264(130),
	RTP_CT_MP4V(131),
	RTP_CT_PCMA(132),
	RTP_CT_PCMU(133),
	RTP_CT_NONE(255);
	
	private final int value;
	private RtpPayloadType(int value)
	{
		this.value = value;
	}
	
	public static RtpPayloadType fromValue(int value)
	{
		for(RtpPayloadType rt : values())
			if(rt.value == value)
				return rt;
		
		return RTP_CT_NONE;
	}
}
