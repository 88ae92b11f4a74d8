/*
 * Wraps one decoding session for a codec type and a surface. MJPEG frames are decoded into Bitmaps
 * and queued for a SurfaceRenderer; other types go through an Android MediaCodec that renders onto
 * the surface, and a MediaCodecOutputStream drains its output. The caller constructs it, may set a
 * listener, calls startOutput, feeds decode from one thread and finally calls release, which stops
 * the worker thread before stopping the codec. The listener reference is kept so it also reaches a
 * worker created after setListener.
 */
package app.render;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaCodec;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;
import android.util.Pair;
import android.view.Surface;
import android.view.SurfaceHolder;

import video.codec.CodecName;
import video.codec.NalUnitParser;
import video.codec.NalUnitType;
import video.codec.RenderListener;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

class HardwareDecoder
{			
	DecoderOutputStream worker;	
	private Thread outputThread;
	private CodecName codecType;
	private WeakReference<RenderListener> listenerRef;			
	
	private int width;
	private int height;
	private Surface surface;
	private SurfaceHolder surfaceHolder;
	private int frameRate;
	/**
	 * Filled by decode on the caller's thread and handed to the SurfaceRenderer in startOutput.
	 */
	private ConcurrentLinkedQueue<Bitmap> pendingBitmaps = new ConcurrentLinkedQueue<Bitmap>();
	
	
	HardwareDecoder(Surface surface, SurfaceHolder holder, CodecName codecType, int width, int height, int frameRate)
	{						
		this.codecType = codecType;		
		this.width = width;
		this.height = height;
		this.surface = surface;
		this.surfaceHolder = holder;
		this.frameRate = frameRate;
	}
	
	
	private void submitInput(byte[] buffer, int offset, int size, int flags)
	{
		// A zero timeout means no waiting: when no input buffer is free, the data is dropped.
		int index = codec.dequeueInputBuffer(0);
		if(index >= 0)
		{
			ByteBuffer inBuffer = codec.getInputBuffer(index);
			if(inBuffer != null)
			{
				inBuffer.clear();
				inBuffer.put(buffer, offset, size);
				// The presentation time is always 0, and the size is the count of bytes copied.
				codec.queueInputBuffer(index, 0, size, 0, flags);
			}
		}
	}
	
	/**
	 * These flags hold back H.264 slices until both SPS and PPS have been queued as codec config.
	 */
	private boolean spsSent = false;
	private boolean ppsSent = false;
	private MediaCodec codec;
	
	private boolean setupCodec()
	{
		boolean isSetup = false;
		if(surface == null)
		{
			Log.i("HardwareDecoder", "cannot setup codec media, surface is null! try again later");
			return isSetup;
		}
		
		try
		{			
			// The decoder is looked up from the format, so an unsupported MIME type or size
			// returns false rather than throwing.
			MediaFormat mf = MediaFormat.createVideoFormat(codecType.getCodecName(), width, height);						
			MediaCodecList codecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
			String codecName = codecList.findDecoderForFormat(mf);
			if(codecName == null)
			{
				Log.i("HardwareDecoder", "unsupported codec " + codecType.getCodecName());
				return isSetup;
			}
			codec = MediaCodec.createByCodecName(codecName);			
			// Configuring with the surface makes the codec draw a frame there whenever an output
			// buffer is released with render set to true.
			codec.configure(mf, surface, null, 0);
			codec.start();
			isSetup = true;
		}
		catch(IllegalArgumentException | IOException | IllegalStateException | MediaCodec.CryptoException e)
		{
			Log.i("HardwareDecoder", "cannot create media codec for type " + codecType.getCodecName() + " " + e.getMessage());
			// On failure any half-built codec is released and the field cleared, so decode then
			// ignores non-MJPEG input.
			if(codec != null)
			{
				codec.release();
			}
			codec = null;
		}		
		if(isSetup)
		{
			Log.i("HardwareDecoder", "media codec setup complete");
		}
		return isSetup;
	}
	
	
	void decode(byte[] frameBuffer, int timestamp)
	{
		if(codecType == CodecName.MJPEG_CODEC_NAME)
		{
			// MJPEG needs no codec: each frame is decoded whole, and frames that fail to decode
			// are skipped.
			Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(frameBuffer));
			if(bitmap != null)
			{
				pendingBitmaps.offer(bitmap);
			}
		}
		else if(codec != null)
		{					
			if(codecType == CodecName.H264_CODEC_NAME)
			{
				// The map holds one start and end pair per NAL type, and each range begins at its
				// start code.
				HashMap<NalUnitType, Pair<Integer, Integer>> h264nalUnitsMap = NalUnitParser.indexNalUnits(frameBuffer);
				if(!spsSent)
				{
					// Removing the SPS keeps it out of the slice loop in this call; an SPS in a
					// later frame stays in the map and is queued as plain data.
					Pair<Integer, Integer> sps = h264nalUnitsMap.remove(NalUnitType.SPS);
					if(sps != null)
					{
						Log.i("HardwareDecoder", "first sps received!!!");
						submitInput(frameBuffer, sps.first, sps.second - sps.first, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
						spsSent = true;
					}
					else
					{
						//if we haven't received sps yet do not proceed 
						return;
					}
				}
				if(!ppsSent)
				{
					Pair<Integer, Integer> pps = h264nalUnitsMap.remove(NalUnitType.PPS);
					if(pps != null)
					{
						Log.i("HardwareDecoder", "first pps received!!!");
						submitInput(frameBuffer, pps.first, pps.second - pps.first, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
						ppsSent = true;
					}
					else
					{
						//if we haven't received pps yet do not proceed 
						return;
					}
				}
				
				ArrayList<Pair<Integer, Integer>> nalUnitList = new ArrayList<Pair<Integer, Integer>>(h264nalUnitsMap.values());
				// HashMap order is arbitrary, so units are sorted by start offset to queue them in
				// buffer order.
				Collections.sort(nalUnitList, new Comparator<Pair<Integer, Integer>>(){

					@Override
					public int compare(Pair<Integer, Integer> lhs, Pair<Integer, Integer> rhs)
					{
						return lhs.first.compareTo(rhs.first);
					}
					
				});
				
				for(Pair<Integer, Integer> nalUnit : nalUnitList)
				{
					submitInput(frameBuffer, nalUnit.first, nalUnit.second - nalUnit.first, 0);
				}
			}
			else if(codecType == CodecName.MPEG4_CODEC_NAME)
			{				
				// The whole frame is queued, as the H.264 units above are cut from the whole buffer.
				submitInput(frameBuffer, 0, frameBuffer.length, 0);
			}
		}	
	}
	
	void setListener(RenderListener listener)
	{
		WeakReference<RenderListener> listenerRef = new WeakReference<RenderListener>(listener);
		this.listenerRef = listenerRef;
		// With no worker yet, the reference is held for startOutput to pass on.
		if(worker != null)
		{
			worker.setListener(listenerRef);			
		}
	}
	
	boolean startOutput()
	{			
		
		if(codecType == CodecName.MJPEG_CODEC_NAME)
		{
			worker = new SurfaceRenderer(this.surfaceHolder, pendingBitmaps, frameRate);
		}
		else
		{
			boolean isSetup = setupCodec();
			if(!isSetup)
			{
				return false;
			}
			worker = new MediaCodecOutputStream(codec);			
		}
		
		
		if(listenerRef != null)
		{
			worker.setListener(listenerRef);	
		}
		
		outputThread = new Thread(worker);
		outputThread.setPriority(Thread.MAX_PRIORITY);
		outputThread.setName("Hw Decoder Output thread" + worker);
		outputThread.start();
		
		Log.i("HardwareDecoder", codecType.toString() + " decoder output stream started");
		return true;
	}
	
	void release()
	{
		if(worker != null)
		{
			worker.stop();
			worker = null;
		}
		
		if(outputThread != null)
		{
			
			try
			{
				// Waits at most one second for the worker loop to see running as false; if this
				// thread is interrupted meanwhile, the output thread is interrupted instead.
				outputThread.join(1000);
			}
			catch (InterruptedException e)
			{
				outputThread.interrupt();
			}		
			outputThread = null;			
		}		
		if(this.codec != null)
		{
			try
			{
				// stop can throw in some codec states; the codec is released either way.
				codec.stop();
			}
			catch(IllegalStateException e)
			{
				Log.i("HardwareDecoder", "media codec stop " + e.getMessage());
			}
			this.codec.release();
			this.codec = null;
		}
		Log.i("HardwareDecoder", "decoder stopped");
	}
}
