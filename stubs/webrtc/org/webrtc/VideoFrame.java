/*
 * Stand-in for the org.webrtc library (WebRTC for Android is native phone code that no JVM host
 * loads). It holds only the members SsCaptureService calls and does no media work.
 */
package org.webrtc;

public class VideoFrame {
  private final int width;
  private final int height;

  VideoFrame(int width, int height) {
    this.width = width;
    this.height = height;
  }

  public int getRotatedWidth() {
    return width;
  }

  public int getRotatedHeight() {
    return height;
  }
}
