/*
 * Stand-in for the org.webrtc library (WebRTC for Android is native phone code that no JVM host
 * loads). It holds only the members SsCaptureService calls and does no media work.
 */
package org.webrtc;

import android.content.Context;

public class PeerConnectionFactory {
  private static volatile boolean initialized;

  public static class InitializationOptions {
    public static Builder builder(Context context) {
      return new Builder();
    }

    public static class Builder {
      public InitializationOptions createInitializationOptions() {
        return new InitializationOptions();
      }
    }
  }

  public static class Builder {
    public Builder setVideoEncoderFactory(DefaultVideoEncoderFactory factory) {
      return this;
    }

    public Builder setVideoDecoderFactory(DefaultVideoDecoderFactory factory) {
      return this;
    }

    public PeerConnectionFactory createPeerConnectionFactory() {
      return new PeerConnectionFactory();
    }
  }

  public static void initialize(InitializationOptions options) {
    // Only records the call, while the library loads its native code here and applies the options.
    initialized = true;
  }

  public static Builder builder() {
    if (!initialized) throw new IllegalStateException("PeerConnectionFactory.initialize was not called");
    return new Builder();
  }

  public VideoSource createVideoSource(boolean isScreencast) {
    return new VideoSource();
  }

  public VideoTrack createVideoTrack(String id, VideoSource source) {
    return new VideoTrack(id);
  }

  public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration configuration, PeerConnection.Observer observer) {
    return new PeerConnection(observer);
  }

  public void dispose() {}
}
