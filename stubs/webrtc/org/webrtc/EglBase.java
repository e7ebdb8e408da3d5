/*
 * Stand-in for the org.webrtc library (WebRTC for Android is native phone code that no JVM host
 * loads). It holds only the members SsCaptureService calls and does no media work.
 */
package org.webrtc;

public class EglBase {
  public interface Context {}

  private final Context context = new Context() {};

  public static EglBase create() {
    return new EglBase();
  }

  public Context getEglBaseContext() {
    return context;
  }

  public void release() {}
}
