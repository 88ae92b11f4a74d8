/*
 * Paints queued bitmaps onto a SurfaceHolder at a fixed rate. While the inherited running flag is
 * set, run() locks the canvas under the holder's monitor, draws at most one polled frame scaled to
 * the surface, posts the canvas, then sleeps for one frame period. The first frame drawn fires
 * onFirstFrame once.
 */
package app.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.util.Log;
import android.view.SurfaceHolder;

import java.util.concurrent.ConcurrentLinkedQueue;

public class SurfaceRenderer extends DecoderOutputStream {

    private final SurfaceHolder holder;
    private ConcurrentLinkedQueue<Bitmap> frameQueue;
    private int fps;

    SurfaceRenderer( SurfaceHolder holder, ConcurrentLinkedQueue<Bitmap> frameQueue, int fps) {
        this.holder = holder;
        this.frameQueue = frameQueue;
        // A rate of zero or less falls back to 20 frames per second, which also keeps the period
        // in run() finite.
        this.fps = (fps>0) ? fps : 20;
    }


    @Override
    public void run() {
        // Frame period in milliseconds, truncated. For example, 20 fps gives 50 ms, and 30 fps
        // gives 33.3, stored as 33.
        long sleep_time = (long)(1.0/fps*1e3);
        Log.i("MjpegDecOutputStream", "output Stream started! fps -> " + fps +
                " sleep time: "+ sleep_time + " ms");

        Paint p = new Paint();
        Canvas canvas=null;
        while (running) {
            try{
                synchronized (holder) {
                    canvas = holder.lockCanvas();
                    if(canvas==null){
                        Log.w("MjpegDecOutputStream", "null canvas, skipping render");
                        // continue still runs the finally block, which logs because canvas is
                        // null, and it skips the sleep below.
                        continue;
                    }

                    Bitmap f = frameQueue.poll();
                    if (f != null) {
                        // Clearing to transparent first stops transparent pixels in the new bitmap
                        // from showing the previous frame.
                        canvas.drawColor(0, PorterDuff.Mode.CLEAR);
                        canvas.drawBitmap(f, null, new Rect(0,0,
                                holder.getSurfaceFrame().width(), holder.getSurfaceFrame().height()), p);
                        if (!firstFrameNotified && listenerRef!=null){
                            firstFrameNotified=true;
                            if (listenerRef.get() !=null)
                                listenerRef.get().onFirstFrame();
                        }
                    }
                }
            } finally {
                if(canvas!=null){
                    holder.unlockCanvasAndPost(canvas);
                } else{
                    Log.w("MjpegDecOutputStream", "couldn't unlock surface canvas");
                }

            }

            try {
                Thread.sleep(sleep_time); // in ms
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Log.i("MjpegDecOutputStream", "output Stream terminated!");
    }
}
