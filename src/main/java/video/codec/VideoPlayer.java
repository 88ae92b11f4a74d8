/*
 * Connects a MediaController session to a VideoStream thread that pulls frames and passes them to
 * a StreamListener. The one-argument constructor selects hardware mode, where a DecoderInputStream
 * on its own thread is the sink and a SurfaceHolder callback keeps its surface current; the
 * two-argument form uses the caller's sink and starts no input thread. start builds the threads
 * once; stop stops the stream and then the input, joining each for up to a second and clearing the
 * fields so a later start builds fresh threads. The render listener and the holder are remembered
 * so rebuilt decoder inputs receive them.
 */
package video.codec;

import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.media.MediaController;
import app.render.DecoderInputStream;

public class VideoPlayer
{					
	private Thread inputThread;
	private Thread streamThread;
	private final MediaController session;
	private final boolean software;
	
	private StreamListener frameSink;
	private DecoderInputStream decInput;		
	private VideoStream videoStream;
	private RenderListener renderListener;
	private SurfaceHolder surfaceHolder;
	
	
	private void stopInput()
	{
		if(decInput != null)
		{
			decInput.stop();
			decInput = null;
		}
					
		if(inputThread != null)
		{
			try
			{
				// The join is bounded; if the calling thread is interrupted, the input thread is
				// interrupted instead.
				inputThread.join(1000);
			}
			catch (InterruptedException e)
			{
				inputThread.interrupt();
			}		
			inputThread = null;
		}
	}
	
	public VideoPlayer(MediaController session, StreamListener frameSink)
	{		
		super();
		this.session = session;
		this.software = true;
		this.frameSink = frameSink;
		
	}
	
	public VideoPlayer(MediaController session)
	{		
		super();
		this.session = session;
		this.software = false;
		
		decInput = new DecoderInputStream();
		// Built but not started here; start starts it because inputThread is already set.
		inputThread = new Thread(decInput);
		inputThread.setPriority(Thread.MAX_PRIORITY);
		inputThread.setName("decoder Input thread" + decInput);
		
		this.frameSink = decInput;
				
		surfaceCallback = new SurfaceHolder.Callback()
		{
			
			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
			{
				Log.i("VideoPlayer", "surface changed");
				session.getPendingCount();
				surfaceHolder = holder;
				if(decInput != null)
				{
					decInput.setSurfaceHolder(holder);
				}
			}

			@Override
			public void surfaceCreated(SurfaceHolder holder)
			{
				Log.i("VideoPlayer", "surface created");				
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder holder)
			{
				Log.i("VideoPlayer", "surface destroyed");
				surfaceHolder = null;
				if(decInput != null)
				{
					// Detaching first releases the decoder before the surface itself is released
					// below.
					decInput.setSurfaceHolder(null);
				}
				holder.removeCallback(this);				
				holder.getSurface().release();
			}
		};
		
		
	}	
	
	
	private void stopStream()
	{
		if(videoStream != null)
		{
			videoStream.stop();
			videoStream = null;
		}
		
		if(streamThread != null)
		{
			try
			{
				streamThread.join(1000);
			}
			catch (InterruptedException e)
			{
				streamThread.interrupt();
			}		
			streamThread = null;
		}
	}		
	
	public void setRenderListener(RenderListener listener)
	{
		renderListener = listener;
		if(decInput != null)
		{
			decInput.setRenderListener(listener);
		}
	}
	
	private SurfaceHolder.Callback surfaceCallback;	
	public void attachSurface(SurfaceView surfaceView)
	{		
		SurfaceHolder holder = surfaceView.getHolder();			
		if(decInput != null)
		{
			decInput.setSurfaceHolder(surfaceView.getHolder());
		}
		// Removing first keeps repeated attachSurface calls from registering the callback twice.
		holder.removeCallback(surfaceCallback);
		holder.addCallback(surfaceCallback);
		surfaceHolder = holder;
	}
	
	
	public void start()
	{
		//if we not started already
		if(streamThread == null && videoStream == null)
		{
			if(!software)
			{
				// After stop the old thread is gone, and a Thread can run only once, so a new
				// input object is built and given the remembered listener and holder.
				if(inputThread == null)
				{
					decInput = new DecoderInputStream();
					if(renderListener != null)
					{
						decInput.setRenderListener(renderListener);
					}
					decInput.setSurfaceHolder(surfaceHolder);
					inputThread = new Thread(decInput);
					inputThread.setPriority(Thread.MAX_PRIORITY);
					inputThread.setName("decoder Input thread" + decInput);
					frameSink = decInput;
				}
				inputThread.start();
			}			
			
			videoStream = new VideoStream(session, frameSink, software);

			streamThread = new Thread(videoStream);
			streamThread.setPriority(Thread.MAX_PRIORITY);
			streamThread.setName("video stream thread" + videoStream);				
			streamThread.start();
		}
		else
		{
			Log.i("VideoPlayer", "already started");
		}		
	}	
	
	public void stop()
	{	
		//stop the stream first to prevent new frames
		//from accumulating on input stream
		stopStream();		
		stopInput();			
	}							
}
