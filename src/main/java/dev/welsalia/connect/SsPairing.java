package dev.welsalia.connect;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/** Pairs with the console over HTTP: the six-digit code is traded for the room credentials. */
public final class SsPairing {
  static final OkHttpClient HTTP = new OkHttpClient.Builder()
    .connectTimeout(8, TimeUnit.SECONDS)
    .readTimeout(10, TimeUnit.SECONDS)
    .build();
  private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
  private static final String UNREADABLE = "主控台的回应无法识别，请确认地址是否正确。";

  private SsPairing() {}

  /**
   * Blocks until the console answers. Returns its credentials ({@code token}, {@code expiresAt});
   * a refusal throws with the console's own message, other failures with a message for the user.
   */
  public static JSONObject pair(String origin, String pin, String deviceName, String instance) throws IOException {
    JSONObject reply;
    int code;
    try {
      String body = new JSONObject().put("code", pin).put("deviceName", deviceName).put("instance", instance).toString();
      Request request = new Request.Builder().url(SsEndpoint.normalize(origin) + "/pair")
        .post(RequestBody.create(body, JSON)).build();
      try (Response response = HTTP.newCall(request).execute()) {
        code = response.code();
        reply = new JSONObject(response.body().string());
      }
    } catch (IOException error) {
      throw new IOException("无法连接主控台，请确认地址，并让手机和电脑处于同一网络。", error);
    } catch (JSONException error) {
      throw new IOException(UNREADABLE, error);
    }
    if (code != 200) throw new IOException(reply.optString("message", "主控台拒绝了加入请求（" + code + "）。"));
    if (reply.optString("token").isEmpty()) throw new IOException(UNREADABLE);
    return reply;
  }
}
