/*
 * Stand-in for the org.webrtc library (WebRTC for Android is native phone code that no JVM host
 * loads). It holds only the members SsCaptureService calls and does no media work.
 */
package org.webrtc;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.media.projection.MediaProjection;
import android.view.WindowManager;

/**
 * Delivers a blank frame of the requested size every 1000/fps ms on the helper's looper. As the
 * system does for a projection, it reports the captured content's size (the display's) when it
 * is first seen and whenever it changes, and reports the content visible once it is first seen.
 */
public class ScreenCapturerAndroid {
  private final MediaProjection.Callback callback;
  private final Runnable tick = this::tick;
  private SurfaceTextureHelper helper;
  private Context context;
  private CapturerObserver observer;
  private Point content;
  private volatile int width;
  private volatile int height;
  private volatile int interval;
  private volatile boolean capturing;

  public ScreenCapturerAndroid(Intent permission, MediaProjection.Callback callback) {
    this.callback = callback;
  }

  public void initialize(SurfaceTextureHelper helper, Context context, CapturerObserver observer) {
    this.helper = helper;
    this.context = context;
    this.observer = observer;
  }

  public void startCapture(int width, int height, int fps) {
    changeCaptureFormat(width, height, fps);
    capturing = true;
    observer.onCapturerStarted(true);
    helper.handler.post(tick);
  }

  public void changeCaptureFormat(int width, int height, int fps) {
    this.width = width;
    this.height = height;
    interval = 1000 / fps;
  }

  public void stopCapture() {
    if (!capturing) return;
    capturing = false;
    helper.handler.removeCallbacks(tick);
    observer.onCapturerStopped();
  }

  public void dispose() {}

  private void tick() {
    if (!capturing) return;
    Point size = new Point();
    context.getSystemService(WindowManager.class).getDefaultDisplay().getRealSize(size);
    if (!size.equals(content)) {
      boolean first = content == null;
      content = size;
      callback.onCapturedContentResize(size.x, size.y);
      if (first) callback.onCapturedContentVisibilityChanged(true);
    }
    observer.onFrameCaptured(new VideoFrame(width, height));
    helper.handler.postDelayed(tick, interval);
  }
}
