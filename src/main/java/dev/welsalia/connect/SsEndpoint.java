package dev.welsalia.connect;

import java.net.URI;
import java.net.URISyntaxException;

/** The console's origin: an http:// address with a host and an optional port, nothing more. */
public final class SsEndpoint {
  private SsEndpoint() {}

  /**
   * Trims the value and returns it as {@code http://host[:port]} without a trailing slash. A
   * scheme other than http, user info, a path, a query or a fragment is refused with a message
   * for the host field. The address range is not judged here.
   */
  public static String normalize(String raw) {
    String value = raw == null ? "" : raw.trim();
    if (value.isEmpty()) throw new IllegalArgumentException("请输入主控台地址，例如 http://192.168.137.1:8770");
    try {
      URI uri = new URI(value);
      String path = uri.getRawPath();
      if ("http".equalsIgnoreCase(uri.getScheme()) && uri.getHost() != null && uri.getRawUserInfo() == null
          && (path == null || path.isEmpty() || path.equals("/"))
          && uri.getRawQuery() == null && uri.getRawFragment() == null) {
        return "http://" + uri.getHost() + (uri.getPort() == -1 ? "" : ":" + uri.getPort());
      }
    } catch (URISyntaxException ignored) {
      // Falls through to the message below.
    }
    throw new IllegalArgumentException("地址格式应为 http://主机:端口，不带路径或参数。");
  }
}
