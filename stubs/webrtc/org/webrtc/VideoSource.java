/*
 * Stand-in for the org.webrtc library (WebRTC for Android is native phone code that no JVM host
 * loads). It holds only the members SsCaptureService calls and does no media work.
 */
package org.webrtc;

public class VideoSource {
  private final CapturerObserver observer = new CapturerObserver() {
    @Override public void onCapturerStarted(boolean success) {}

    @Override public void onCapturerStopped() {}

    @Override public void onFrameCaptured(VideoFrame frame) {}
  };

  public CapturerObserver getCapturerObserver() {
    return observer;
  }

  public void adaptOutputFormat(int width, int height, int fps) {}

  public void dispose() {}
}
