package video.codec;

/**
 * Stream listener interface, used to notify the client that new frame are available as 
 * well as informations about the stream itself
 */
public interface StreamListener
{
	/**
	 * new frame is available
	 * @param frame	the just retrieved frame
	 */
	public abstract void onFrame(EncodedFrame frame);
	/**
	 * new stream info available, this is called once at first to notify the client
	 */
	public abstract void onStreamInfo(StreamInfo info);
}
