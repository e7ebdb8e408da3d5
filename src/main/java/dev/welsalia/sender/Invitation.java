/*
 * Turns an invitation link into a normalized origin and a six-digit code. parse is the only way to
 * build an Invitation, and any rejected or malformed input ends as an IllegalArgumentException
 * with one fixed message.
 */
package dev.welsalia.sender;

import dev.welsalia.connect.SsEndpoint;

import java.net.URI;
import java.net.URLDecoder;

final class Invitation {
    final String origin;
    final String code;

    private Invitation(String origin, String code) {
        this.origin = origin;
        this.code = code;
    }

    static Invitation parse(String raw) {
        try {
            // Null input and input over 2048 characters are rejected before any parsing.
            if (raw == null || raw.length() > 2048) throw new IllegalArgumentException();
            URI uri = new URI(raw.trim());
            if (!"welsalia".equals(uri.getScheme()) ||
                    !"join".equals(uri.getRawAuthority()) ||
                    !uri.getRawPath().isEmpty() || uri.getRawFragment() != null || uri.getRawQuery() == null) {
                throw new IllegalArgumentException();
            }
            // Each of "host" and "code" must appear exactly once; any other parameter is rejected.
            String host = null, code = null;
            // The -1 limit keeps empty segments, so a trailing or doubled & fails the check below.
            for (String part : uri.getRawQuery().split("&", -1)) {
                int assign = part.indexOf('=');
                // Rejects a part with no '=' (-1) or an empty key (0).
                if (assign < 1) throw new IllegalArgumentException();
                String key = part.substring(0, assign);
                String value = URLDecoder.decode(part.substring(assign + 1), "UTF-8");
                if (key.equals("host") && host == null) host = value;
                else if (key.equals("code") && code == null) code = value;
                else throw new IllegalArgumentException();
            }
            if (host == null || !host.startsWith("http://") || code == null || !code.matches("[0-9]{6}")) {
                throw new IllegalArgumentException();
            }
            URI normalized = new URI(SsEndpoint.normalize(host));
            String ip = normalized.getHost();
            // The normalized host must be four dot-separated digit groups not starting with 127.,
            // so names such as localhost fail.
            if (ip == null || !ip.matches("[0-9]+(\\.[0-9]+){3}") || ip.startsWith("127.")) throw new IllegalArgumentException();
            return new Invitation(normalized.toString(), code);
        } catch (Exception ignored) {
            // The cause is dropped, so callers see only this message.
            throw new IllegalArgumentException("请扫描流幕主控台的邀请二维码，或粘贴它生成的邀请链接。");
        }
    }
}
