/*
 * Robolectric tests of SsCaptureService. The service is started the way the join screen starts it,
 * through SsCaptureLaunch.start, and is driven by running the main looper. The scale helper is
 * checked directly. A MockWebServer WebSocket plays the room, to show that nothing is sent before
 * ready. A real local Console reached through Host checks the first registered geometry and the
 * notification's stop action. Because the active flag is static and read by other test classes,
 * tearDown clears it.
 */
package dev.welsalia.connect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import dev.welsalia.sender.Host;

import java.net.InetAddress;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The service's rules: when a source may register, which frames count, and how frames are sized. */
@RunWith(RobolectricTestRunner.class)
public class SsCaptureServiceTest {
  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
  private ServiceController<SsCaptureService> service;

  /**
   * Destroys the service built by share and resets the static SsCaptureService.active flag, so
   * later tests start with no share active.
   */
  @After public void tearDown() {
    if (service != null) service.destroy();
    SsCaptureService.active = false;
  }

  /** Starts the share as the join screen does once consent is given; frames wait for the main looper. */
  private void share(String endpoint, JSONObject credentials, boolean systemPicker) {
    SsCaptureLaunch.start(activity, Activity.RESULT_OK, new Intent(), endpoint, credentials, "Pixel", "安卓分享", systemPicker);
    // Takes the service intent that SsCaptureLaunch.start queued on the application. It runs that
    // intent through create and one start command, as the system would.
    service = Robolectric.buildService(SsCaptureService.class, shadowOf(activity.getApplication()).getNextStartedService())
      .create().startCommand(0, 1);
  }

  /**
   * The longer side is capped and odd sides become even: 2560x1440 halves to 1280x720, 801x601
   * gives 800x600, and 1x1 rounds up to 2x2.
   */
  @Test public void scaleCapsTheLongerSideAndKeepsSidesEven() {
    assertArrayEquals(new int[] {1280, 720}, SsCaptureService.scale(2560, 1440));
    assertArrayEquals(new int[] {720, 1280}, SsCaptureService.scale(1440, 2560));
    assertArrayEquals(new int[] {800, 600}, SsCaptureService.scale(801, 601));
    assertArrayEquals(new int[] {2, 2}, SsCaptureService.scale(1, 1));
  }

  @Test public void registrationWaitsForTheReadySignal() throws Exception {
    BlockingQueue<String> received = new LinkedBlockingQueue<>();
    BlockingQueue<WebSocket> phone = new LinkedBlockingQueue<>();
    MockWebServer room = new MockWebServer();
    room.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
      @Override public void onOpen(WebSocket socket, Response response) { phone.add(socket); }
      @Override public void onMessage(WebSocket socket, String text) { received.add(text); }
    }));
    // Port 0 binds a free local port; the share's endpoint is then built from getPort.
    room.start(InetAddress.getByName("127.0.0.1"), 0);
    share("http://127.0.0.1:" + room.getPort(), new JSONObject().put("token", "t"), false);
    WebSocket socket = phone.poll(10, TimeUnit.SECONDS);
    // Runs a second of main-looper time, so any frame the service had queued is handled before the
    // check that nothing was sent.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertNull(received.poll(300, TimeUnit.MILLISECONDS));
    // Sends the room's first message; only after this may the service register a source.
    socket.send("{\"type\":\"ready\",\"generation\":\"g1\"}");
    Host.await(() -> !received.isEmpty());
    JSONObject register = new JSONObject(received.poll());
    assertEquals("source.register", register.getString("type"));
    // 320 is the portrait width of the default test screen, the same 320x470 geometry that
    // ShareTest sees.
    assertEquals(320, register.getJSONObject("source").getJSONObject("geometry").getInt("width"));
    room.shutdown();
  }

  @Test public void pickerRegistersOnceAFrameOfTheReportedContentSizeArrives() throws Exception {
    Host host = new Host(3600_000);
    // Pairs for real with the local console, then shares with the system picker on, so
    // registration has to wait for a frame of the reported content size.
    share(host.console.origin(), SsPairing.pair(host.console.origin(), host.console.code(), "Pixel", "i"), true);
    long deadline = System.currentTimeMillis() + 10_000;
    while (host.count("phone connected") == 0 && System.currentTimeMillis() < deadline) Thread.sleep(10);
    // Ready, but no frame yet: no registration.
    Thread.sleep(300);
    assertEquals(0, host.count("source.register"));
    // The content turns landscape before the first frame: frames still of the portrait size are skipped.
    RuntimeEnvironment.setQualifiers("+land");
    Host.await(() -> host.count("source.register") == 1);
    // The source registers at 470x320, the landscape size, which shows that the stale portrait
    // frames were never used.
    assertEquals(1, host.count("source.register Pixel 470x320 version 1"));
    // The notification's stop action ends the share.
    shadowOf(service.get()).getLastForegroundNotification().actions[0].actionIntent.send();
    // The notification's stop PendingIntent queues a STOP start of the service. That intent is fed
    // back as start command 2.
    service.withIntent(shadowOf(activity.getApplication()).getNextStartedService()).startCommand(0, 2);
    Host.await(() -> host.count("source.stop") == 1);
    host.console.shutdown();
  }
}
