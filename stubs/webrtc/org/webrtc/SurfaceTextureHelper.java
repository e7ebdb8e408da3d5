/*
 * Stand-in for the org.webrtc library (WebRTC for Android is native phone code that no JVM host
 * loads). It holds only the members SsCaptureService calls and does no media work.
 */
package org.webrtc;

import android.os.Handler;
import android.os.Looper;

/** Frames are delivered on the main looper, so the host's clock paces them. */
public class SurfaceTextureHelper {
  final Handler handler = new Handler(Looper.getMainLooper());

  public static SurfaceTextureHelper create(String threadName, EglBase.Context context) {
    return new SurfaceTextureHelper();
  }

  public void dispose() {}
}
