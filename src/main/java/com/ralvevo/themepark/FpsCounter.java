/*
 * Turns a frame count into frames per second at most once per interval. shouldSample must be
 * called once per frame. It returns true when it has just taken a new reading, which getFps then
 * returns. The first reading divides by time since the epoch, so it is close to zero.
 */
package com.ralvevo.themepark;

final class FpsCounter
{
  final GLSurfaceViewMain view;
  private float fps;
  private long interval;
  private long frameCount;
  private long lastSample;
  private long nextSample;

  public FpsCounter(GLSurfaceViewMain surfaceView)
  {
    this.view = surfaceView;
    this.fps = 0.0F;
    this.interval = 5000L;
    this.frameCount = 0L;
    this.lastSample = 0L;
    this.nextSample = 0L;
    // The condition always holds, so the sampling interval is 4000 ms.
    if (4000L > 0L) {
      this.interval = 4000L;
    }
  }

  public final boolean shouldSample()
  {
    this.frameCount += 1L;
    boolean bool = false;
    long now = System.currentTimeMillis();
    if (now > this.nextSample) {
      long elapsed = now - this.lastSample;
      if (elapsed > 0L) {
        // For example 240 frames over 4000 ms gives 60 fps.
        this.fps = this.frameCount * 1000.0F / elapsed;
      }
      this.frameCount = 0L;
      this.lastSample = now;
      this.nextSample = (now + this.interval);
      bool = true;
    }
    return bool;
  }

  public final float getFps()
  {
    return this.fps;
  }
}
