/*
 * Polls a MediaController on its own thread, first for stream info until an entry passes the
 * checks, then for frames, which it forwards to a StreamListener. Info needs positive width and
 * height and a codec other than RTP_CT_NONE, and MJPEG info also needs a positive fps. Accepted
 * info goes to the listener once through handleStreamInfo, which switches the loop to frame mode.
 * The loop ends on stop or when session.configure reports that the native stream has terminated.
 */
package video.codec;

import android.util.Log;

import app.gateway.types.GdLink;
import app.gateway.types.MediaType;
import app.media.MediaController;

/**
 * class handling the video stream, retrieving stream info and frames from the native layer and 
 * notifying the listener 
 */
public class VideoStream implements Runnable
{		
	private MediaController session;	
	private StreamListener listener;
	private boolean software;
	private boolean configured;
	
	/**
	 * 
	 * @param session video/audio session
	 * @param listener listener that will handle the retrieved stream
	 */
	VideoStream(MediaController session, StreamListener listener, boolean software)
	{
		this.session = session;
		this.listener = listener;
		this.software = software;
		this.configured = false;
	}	
	
	private volatile boolean running = false;
	
	private void handleStreamInfo(StreamInfo info)
	{
		Log.i("VideoStream", "Use: " + (software ? " software decoder" : "hardware decoder") + " detected stream info: " + info);
		configured = true;				
		
		if(listener != null)
		{
			listener.onStreamInfo(info);
		}
	}
	
	/**
	 * stops the stream retrieve thread 
	 */
	void stop()
	{
		running = false;
	}
	
	/**
	 * the stream retrieve thread main routine
	 */
	@Override
	public void run()
	{
				
		running = true;
		
		try
		{
			while(running)
			{
				if(configured)
				{				
					final boolean configured  = session.configure(GdLink.GD_RX, MediaType.GM_VIDEO);					
					if(!configured)
					{
						Log.i("VideoStream", "native video stream has been terminated");
						// The frame fetch below still runs once in this iteration before the loop
						// exits.
						running = false;
					}					
					
					final EncodedFrame frame = session.getFrame(software);	
					if(frame != null)
					{
						// Frames with a non-positive timestamp, start or end are not forwarded.
						if(frame.getTimestamp() > 0 && frame.getEnd() > 0 && frame.getStart() > 0)
						{
							if(listener != null)
							{
								listener.onFrame(frame);
							}
						}
					}
				}
				else
				{
					final StreamInfo info = session.getStreamInfo();
					if(info != null)
					{
						if(info.getWidth() > 0 && info.getHeight() > 0  && info.getCodecType() != RtpPayloadType.RTP_CT_NONE)
						{
							if(info.getCodecType() == RtpPayloadType.RTP_CT_MJPG)
							{
								// MJPEG needs the frame rate because it is passed on to the MJPEG
								// renderer.
								if(info.getFps() > 0)
								{
									handleStreamInfo(info);						
								}
							}
							else
							{
								handleStreamInfo(info);
							}
						}
					}
				}
	
				// Pauses 1 ms between polls; an interrupt here ends the loop.
				Thread.sleep(1);
			}
		}
		catch (InterruptedException e)
		{
			Log.i("VideoStream", "thread interrupted " + e.getMessage());
		}		
		Log.i("VideoStream", "Video Stream terminated!");
	}
	
	
}
