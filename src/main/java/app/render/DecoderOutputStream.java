/*
 * Shared state for HardwareDecoder's output workers: a listener reference, a running flag that
 * stop clears to end run, and a once-only first-frame flag.
 */
package app.render;

import java.lang.ref.WeakReference;

import video.codec.RenderListener;

abstract class DecoderOutputStream implements Runnable
{
	WeakReference<RenderListener> listenerRef;	
	volatile boolean running = true;
	boolean firstFrameNotified = false;
		
	void setListener(WeakReference<RenderListener> listenerRef)
	{
		this.listenerRef = listenerRef;
	}
	void stop()
	{
		running = false;
		listenerRef = null;
	}
}
