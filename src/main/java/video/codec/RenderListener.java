/*
 * Receives onFirstFrame once from MediaCodecOutputStream when decoded output first appears.
 */
package video.codec;

public interface RenderListener
{
	public abstract void onFirstFrame();	
}
