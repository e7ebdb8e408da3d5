/*
 * Runs a foreground service that captures the screen from a MediaProjection consent result and
 * streams it as a view-only WebRTC video track to peers arranged through SsSignalClient. After
 * onStartCommand, all state changes run on one HandlerThread through the serial handler; capture
 * and WebRTC callbacks only set volatile flags or post work there. begin builds the capture
 * pipeline and connects signaling. Registration needs both a published frame size and a ready
 * signal. The source.registered reply supplies sourceId and generation, which gate peer offers,
 * answers, ICE candidates and versioned geometry updates. end tears everything down exactly once,
 * and the static active and status fields expose progress to the rest of the process.
 */
package dev.welsalia.connect;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.CapturerObserver;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpParameters;
import org.webrtc.RtpSender;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * The static fields are process-wide: active rejects a second start while a share runs, and each
 * stage overwrites status with its latest user-facing message.
 */
public final class SsCaptureService extends Service {
  public static final String STOP = "dev.welsalia.connect.STOP";
  /**
   * Set true in onStartCommand and reset only by the task that onDestroy posts, so it stays true
   * until the service is destroyed.
   */
  public static volatile boolean active = false;
  public static volatile String status = "尚未分享";

  private static final String CHANNEL = "ss-screen-share";
  static final String EXTRA_SYSTEM_PICKER = "dev.welsalia.connect.SYSTEM_PICKER";
  private static final int NOTICE = 7781;
  /**
   * Chosen per start from the intent extra; when true, visibility callbacks gate frames, and
   * geometry reports contentVisible instead of displayRotation.
   */
  volatile static boolean activeSystemPicker = false;
  /**
   * Guards PeerConnectionFactory.initialize so it runs once per process; it is read and written
   * under the class lock in begin.
   */
  private static boolean initialized = false;
  private HandlerThread thread;
  private Handler serial;
  private SsSignalClient signal;
  private PeerConnectionFactory factory;
  private EglBase egl;
  private SurfaceTextureHelper texture;
  private VideoSource videoSource;
  private VideoTrack track;
  private ScreenCapturerAndroid capturer;
  private final Map<String, Peer> peers = new HashMap<>();
  private String title;
  private String app;
  private String device;
  private String instance;
  private String captureSessionId;
  private String sourceId;
  private String generation;
  private boolean registered;
  /**
   * frameWidth and frameHeight hold the last published rotated frame size; the capture thread
   * reads them to decide whether to post frameSize.
   */
  private volatile int frameWidth;
  private volatile int frameHeight;
  private int nativeWidth;
  private int nativeHeight;
  private int displayRotation;
  /**
   * True once a frame size has been published; register waits for it.
   */
  private volatile boolean firstFrame;
  /**
   * Set after a capture format change so the next frame republishes geometry even if its size
   * looks unchanged.
   */
  private volatile boolean geometryDirty;
  /**
   * Read on the capture thread to drop frames; reportedVisible is the serial-thread copy that
   * goes into geometry.
   */
  private volatile boolean contentVisible;
  private boolean visibilityReported;
  private boolean reportedVisible;
  /**
   * Bumped on every geometry change; lastSentGeometry is the version last accepted by signal.send,
   * so sendGeometry sends only newer versions.
   */
  private long geometryVersion;
  private long lastSentGeometry;
  /**
   * Makes end idempotent and turns late posted tasks into no-ops.
   */
  private boolean ended = false;

  @Override
  public void onCreate() {
    super.onCreate();
    // One background looper serializes begin, signaling messages, peer callbacks and teardown, so
    // the peers map needs no locking.
    thread = new HandlerThread("SS-Capture");
    thread.start();
    serial = new Handler(thread.getLooper());
    NotificationManager manager = getSystemService(NotificationManager.class);
    // The channel must exist before startForeground posts a notification on it.
    manager.createNotificationChannel(
      new NotificationChannel(CHANNEL, "流幕画面分享", NotificationManager.IMPORTANCE_LOW));
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    // A null intent or a STOP action ends the share; posting keeps end ordered after any begin
    // already queued.
    if (intent == null || STOP.equals(intent.getAction())) {
      serial.post(() -> end("已停止分享"));
      return START_NOT_STICKY;
    }
    // A start while sharing is ignored, and so is a start after end, because ended is never
    // cleared on this instance.
    if (active || ended) return START_NOT_STICKY;
    activeSystemPicker = intent.getBooleanExtra(EXTRA_SYSTEM_PICKER, false);
    active = true;
    status = "正在连接流幕…";
    try {
      // On API 29 and later, the foreground service type must declare media projection before the
      // projection can be used.
      if (Build.VERSION.SDK_INT >= 29) {
        startForeground(NOTICE, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
      } else {
        startForeground(NOTICE, notification());
      }
      serial.post(() -> begin(intent));
    } catch (Exception error) {
      serial.post(() -> end("无法启动系统屏幕分享，请重新授权。"));
    }
    return START_NOT_STICKY;
  }

  private Notification notification() {
    // Request codes 1 and 2 keep the stop and open PendingIntents distinct.
    Intent stop = new Intent(this, SsCaptureService.class).setAction(STOP);
    PendingIntent stopIntent = PendingIntent.getService(this, 1, stop,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Intent open = new Intent(this, SsShareActivity.class);
    // Only that package opens its own launcher activity; otherwise, or when it has none, the tap
    // opens SsShareActivity.
    if (getPackageName().equals("dev.welsalia.sender")) {
      Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
      if (launch != null) open = launch;
    }
    PendingIntent openIntent = PendingIntent.getActivity(this, 2, open,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    int iconId = android.R.drawable.ic_menu_view;
    try {
      // Manifest meta-data can override the small icon; a lookup failure keeps the platform
      // default.
      ApplicationInfo application = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
      if (application.metaData != null) {
        iconId = application.metaData.getInt("dev.welsalia.connect.NOTIFICATION_ICON", iconId);
      }
    } catch (PackageManager.NameNotFoundException ignored) {}
    return new Notification.Builder(this, CHANNEL)
      .setSmallIcon(iconId)
      .setContentTitle("正在向流幕分享手机画面")
      .setContentText("仅观看 · 点击停止可立即结束分享")
      .setContentIntent(openIntent)
      .setOngoing(true)
      .setCategory(Notification.CATEGORY_SERVICE)
      .addAction(new Notification.Action.Builder(null, "停止分享", stopIntent).build())
      .build();
  }

  /**
   * Runs on the serial thread and builds the whole pipeline. Any Throwable, including a bad
   * consent result, JSON parse errors or native load failures, ends the share with a message.
   */
  private void begin(Intent payload) {
    if (ended) return;
    try {
      Intent permissionData = payload.getParcelableExtra("permission");
      // resultCode must be RESULT_OK and the permission intent present; otherwise the consent
      // exception routes to the catch.
      if (permissionData == null || payload.getIntExtra("resultCode", 0) != Activity.RESULT_OK) {
        throw new IllegalArgumentException("consent");
      }
      String endpoint = SsEndpoint.normalize(payload.getStringExtra("endpoint"));
      JSONObject credentials = new JSONObject(payload.getStringExtra("credentials"));
      title = payload.getStringExtra("title");
      device = Build.MANUFACTURER + " " + Build.MODEL;
      app = payload.getStringExtra("app");
      if (app == null || app.isEmpty()) app = getPackageName();
      SharedPreferences preferences = getSharedPreferences("ss-connect", MODE_PRIVATE);
      // instance is a persistent ID stored in preferences and reused across shares, while
      // captureSessionId is new each time and also serves as the registration requestId.
      instance = preferences.getString("instance", "");
      if (instance.isEmpty()) {
        instance = UUID.randomUUID().toString();
        preferences.edit().putString("instance", instance).apply();
      }
      captureSessionId = UUID.randomUUID().toString();
      synchronized (SsCaptureService.class) {
        if (!initialized) {
          PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions
            .builder(this).createInitializationOptions());
          initialized = true;
        }
      }
      // One EGL context is shared by the hardware encoder factory and the texture helper, which is
      // why it is released last in end.
      egl = EglBase.create();
      factory = PeerConnectionFactory.builder()
        .setVideoEncoderFactory(new DefaultVideoEncoderFactory(egl.getEglBaseContext(), true, true))
        .setVideoDecoderFactory(new DefaultVideoDecoderFactory(egl.getEglBaseContext()))
        .createPeerConnectionFactory();
      texture = SurfaceTextureHelper.create("SS-ScreenTexture", egl.getEglBaseContext());
      videoSource = factory.createVideoSource(true);
      track = factory.createVideoTrack("ss-screen", videoSource);
      // In picker mode the track starts disabled and stays so until a visibility callback reports
      // the content as visible.
      contentVisible = !activeSystemPicker;
      track.setEnabled(contentVisible);
      capturer = new ScreenCapturerAndroid(permissionData, new MediaProjection.Callback() {
        @Override public void onStop() {
          serial.post(() -> end("系统已结束屏幕分享"));
        }

        @Override public void onCapturedContentResize(int width, int height) {
          serial.post(() -> resize(width, height));
        }

        @Override public void onCapturedContentVisibilityChanged(boolean isVisible) {
          // Visibility callbacks are ignored outside picker mode, where contentVisible stays true.
          if (activeSystemPicker) {
            contentVisible = isVisible;
            serial.post(() -> updateVisibility(isVisible));
          }
        }
      });
      CapturerObserver observer = videoSource.getCapturerObserver();
      // Wraps the video source's observer: it forwards every event, ends the share on a failed
      // start, and watches frame sizes.
      capturer.initialize(texture, this, new CapturerObserver() {
        @Override public void onCapturerStarted(boolean success) {
          observer.onCapturerStarted(success);
          if (!success) serial.post(() -> end("系统未能开始采集画面"));
        }
        @Override public void onCapturerStopped() { observer.onCapturerStopped(); }
        @Override public void onFrameCaptured(VideoFrame frame) {
          // Hidden content produces no frames on the track and no geometry updates.
          if (!contentVisible) return;
          observer.onFrameCaptured(frame);
          int width = frame.getRotatedWidth();
          int height = frame.getRotatedHeight();
          // This unsynchronized pre-check only limits posting; frameSize repeats the comparison on
          // the serial thread, where the fields are written.
          if (!firstFrame || geometryDirty || width != frameWidth || height != frameHeight) {
            serial.post(() -> frameSize(width, height));
          }
        }
      });
      Point currentSize = displaySize();
      // In picker mode the native size stays zero until onCapturedContentResize calls resize, so
      // frameSize publishes nothing before then.
      if (!activeSystemPicker) {
        nativeWidth = currentSize.x;
        nativeHeight = currentSize.y;
        displayRotation = rotation();
      }
      int[] scaled = scale(currentSize.x, currentSize.y);
      videoSource.adaptOutputFormat(scaled[0], scaled[1], 24);
      capturer.startCapture(scaled[0], scaled[1], 24);
      signal = new SsSignalClient(endpoint, credentials, new SsSignalClient.Listener() {
        @Override public void onReady(String token) {
          // generation is set from the ready token before register; register is also called from
          // frameSize, so whichever of the two arrives second performs the registration.
          serial.post(() -> { if (!ended) { generation = token; register(); } });
        }
        @Override public void onMessage(JSONObject message) {
          serial.post(() -> SsCaptureService.this.message(message));
        }
        @Override public void onClosed(String reason) { serial.post(() -> end(reason)); }
      });
      signal.connect();
      // Watchdog of 20 seconds: with no sourceId yet, the share ends. The exception is picker mode
      // where signaling is ready and the content was reported hidden; there status only switches
      // to waiting.
      serial.postDelayed(() -> {
        if (ended || sourceId != null) return;
        if (activeSystemPicker && generation != null && visibilityReported && !reportedVisible) {
          status = "正在等待所选内容显示";
        } else {
          end("未收到可分享的画面。请检查流幕连接，并在系统授权窗口重新选择分享内容。");
        }
      }, 20000);
    } catch (Throwable error) {
      // UnsatisfiedLinkError comes from native library loading, so a device-support note is
      // appended.
      String suffix = error instanceof UnsatisfiedLinkError ? " 此设备不支持当前原生库。" : "";
      end("屏幕分享未能启动，请重新配对并授权。" + suffix);
    }
  }

  private Point displaySize() {
    Point point = new Point();
    WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
    manager.getDefaultDisplay().getRealSize(point);
    return point;
  }

  private int rotation() {
    WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
    // getRotation returns quarter turns from 0 to 3; multiplying gives degrees, e.g. 1 becomes 90.
    return manager.getDefaultDisplay().getRotation() * 90;
  }

  // Caps the longer side at 1280 and rounds both sides down to even values (at least 2).
  static int[] scale(int width, int height) {
    // Example: 2560x1440 gives factor 0.5 and 1280x720; 801x601 keeps factor 1 and rounds down to
    // 800x600.
    double factor = Math.min(1, 1280 / (double) Math.max(width, height));
    int scaledWidth = Math.max(2, ((int) (width * factor) / 2) * 2);
    int scaledHeight = Math.max(2, ((int) (height * factor) / 2) * 2);
    return new int[] { scaledWidth, scaledHeight };
  }

  @Override public void onConfigurationChanged(Configuration configuration) {
    super.onConfigurationChanged(configuration);
    // Only display mode follows configuration changes; picker mode relies on the projection's
    // resize callback instead.
    if (!activeSystemPicker) serial.post(() -> {
      Point size = displaySize();
      resize(size.x, size.y);
    });
  }

  private void resize(int width, int height) {
    // Non-positive sizes are ignored, and so are calls before the capturer exists.
    if (ended || capturer == null || width < 1 || height < 1) return;
    int rotation = rotation();
    // Skips a needless capture restart when size and rotation are unchanged.
    if (width == nativeWidth && height == nativeHeight && rotation == displayRotation) return;
    nativeWidth = width;
    nativeHeight = height;
    displayRotation = rotation;
    int[] scaled = scale(width, height);
    try {
      videoSource.adaptOutputFormat(scaled[0], scaled[1], 24);
      capturer.changeCaptureFormat(scaled[0], scaled[1], 24);
      // Marks the geometry dirty so the first frame at the new format republishes, even when its
      // scaled size matches, as with a rotation.
      geometryDirty = true;
    } catch (Exception error) {
      end("画面尺寸变更失败，请重新分享。");
    }
  }

  private void frameSize(int width, int height) {
    if (ended) return;
    // With the system picker, only frames matching the scaled native size are published.
    if (activeSystemPicker) {
      // In picker mode, frames whose size does not match the scaled native size are stale and are
      // skipped; for example native 2560x1440 accepts only 1280x720 frames.
      if (nativeWidth <= 0 || nativeHeight <= 0) return;
      int[] expected = scale(nativeWidth, nativeHeight);
      if (width != expected[0] || height != expected[1]) return;
    }
    if (firstFrame && !geometryDirty && width == frameWidth && height == frameHeight) return;
    geometryDirty = false;
    firstFrame = true;
    frameWidth = width;
    frameHeight = height;
    geometryVersion++;
    // register is a no-op once registered and sendGeometry is a no-op before sourceId, so the
    // first size travels inside the registration and later sizes go as source.geometry.
    register();
    sendGeometry();
  }

  private void updateVisibility(boolean visible) {
    if (ended) return;
    visibilityReported = true;
    // Only a real visibility flip bumps the version; a repeated report just refreshes the track
    // and status.
    boolean changed = reportedVisible != visible;
    reportedVisible = visible;
    track.setEnabled(visible);
    if (!visible) status = "所选内容暂不可见";
    else if (sourceId != null) status = "手机画面已接入 SS · 仅观看";
    if (changed && firstFrame) {
      geometryVersion++;
      sendGeometry();
    }
  }

  private JSONObject geometry() throws JSONException {
    // Geometry is expressed in the pixels of the already-rotated frame, so rotation is 0 and the
    // crop always covers the whole frame.
    JSONObject value = new JSONObject()
      .put("width", frameWidth).put("height", frameHeight).put("rotation", 0)
      .put("crop", new JSONObject().put("x", 0).put("y", 0).put("width", frameWidth).put("height", frameHeight))
      .put("nativeWidth", nativeWidth).put("nativeHeight", nativeHeight)
      .put("coordinateSpace", "captured-pixels")
      .put("version", geometryVersion);
    if (activeSystemPicker) value.put("contentVisible", reportedVisible);
    else value.put("displayRotation", displayRotation);
    return value;
  }

  private void register() {
    // Requires the first published frame and a ready signal client; registration happens at most
    // once per share.
    if (ended || registered || !firstFrame || signal == null || !signal.isReady()) return;
    try {
      JSONObject source = new JSONObject()
        .put("key", instance).put("kind", "phone").put("title", title).put("app", app)
        .put("device", device).put("instance", instance).put("captureSessionId", captureSessionId)
        .put("captureScope", activeSystemPicker ? "system-selected" : "display")
        .put("mode", "live").put("canView", true).put("canControl", false)
        .put("geometry", geometry());
      // registered takes the send result, so a failed send leaves it false and the next frameSize
      // or onReady retries.
      registered = signal.send("source.register", new JSONObject()
        .put("requestId", captureSessionId).put("source", source));
      // The geometry embedded in the registration counts as sent, so sendGeometry skips that same
      // version.
      if (registered) lastSentGeometry = geometryVersion;
    } catch (Exception error) {
      end("画面来源信息无效，请重新分享。");
    }
  }

  private void sendGeometry() {
    // Needs a server-assigned sourceId and an unsent version; a failed send leaves
    // lastSentGeometry unchanged, so the next change resends.
    if (sourceId == null || ended || geometryVersion <= lastSentGeometry) return;
    try {
      if (signal.send("source.geometry", new JSONObject()
        .put("sourceId", sourceId).put("generation", generation).put("geometry", geometry()))) {
        lastSentGeometry = geometryVersion;
      }
    } catch (Exception error) {
      end("画面尺寸同步失败。");
    }
  }

  /**
   * Dispatches signaling messages on the serial thread; a malformed message that throws ends the
   * whole share.
   */
  private void message(JSONObject message) {
    if (ended) return;
    try {
      String type = message.optString("type");
      if (type.equals("source.registered")) {
        JSONObject accepted = message.getJSONObject("source");
        sourceId = accepted.getString("id");
        generation = accepted.getString("generation");
        status = "手机画面已接入 SS · 仅观看";
        sendGeometry();
      } else if (type.equals("peer.request") && matches(message)) {
        String peerId = message.getString("peerId");
        // A repeated peer.request for a known peer is ignored so no second offer is created.
        if (!peers.containsKey(peerId)) offer(peerId);
      } else if (type.equals("peer.closed")) {
        closePeer(message.optString("peerId"));
      } else if (type.equals("signal") && matches(message)) {
        receive(message);
      } else if (type.equals("error") && !message.optString("code").equals("peer_denied")) {
        end("SS 拒绝连接或来源信息，请重新配对分享。");
      }
    } catch (Exception error) {
      end("SS 画面协商失败，请重新分享。");
    }
  }

  private boolean matches(JSONObject message) {
    // Only messages carrying the current sourceId and generation are accepted, so traffic for an
    // older registration is dropped.
    return sourceId != null && sourceId.equals(message.optString("sourceId"))
      && generation.equals(message.optString("generation"));
  }

  private void offer(String peerId) {
    // The peer is mapped before any async step; every callback checks current(), so callbacks from
    // a closed or replaced peer do nothing.
    Peer peer = new Peer();
    peers.put(peerId, peer);
    PeerConnection.RTCConfiguration configuration =
      new PeerConnection.RTCConfiguration(Collections.emptyList());
    configuration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
    peer.pc = factory.createPeerConnection(configuration, new PeerConnection.Observer() {
      @Override public void onIceCandidate(IceCandidate candidate) {
        serial.post(() -> {
          try {
            sendSignal(peerId, new JSONObject().put("candidate",
              new JSONObject().put("candidate", candidate.sdp)
                .put("sdpMid", candidate.sdpMid)
                .put("sdpMLineIndex", candidate.sdpMLineIndex)));
          } catch (Exception error) { closePeer(peerId); }
        });
      }
      @Override public void onIceConnectionChange(PeerConnection.IceConnectionState state) {
        serial.post(() -> {
          if (!current(peerId, peer)) return;
          if (state == PeerConnection.IceConnectionState.FAILED) {
            closePeer(peerId);
            status = "SS 已连接，画面传输失败：请检查热点隔离或防火墙";
          } else if (state == PeerConnection.IceConnectionState.CONNECTED
            || state == PeerConnection.IceConnectionState.COMPLETED) {
            status = "手机画面传输已连接 · 仅观看";
          }
        });
      }
      // Data channels opened by the remote side are closed at once; the session is video only.
      @Override public void onDataChannel(DataChannel channel) {
        channel.close();
        channel.dispose();
      }
      @Override public void onSignalingChange(PeerConnection.SignalingState state) {}
      @Override public void onIceConnectionReceivingChange(boolean receiving) {}
      @Override public void onIceGatheringChange(PeerConnection.IceGatheringState state) {}
      @Override public void onIceCandidatesRemoved(IceCandidate[] candidates) {}
      @Override public void onAddStream(MediaStream stream) {}
      @Override public void onRemoveStream(MediaStream stream) {}
      @Override public void onRenegotiationNeeded() {}
    });
    if (peer.pc == null) { peers.remove(peerId); return; }
    // Caps every encoding at 2.5 Mbps and 24 fps, matching the capture frame rate.
    RtpSender sender = peer.pc.addTrack(track, Collections.singletonList("ss-screen"));
    RtpParameters parameters = sender.getParameters();
    for (RtpParameters.Encoding encoding : parameters.encodings) {
      encoding.maxBitrateBps = 2_500_000;
      encoding.maxFramerate = 24;
    }
    sender.setParameters(parameters);
    // Offer chain: create, post, set local description, post, then send; a failure at either SDP
    // step closes the peer.
    peer.pc.createOffer(new SdpAdapter(() -> closePeer(peerId)) {
      @Override public void onCreateSuccess(SessionDescription description) {
        serial.post(() -> {
          if (!current(peerId, peer)) return;
          peer.pc.setLocalDescription(new SdpAdapter(() -> closePeer(peerId)) {
            @Override public void onSetSuccess() {
              serial.post(() -> {
                try {
                  if (!current(peerId, peer)) return;
                  sendSignal(peerId, new JSONObject().put("description", new JSONObject()
                    .put("type", "offer").put("sdp", description.description)));
                } catch (Exception error) { closePeer(peerId); }
              });
            }
          }, description);
        });
      }
    }, new MediaConstraints());
  }

  /**
   * True only while the share runs and the map still holds this exact Peer instance for the ID.
   */
  private boolean current(String peerId, Peer peer) {
    return !ended && peers.get(peerId) == peer;
  }

  private void receive(JSONObject message) throws JSONException {
    String peerId = message.getString("peerId");
    Peer peer = peers.get(peerId);
    if (peer == null) return;
    if (message.has("description")) {
      JSONObject description = message.getJSONObject("description");
      String sdp = description.getString("sdp");
      // Only answers are accepted, and an answer with an application m-section is rejected by
      // closing the peer.
      if (!description.optString("type").equals("answer") || sdp.contains("m=application")) {
        closePeer(peerId);
        return;
      }
      peer.pc.setRemoteDescription(new SdpAdapter(() -> closePeer(peerId)) {
        @Override public void onSetSuccess() {
          serial.post(() -> {
            if (!current(peerId, peer)) return;
            peer.remote = true;
            // Candidates that arrived before the remote description are applied now, in arrival
            // order.
            for (IceCandidate deferred : peer.pending) peer.pc.addIceCandidate(deferred);
            peer.pending.clear();
            status = "正在建立局域网画面传输…";
          });
        }
      }, new SessionDescription(SessionDescription.Type.ANSWER, sdp));
      return;
    }
    // A null candidate is ignored; candidates for an unknown peer were already dropped above.
    if (message.has("candidate") && !message.isNull("candidate")) {
      JSONObject candidate = message.getJSONObject("candidate");
      IceCandidate value = new IceCandidate(
        candidate.optString("sdpMid", null),
        candidate.optInt("sdpMLineIndex", 0),
        candidate.getString("candidate"));
      // Before the remote answer, candidates are buffered up to 128; any beyond that are dropped.
      if (peer.remote) peer.pc.addIceCandidate(value);
      else if (peer.pending.size() < 128) peer.pending.add(value);
    }
  }

  private void sendSignal(String peerId, JSONObject signal) throws JSONException {
    // Signals for peers already removed or after end are silently dropped.
    if (!ended && peers.containsKey(peerId)) {
      this.signal.send("signal", signal.put("peerId", peerId)
        .put("sourceId", sourceId).put("generation", generation));
    }
  }

  private void closePeer(String peerId) {
    // Removing the peer first makes current() false for its pending callbacks before the
    // connection closes.
    Peer peer = peers.remove(peerId);
    if (peer != null && peer.pc != null) {
      peer.pc.close();
      peer.pc.dispose();
    }
  }

  private void end(String reason) {
    if (ended) return;
    ended = true;
    status = reason;
    if (signal != null) {
      try {
        // source.stop is sent only if the server assigned a sourceId; send errors are ignored so
        // teardown continues.
        if (sourceId != null) signal.send("source.stop", new JSONObject()
          .put("sourceId", sourceId).put("generation", generation));
      } catch (Exception ignored) {}
      signal.close();
    }
    // Iterates over a copy because closePeer removes entries from the map.
    for (String peerId : new ArrayList<>(peers.keySet())) closePeer(peerId);
    // The capturer stops before its track and source are disposed, and the factory is disposed
    // after the objects it created.
    if (capturer != null) {
      try { capturer.stopCapture(); } catch (Exception ignored) {}
      capturer.dispose();
    }
    if (track != null) track.dispose();
    if (videoSource != null) videoSource.dispose();
    if (texture != null) texture.dispose();
    if (factory != null) factory.dispose();
    if (egl != null) egl.release();
    stopForeground(STOP_FOREGROUND_REMOVE);
    stopSelf();
  }

  @Override public void onDestroy() {
    // end is posted so it runs after queued work, then active and activeSystemPicker are reset and
    // the looper quits.
    if (serial != null) serial.post(() -> {
      end("已停止分享");
      active = false;
      activeSystemPicker = false;
      thread.quitSafely();
    });
    super.onDestroy();
  }

  @Override public IBinder onBind(Intent intent) { return null; }

  /**
   * Per-peer state: remote becomes true once the answer is applied, and pending holds the
   * candidates received before that.
   */
  private final class Peer {
    PeerConnection pc;
    boolean remote;
    final List<IceCandidate> pending = new ArrayList<>();
  }

  /**
   * Base SDP observer: failures post the given runnable to the serial thread, and subclasses
   * override only the success they expect.
   */
  private class SdpAdapter implements SdpObserver {
    private final Runnable failure;
    SdpAdapter(Runnable failure) { this.failure = failure; }
    @Override public void onCreateSuccess(SessionDescription description) {}
    @Override public void onSetSuccess() {}
    @Override public void onCreateFailure(String value) { serial.post(failure); }
    @Override public void onSetFailure(String value) { serial.post(failure); }
  }
}
