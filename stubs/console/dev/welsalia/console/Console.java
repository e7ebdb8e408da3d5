/*
 * Stand-in for the presenter's console, the desktop program that the phone joins. A small working
 * console on OkHttp's MockWebServer: it makes a six-digit code, pairs phones (POST /pair), serves
 * the room's signalling (WebSocket /signal), asks for its own viewer, answers the phone's offers,
 * and prints each event. It shows no video.
 */
package dev.welsalia.console;

import java.io.IOException;
import java.net.InetAddress;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONException;
import org.json.JSONObject;

public final class Console {
  private final MockWebServer server = new MockWebServer();
  private final Consumer<String> log;
  /** How long a pairing's token lets the phone into the room. */
  private final long tokenLifetime;
  private final String code = String.format("%06d", new SecureRandom().nextInt(1_000_000));
  private final Map<String, Long> tokens = new ConcurrentHashMap<>();
  private final Set<WebSocket> sockets = ConcurrentHashMap.newKeySet();
  private final AtomicInteger counter = new AtomicInteger();
  private String address;

  public Console(Consumer<String> log, long tokenLifetime) {
    this.log = log;
    this.tokenLifetime = tokenLifetime;
    server.setDispatcher(new Dispatcher() {
      @Override public MockResponse dispatch(RecordedRequest request) {
        if ("POST".equals(request.getMethod()) && "/pair".equals(request.getPath())) {
          return pair(request.getBody().readUtf8());
        }
        if ("/signal".equals(request.getPath())) {
          String authorization = request.getHeader("Authorization");
          Long expiresAt = authorization == null || !authorization.startsWith("Bearer ")
            ? null : tokens.get(authorization.substring(7));
          if (expiresAt == null || expiresAt < System.currentTimeMillis()) {
            log.accept("signalling refused: unknown or expired token");
            return new MockResponse().setResponseCode(401);
          }
          return new MockResponse().withWebSocketUpgrade(new Room());
        }
        return new MockResponse().setResponseCode(404);
      }
    });
  }

  /** Binds the given address; port 0 takes any free port. */
  public void start(String address, int port) throws IOException {
    this.address = address;
    server.start(InetAddress.getByName(address), port);
  }

  public String origin() {
    return "http://" + address + ":" + server.getPort();
  }

  public String code() {
    return code;
  }

  public String invitation() {
    return "welsalia://join?host=" + origin() + "&code=" + code;
  }

  /** Ends the room: every phone is told the reason and no token lets it back in. */
  public void closeRoom(String reason) {
    tokens.clear();
    for (WebSocket socket : sockets) socket.close(4000, reason);
    log.accept("room closed: " + reason);
  }

  public void shutdown() throws IOException {
    server.shutdown();
  }

  private MockResponse pair(String body) {
    try {
      JSONObject request = new JSONObject(body);
      String device = request.optString("deviceName");
      if (!code.equals(request.optString("code"))) {
        log.accept("pairing refused: wrong code from " + device);
        return json(403, object("message", "配对码不正确，请核对主控台上显示的六位数字。"));
      }
      String token = UUID.randomUUID().toString();
      long expiresAt = System.currentTimeMillis() + tokenLifetime;
      tokens.put(token, expiresAt);
      log.accept("paired: " + device + " (instance " + request.optString("instance") + ")");
      return json(200, object("token", token, "expiresAt", expiresAt));
    } catch (JSONException error) {
      return new MockResponse().setResponseCode(400);
    }
  }

  private static MockResponse json(int status, JSONObject body) {
    return new MockResponse().setResponseCode(status)
      .setHeader("Content-Type", "application/json; charset=utf-8").setBody(body.toString());
  }

  /** Builds the viewer's receive-only answer: one section for each video section of the offer. */
  static String answer(String offer) {
    StringBuilder sdp = new StringBuilder("v=0\r\no=- ").append(System.nanoTime())
      .append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
    for (String line : offer.split("\r\n")) {
      if (line.startsWith("m=video")) sdp.append(line).append("\r\nc=IN IP4 0.0.0.0\r\n");
      else if (line.startsWith("a=mid:")) sdp.append(line).append("\r\na=recvonly\r\n");
      else if (line.startsWith("a=rtpmap:")) sdp.append(line).append("\r\n");
    }
    return sdp.toString();
  }

  /** One phone's signalling connection; the room's generation is new for each. */
  private final class Room extends WebSocketListener {
    private final String generation = "g" + counter.incrementAndGet();
    private String sourceId;

    @Override public void onOpen(WebSocket socket, Response response) {
      sockets.add(socket);
      send(socket, object("type", "ready", "generation", generation));
      log.accept("phone connected, generation " + generation);
    }

    @Override public void onMessage(WebSocket socket, String text) {
      try {
        JSONObject message = new JSONObject(text);
        String type = message.getString("type");
        if (type.equals("source.register")) {
          JSONObject source = message.getJSONObject("source");
          sourceId = "source-" + counter.incrementAndGet();
          log.accept("source.register " + source.optString("title") + " " + size(source.getJSONObject("geometry")));
          send(socket, object("type", "source.registered", "requestId", message.optString("requestId"),
            "source", object("id", sourceId, "generation", generation)));
          send(socket, object("type", "peer.request", "peerId", "viewer-" + counter.incrementAndGet(),
            "sourceId", sourceId, "generation", generation));
          return;
        }
        if (!type.equals("source.geometry") && !type.equals("source.stop") && !type.equals("signal")) {
          refuse(socket, text, "bad_request");
        } else if (sourceId == null || !sourceId.equals(message.optString("sourceId"))
            || !generation.equals(message.optString("generation"))) {
          refuse(socket, text, "unknown_source");
        } else if (type.equals("source.geometry")) {
          log.accept("source.geometry " + size(message.getJSONObject("geometry")));
        } else if (type.equals("source.stop")) {
          log.accept("source.stop " + sourceId);
          sourceId = null;
        } else if (message.has("description")) {
          String peerId = message.getString("peerId");
          log.accept("offer for " + peerId);
          String answer = answer(message.getJSONObject("description").getString("sdp"));
          send(socket, object("type", "signal", "peerId", peerId, "sourceId", sourceId, "generation", generation,
            "description", object("type", "answer", "sdp", answer)));
          send(socket, object("type", "signal", "peerId", peerId, "sourceId", sourceId, "generation", generation,
            "candidate", object("candidate", "candidate:1 1 udp 2122260223 " + address + " 9 typ host",
              "sdpMid", "0", "sdpMLineIndex", 0)));
        } else {
          log.accept("candidate for " + message.optString("peerId") + ": " + message.optJSONObject("candidate"));
        }
      } catch (JSONException error) {
        refuse(socket, text, "bad_request");
      }
    }

    @Override public void onClosing(WebSocket socket, int code, String reason) {
      socket.close(1000, null);
    }

    @Override public void onClosed(WebSocket socket, int code, String reason) {
      sockets.remove(socket);
      log.accept("phone left, generation " + generation);
    }

    @Override public void onFailure(WebSocket socket, Throwable error, Response response) {
      sockets.remove(socket);
      log.accept("phone lost, generation " + generation + ": " + error);
    }

    private void refuse(WebSocket socket, String text, String code) {
      log.accept("refused (" + code + "): " + text);
      send(socket, object("type", "error", "code", code));
    }

    private String size(JSONObject geometry) {
      return geometry.optInt("width") + "x" + geometry.optInt("height") + " version " + geometry.optLong("version");
    }
  }

  private static void send(WebSocket socket, JSONObject message) {
    socket.send(message.toString());
  }

  /** A JSON object from name and value pairs. */
  private static JSONObject object(Object... pairs) {
    try {
      JSONObject value = new JSONObject();
      for (int i = 0; i < pairs.length; i += 2) value.put((String) pairs[i], pairs[i + 1]);
      return value;
    } catch (JSONException impossible) {
      throw new IllegalStateException(impossible);
    }
  }

  /** Arguments: the address to bind and advertise, and optionally the port (8770). */
  public static void main(String[] args) throws Exception {
    if (args.length < 1 || args[0].isEmpty()) {
      System.err.println("usage: Console ADDRESS [PORT]");
      System.exit(2);
    }
    Console console = new Console(System.out::println, TimeUnit.HOURS.toMillis(2));
    console.start(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 8770);
    System.out.println("host: " + console.origin());
    System.out.println("code: " + console.code());
    System.out.println("invitation: " + console.invitation());
    Runtime.getRuntime().addShutdownHook(new Thread(() -> console.closeRoom("主控台已关闭，本次演示结束。")));
    new CountDownLatch(1).await();
  }
}
