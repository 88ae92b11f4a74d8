/*
 * Takes stream info and encoded frames from the stream thread, queues the frames, and on its own
 * thread feeds them to a HardwareDecoder that it builds lazily. A decoder is created only when a
 * surface, its holder and a known codec are all present, so frames polled before onStreamInfo and
 * setSurfaceHolder have run are discarded. The surface, holder and decoder fields are guarded by
 * this object's monitor, which setSurfaceHolder, releaseDecoder and the run loop body all take.
 * Any reset nulls the decoder field, and a later frame rebuilds it.
 */
package app.render;

import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import video.codec.CodecName;
import video.codec.EncodedFrame;
import video.codec.RenderListener;
import video.codec.StreamInfo;
import video.codec.StreamListener;

import java.lang.ref.WeakReference;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DecoderInputStream implements Runnable, StreamListener
{
	private Surface surface;
	private SurfaceHolder surfaceHolder;	
	private HardwareDecoder decoder;
	private CodecName codecName;
	private volatile boolean running = false;
	/**
	 * Filled by onFrame on the stream thread and drained by run; being lock-free, onFrame never
	 * waits on the monitor.
	 */
	private ConcurrentLinkedQueue<EncodedFrame> pendingFrames;
	private WeakReference<RenderListener> listenerRef; 
	private int frameRate;
	
	public DecoderInputStream()
	{
		this.codecName = CodecName.UNKNOWN;
		pendingFrames = new ConcurrentLinkedQueue<EncodedFrame>();
	}
	
	private void createDecoder(EncodedFrame frame)
	{		
		decoder = new HardwareDecoder(surface, surfaceHolder, codecName, frame.getStart(), frame.getEnd(), frameRate);
		// The listener is attached before startOutput so the output worker receives it when it is
		// created.
		notifyListener();				
		if(decoder.startOutput())
		{
			Log.i("DecInputStream", "decoder initialized");	
		}				
		else
		{
			// Nulling the decoder here lets a later frame retry creation.
			releaseDecoder();
		}
	}
	
	private void notifyListener()
	{
		if(listenerRef != null && decoder != null)
		{
			decoder.setListener(listenerRef.get());
		}
	}	
	
	private synchronized void releaseDecoder()
	{
		if(decoder != null)
		{
			decoder.release();
			decoder = null;
		}
	}	
	
	private void acquireSurface()
	{
		if(surface == null)
		{
			if(surfaceHolder != null)
			{
				this.surface = surfaceHolder.getSurface();
			}
		}
	}
	
	public synchronized void setSurfaceHolder(SurfaceHolder surfaceHolder)
	{	
		Log.i("DecInputStream", "configureSurfaceHolder " + this.surfaceHolder + " " + surfaceHolder);
		if(this.surfaceHolder != surfaceHolder)
		{			
			releaseDecoder();			
			this.surfaceHolder = surfaceHolder;
			// A changed holder tears down the decoder, which renders to the old surface; passing
			// null leaves surface null so run drops frames until a new holder arrives.
			this.surface = this.surfaceHolder != null ? this.surfaceHolder.getSurface() : null;							
		}				
	}		
	
	
	@Override
	public void onFrame(EncodedFrame frame)
	{		
		pendingFrames.offer(frame);
	}
	
	public void setRenderListener(RenderListener listener)
	{
		this.listenerRef = new WeakReference<RenderListener>(listener);
		notifyListener();
	}
		
	
	public void stop()
	{
		running = false;
		listenerRef = null;
	}
	
	@Override
	public void onStreamInfo(StreamInfo info)
	{
		// Audio and none types map to UNKNOWN, which keeps run from building a decoder.
		switch(info.getCodecType())
		{
			case RTP_CT_MJPG:
				codecName =CodecName.MJPEG_CODEC_NAME;
				break;
			case RTP_CT_H264:
				codecName = CodecName.H264_CODEC_NAME;
				break;
			case RTP_CT_MP4V:
				codecName = CodecName.MPEG4_CODEC_NAME;
				break;
			case RTP_CT_PCMA:
				codecName = CodecName.UNKNOWN;
				break;
			case RTP_CT_PCMU:
				codecName = CodecName.UNKNOWN;
				break;
			case RTP_CT_NONE:
				codecName = CodecName.UNKNOWN;
				break;
			
		}
		// Kept for the decoder, which hands it only to the MJPEG renderer.
		this.frameRate = info.getFps();
	}
		
		
	@Override
	public void run()
    {         	
        Log.i("DecInputStream", "input Stream started!");
        running = true;        
        
        try
		{
			while(running)
			{
				EncodedFrame larva = pendingFrames.poll();
				// Frames with a non-positive start or end are skipped without touching the
				// decoder.
				if(larva != null && larva.getEnd() > 0 && larva.getStart() > 0)
				{		
					synchronized(this)
	        		{
		        		if(surface != null && surfaceHolder != null && codecName != CodecName.UNKNOWN)
		        		{		        								        		
		        			if(decoder == null)
		        			{		        				
		        				createDecoder(larva);		        				
		        			}		        					        			
		        		}
		        		else
		        		{		        			
		        			acquireSurface();
		        			// The polled frame is dropped; acquireSurface may fill in the surface
		        			// from the holder for later frames.
		        			continue;
		        		}
		        		
		        		if(larva.getData() != null && decoder != null)
		        		{			        		
			        		try
			        		{			        		
			        			decoder.decode(larva.getData(), larva.getTimestamp());
			        		}
			        		catch(IllegalStateException e)
			        		{
			        			Log.e("DecInputStream", "exception while decoding, reset decoder " + e.getMessage());
			        			// A fresh decoder is built on a later frame; for H.264 it waits
			        			// again for SPS and PPS before queuing slices.
			        			releaseDecoder();
			        		}
		        		}		        				      		
	        		}
				}
				Thread.sleep(1);
			}
        
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}        
        
        // Runs once the loop ends by stop or interruption, tearing down the decoder and its output
        // thread.
        releaseDecoder();
        Log.i("DecInputStream", "input Stream terminated!");
        
    }		
}
