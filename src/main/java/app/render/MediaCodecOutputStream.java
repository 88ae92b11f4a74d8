/*
 * Polls the MediaCodec for decoded output on its own thread and releases each buffer for rendering
 * to the codec's surface, reporting the first buffer dequeued after a listener is set.
 */
package app.render;

import android.media.MediaCodec;
import android.util.Log;

public class MediaCodecOutputStream extends DecoderOutputStream
{	
	private MediaCodec codec;
	
	MediaCodecOutputStream(MediaCodec codec)
	{
		this.codec = codec;	
	}
					
	@Override
	public void run()
	{			
		Log.i("MediaCodecDecOutStream", "output Stream started!");
		MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
		while(running)
		{
			long sleep = 5;
			try
			{
				// A zero timeout returns at once; negative statuses, such as no buffer ready, are
				// ignored and the loop sleeps 5 ms.
				int status = codec.dequeueOutputBuffer(info, 0);
				if(status >= 0)
				{
					if(!firstFrameNotified && listenerRef != null)						
			    	{			    							    		
						firstFrameNotified = true;
						if(listenerRef.get() != null)
				    	{
				    		listenerRef.get().onFirstFrame();
				    	}
			    	}
												
					
					codec.releaseOutputBuffer(status, true);
				}
			}				
			catch(IllegalStateException e)
			{
				// A codec in a bad state backs the loop off to 200 ms.
				sleep = 200;
				Log.e("MediaCodecDecOutStream", "cannot complete rendering");
			}
			try
			{
				Thread.sleep(sleep);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
		}	
		Log.i("MediaCodecDecOutStream", "output Stream terminated!");
	}	
}
