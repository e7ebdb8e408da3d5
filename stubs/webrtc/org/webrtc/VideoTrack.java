/*
 * Stand-in for the org.webrtc library (WebRTC for Android is native phone code that no JVM host
 * loads). It holds only the members SsCaptureService calls and does no media work.
 */
package org.webrtc;

public class VideoTrack {
  final String id;

  VideoTrack(String id) {
    this.id = id;
  }

  public boolean setEnabled(boolean enabled) {
    return true;
  }

  public void dispose() {}
}
