package video.codec;

/**
 * class holding a set of informations about the video stream 
 * which are needed to correctly setup the codec   
 *
 */
public class StreamInfo
{	
	private final int width;
	private final int height;
	private final int fps;
	private final RtpPayloadType codecType;
	
	/**
	 * fps is only required to be positive for MJPEG streams, where it drives the render rate. A
	 * codecType of RTP_CT_NONE is rejected before this info reaches a listener.
	 */
	public StreamInfo(int width, int height, int fps, RtpPayloadType codecType)
	{
		this.width = width;
		this.height = height;
		this.fps = fps;
		this.codecType = codecType;
	}

	public RtpPayloadType getCodecType()
	{
		return codecType;
	}

	public int getFps()
	{
		return fps;
	}

	public int getHeight()
	{
		return height;
	}

	public int getWidth()
	{
		return width;
	}
	
	@Override
	public String toString()
	{
		return "width: " + width + " height: " + height + " fps: " + fps + " codecType: " + codecType.toString();
	}
}
