/*
 * Draws frames onto a surface holder from its own thread. Each doWork call locks the holder's
 * canvas, has the surface view's input listener draw into it, adds overlays and posts the canvas.
 * When SurfaceViewMain.multiTouchSupported is set, it samples the frame rate every 500 ms and
 * prints it at the top left. When SurfaceViewMain.paused is set, it prints Java and native heap
 * figures. Frames are drawn only after setSurfaceHolder supplies a holder and while the view has
 * an input listener.
 */
package com.ralvevo.themepark;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Debug;
import android.os.SystemClock;
import android.view.SurfaceHolder;

public final class RenderThread extends LoopThread
{
    final SurfaceViewMain  surfaceHolderRef;
    private SurfaceHolder  surfaceHolder    = null;
    
    // debug
    private float          fps              = 0.0F;
    private long           lastFpsTime      = 0L;
    private long           nextFpsTime      = 0L;
    private long           fpsInterval      = 500L;
    private int            frameCount       = 0;
    private String         fpsText          = "";
    private int            textSize         = 16;
    private Paint          textPaint        = new Paint();
    private Stopwatch      frameCounterTimer = new Stopwatch();
    
    public RenderThread(SurfaceViewMain surface)
    {
        super();
        this.surfaceHolderRef = surface;
    }
    
    @Override
    public final void start()
    {
        // Timing is seeded here, so the first rate sample covers one interval from the start.
        lastFpsTime = SystemClock.uptimeMillis();
        nextFpsTime = lastFpsTime + fpsInterval;
        
        setName("SurfaceViewThread");
        
        super.start();
    }
    
    @Override
    protected final void doWork()
    {
        long now = 0L;
        
        if (SurfaceViewMain.multiTouchSupported)
        {
            now = SystemClock.uptimeMillis();
            // One sample per interval divides the frames counted since the last sample by the
            // elapsed milliseconds; 30 frames in 500 ms gives 30 * 1000 / 500 = 60.0.
            if (nextFpsTime <= now)
            {
                frameCounterTimer.stop();
                fps = frameCount * 1000.0F / (now - lastFpsTime);
                fpsText = String.format("FPS: %2.1f (%03dms)", fps, frameCounterTimer.getDiff());
                
                lastFpsTime = now;
                nextFpsTime = lastFpsTime + fpsInterval;
                
                // Counting restarts at each sample; the increment at the end of doWork counts
                // every call, including calls that drew nothing.
                frameCount = 0;
                
                frameCounterTimer.reset();
                frameCounterTimer.start();
            }
        }
        
        Canvas canvas = null;
        
        if (surfaceHolder != null)
        {
            // Without an input listener the canvas is never locked, so no frame is posted.
            if (surfaceHolderRef.inputListener != null)
            {
                canvas = surfaceHolder.lockCanvas();
                
                if (canvas != null)
                {
                    surfaceHolderRef.inputListener.onDraw(canvas);
                    
                    if (SurfaceViewMain.multiTouchSupported)
                    {
                        textPaint.setTextSize(textSize);
                        textPaint.setColor(Color.RED);
                        canvas.drawText(fpsText, 0, textSize, textPaint);
                    }
                    
                    if (SurfaceViewMain.paused)
                    {
                        textPaint.setTextSize(20F);
                        textPaint.setColor(0xFF9933CC);
                        Runtime rt = Runtime.getRuntime();
                        canvas.drawText("Runtime.availableProcessors " + rt.availableProcessors(), 0, 120, textPaint);
                        // Figures are shown in kilobytes, divided by 1024 and truncated to int.
                        canvas.drawText("Runtime.freeMemory " + (int)(rt.freeMemory() / 1024) + " K", 0, 140, textPaint);
                        canvas.drawText("Runtime.maxMemory " + (int)(rt.maxMemory() / 1024) + " K", 0, 160, textPaint);
                        canvas.drawText("Runtime.totalMemory " + (int)(rt.totalMemory() / 1024) + " K", 0, 180, textPaint);
                        
                        canvas.drawText("Debug.getNativeHeapAllocatedSize " + (int)(Debug.getNativeHeapAllocatedSize() / 1024) + " K",
                            0,
                            200,
                            textPaint);
                        canvas.drawText("Debug.getNativeHeapSize " + (int)(Debug.getNativeHeapSize() / 1024) + " K", 0, 220, textPaint);
                        canvas.drawText("Debug.getNativeHeapFreeSize " + (int)(Debug.getNativeHeapFreeSize() / 1024) + " K", 0, 240, textPaint);
                    }
                }
            }
        }
        
        // Either exception from posting is swallowed, so a failed post skips this frame without
        // propagating out of doWork.
        if (canvas != null)
        {
            try
            {
                surfaceHolder.unlockCanvasAndPost(canvas);
            }
            catch (IllegalStateException unuseful)
            {
            }
            catch (IllegalArgumentException unusual)
            {
            }
        }
        
        // count frames for fps.
        frameCount++;
    }
    
    /**
     * While the holder is null nothing is drawn; frames resume once a holder is set.
     */
    public final void setSurfaceHolder(SurfaceHolder surfaceHolder)
    {
        this.surfaceHolder = surfaceHolder;
    }
}
