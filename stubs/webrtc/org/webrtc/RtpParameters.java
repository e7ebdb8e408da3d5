/*
 * Stand-in for the org.webrtc library (WebRTC for Android is native phone code that no JVM host
 * loads). It holds only the members SsCaptureService calls and does no media work.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class RtpParameters {
  public static class Encoding {
    public Integer maxBitrateBps;
    public Integer maxFramerate;
  }

  public final List<Encoding> encodings = new ArrayList<>();
}
