package dev.welsalia.connect;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The WebSocket to the console's room. The console's first message, {@code ready}, carries the
 * room generation; every other message goes to the listener. The listener hears nothing after
 * close, and onClosed at most once.
 */
public final class SsSignalClient {
  public interface Listener {
    void onReady(String generation);

    void onMessage(JSONObject message);

    /** The reason is a sentence that can be shown to the user. */
    void onClosed(String reason);
  }

  private static final OkHttpClient SOCKETS = SsPairing.HTTP.newBuilder().pingInterval(15, TimeUnit.SECONDS).build();
  private final Request request;
  private final Listener listener;
  private WebSocket socket;
  private volatile boolean ready;
  private volatile boolean closed;

  public SsSignalClient(String endpoint, JSONObject credentials, Listener listener) {
    String token = credentials.optString("token");
    if (token.isEmpty()) throw new IllegalArgumentException("token");
    request = new Request.Builder().url(SsEndpoint.normalize(endpoint) + "/signal")
      .header("Authorization", "Bearer " + token).build();
    this.listener = listener;
  }

  public synchronized void connect() {
    if (socket != null || closed) return;
    socket = SOCKETS.newWebSocket(request, new WebSocketListener() {
      @Override public void onMessage(WebSocket webSocket, String text) {
        if (closed) return;
        JSONObject message;
        try {
          message = new JSONObject(text);
        } catch (JSONException error) {
          return;
        }
        if (message.optString("type").equals("ready")) {
          ready = true;
          listener.onReady(message.optString("generation"));
        } else {
          listener.onMessage(message);
        }
      }

      @Override public void onClosing(WebSocket webSocket, int code, String reason) {
        webSocket.close(1000, null);
        finish(reason.isEmpty() ? "主控台已结束本次演示。" : reason);
      }

      @Override public void onFailure(WebSocket webSocket, Throwable error, Response response) {
        finish(response != null && response.code() == 401
          ? "本次加入已失效，请重新扫码加入。"
          : "与主控台的连接已断开，请确认主控仍在运行后重新加入。");
      }
    });
  }

  public boolean isReady() {
    return ready && !closed;
  }

  /** Queues the payload with its type; false when the socket is not open or is closing. */
  public boolean send(String type, JSONObject payload) {
    WebSocket current;
    synchronized (this) {
      current = socket;
    }
    if (current == null || closed) return false;
    try {
      return current.send(payload.put("type", type).toString());
    } catch (JSONException error) {
      return false;
    }
  }

  public void close() {
    WebSocket current;
    synchronized (this) {
      closed = true;
      ready = false;
      current = socket;
    }
    if (current != null) current.close(1000, null);
  }

  private void finish(String reason) {
    synchronized (this) {
      if (closed) return;
      closed = true;
      ready = false;
    }
    listener.onClosed(reason);
  }
}
