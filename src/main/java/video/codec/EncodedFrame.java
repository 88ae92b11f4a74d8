/*
 * Holds one encoded frame's byte array, start and end values, and timestamp as given; VideoStream
 * and DecoderInputStream drop frames whose start or end is not positive.
 */
package video.codec;

public class EncodedFrame
{
	private final byte[] data;	
	private final int start;
	private final int end;
	private final int timestamp;
		
	public EncodedFrame(byte[] data, int start, int end, int timestamp)
	{
		this.data = data;
		this.start = start;
		this.end = end;
		this.timestamp = timestamp;
	}
						
	public byte[] getData()
	{
		return data;
	}

	public int getEnd()
	{
		return end;
	}

	public int getTimestamp()
	{
		return timestamp;
	}

	public int getStart()
	{
		return start;
	}	
}
