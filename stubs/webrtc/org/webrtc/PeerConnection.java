/*
 * Stand-in for the org.webrtc library (WebRTC for Android is native phone code that no JVM host
 * loads). It holds only the members SsCaptureService calls and does no media work.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Offers one sendonly video section for each added track, gathers one loopback host candidate
 * once the offer is set, takes an answer, and reports CONNECTED at the first remote candidate.
 * Observers are called on the calling thread.
 */
public class PeerConnection {
  public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

  public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, CLOSED }

  public enum IceGatheringState { NEW, GATHERING, COMPLETE }

  public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, DISCONNECTED, FAILED, CLOSED }

  public static class IceServer {}

  public static class RTCConfiguration {
    public SdpSemantics sdpSemantics = SdpSemantics.PLAN_B;

    /**
     * The ICE server list is ignored here, whereas the library's configuration keeps it for
     * gathering candidates.
     */
    public RTCConfiguration(List<IceServer> iceServers) {}
  }

  public interface Observer {
    void onSignalingChange(SignalingState state);

    void onIceConnectionChange(IceConnectionState state);

    void onIceConnectionReceivingChange(boolean receiving);

    void onIceGatheringChange(IceGatheringState state);

    void onIceCandidate(IceCandidate candidate);

    void onIceCandidatesRemoved(IceCandidate[] candidates);

    void onAddStream(MediaStream stream);

    void onRemoveStream(MediaStream stream);

    void onDataChannel(DataChannel channel);

    void onRenegotiationNeeded();
  }

  private final Observer observer;
  private final List<String> sections = new ArrayList<>();
  private SessionDescription local;
  private boolean remote;
  private boolean connected;
  private boolean closed;

  PeerConnection(Observer observer) {
    this.observer = observer;
  }

  public RtpSender addTrack(VideoTrack track, List<String> streamIds) {
    sections.add("a=msid:" + String.join(" ", streamIds) + " " + track.id);
    return new RtpSender();
  }

  public void createOffer(SdpObserver sdp, MediaConstraints constraints) {
    if (closed || sections.isEmpty()) {
      sdp.onCreateFailure("nothing to offer");
      return;
    }
    StringBuilder text = new StringBuilder("v=0\r\no=- ")
      .append(UUID.randomUUID().getMostSignificantBits() & Long.MAX_VALUE)
      .append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
    for (int mid = 0; mid < sections.size(); mid++) {
      text.append("m=video 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\na=mid:").append(mid)
        .append("\r\na=sendonly\r\n").append(sections.get(mid)).append("\r\na=rtpmap:96 VP8/90000\r\n");
    }
    sdp.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, text.toString()));
  }

  public void setLocalDescription(SdpObserver sdp, SessionDescription description) {
    // Only an offer is accepted here, while the library also lets an answer be set locally.
    if (closed || description.type != SessionDescription.Type.OFFER) {
      sdp.onSetFailure("only an offer can be set locally");
      return;
    }
    local = description;
    sdp.onSetSuccess();
    observer.onSignalingChange(SignalingState.HAVE_LOCAL_OFFER);
    observer.onIceGatheringChange(IceGatheringState.GATHERING);
    observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"));
    observer.onIceGatheringChange(IceGatheringState.COMPLETE);
  }

  public void setRemoteDescription(SdpObserver sdp, SessionDescription description) {
    // Unlike the library, which also takes a remote offer, this accepts only an answer after a
    // local offer that contains m=video.
    if (closed || local == null || description.type != SessionDescription.Type.ANSWER
        || !description.description.contains("m=video")) {
      sdp.onSetFailure("the answer does not match the offer");
      return;
    }
    remote = true;
    sdp.onSetSuccess();
    observer.onSignalingChange(SignalingState.STABLE);
  }

  public boolean addIceCandidate(IceCandidate candidate) {
    if (closed || !remote) return false;
    // The first candidate after the answer reports CONNECTED without any connectivity check, where
    // the library changes state from its ICE checks.
    if (!connected) {
      connected = true;
      observer.onIceConnectionChange(IceConnectionState.CHECKING);
      observer.onIceConnectionChange(IceConnectionState.CONNECTED);
    }
    return true;
  }

  public void close() {
    if (closed) return;
    closed = true;
    observer.onIceConnectionChange(IceConnectionState.CLOSED);
    observer.onSignalingChange(SignalingState.CLOSED);
  }

  public void dispose() {
    close();
  }
}
