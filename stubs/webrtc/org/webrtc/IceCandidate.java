/*
 * Stand-in for the org.webrtc library (WebRTC for Android is native phone code that no JVM host
 * loads). It holds only the members SsCaptureService calls and does no media work.
 */
package org.webrtc;

public class IceCandidate {
  public final String sdpMid;
  public final int sdpMLineIndex;
  public final String sdp;

  public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
    this.sdpMid = sdpMid;
    this.sdpMLineIndex = sdpMLineIndex;
    this.sdp = sdp;
  }
}
