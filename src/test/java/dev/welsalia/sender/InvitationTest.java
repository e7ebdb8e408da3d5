/*
 * Checks the two address gates. SsEndpoint.normalize must accept only a bare http origin and give
 * a non-empty message for each refusal. Invitation.parse must accept only a join link with one
 * network host and a six-digit code, and every refusal must carry the same user-facing sentence.
 */
package dev.welsalia.sender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import dev.welsalia.connect.SsEndpoint;

import org.junit.Test;

/** The rules that every scanned, pasted, opened or typed address passes through. */
public class InvitationTest {
  @Test public void endpointIsAnHttpOriginWithoutPathOrQuery() {
    // Surrounding spaces and the trailing slash are dropped, and the port is kept.
    assertEquals("http://192.168.1.5:8770", SsEndpoint.normalize("  http://192.168.1.5:8770/ "));
    // The scheme matches without regard to case but is rewritten as lowercase http.
    assertEquals("http://console.local", SsEndpoint.normalize("HTTP://console.local"));
    // The bad inputs are, in order: null, blank, no scheme, https, a path, a query, a fragment,
    // user info and a missing host. Each must throw with a message.
    for (String bad : new String[] {null, " ", "192.168.1.5:8770", "https://192.168.1.5", "http://192.168.1.5/join",
        "http://192.168.1.5?x=1", "http://192.168.1.5#top", "http://me@192.168.1.5", "http://:8770"}) {
      try {
        SsEndpoint.normalize(bad);
        fail(bad);
      } catch (IllegalArgumentException expected) {
        assertFalse(bad, expected.getMessage().isEmpty());
      }
    }
  }

  @Test public void invitationNeedsOneHostOnTheNetworkAndASixDigitCode() {
    // The encoded host is decoded and then normalized, losing its trailing slash. The code keeps
    // its leading zero because it is text.
    Invitation invitation = Invitation.parse(" welsalia://join?code=012345&host=http%3A%2F%2F10.0.0.2%3A8770%2F ");
    assertEquals("http://10.0.0.2:8770", invitation.origin);
    assertEquals("012345", invitation.code);
    String host = "host=http://10.0.0.2:8770";
    // The bad links include a wrong scheme or action, a path, a fragment, a trailing or valueless
    // parameter, a repeated or extra parameter, a five-digit code, an https, named or loopback
    // host, broken percent-encoding and an overlong link.
    for (String bad : new String[] {null, "https://join?" + host + "&code=012345", "welsalia://open?" + host + "&code=012345",
        "welsalia://join/x?" + host + "&code=012345", "welsalia://join?" + host + "&code=012345#x", "welsalia://join",
        "welsalia://join?" + host + "&code=012345&", "welsalia://join?" + host + "&code", "welsalia://join?" + host + "&" + host + "&code=012345",
        "welsalia://join?" + host + "&code=012345&room=1", "welsalia://join?" + host + "&code=01234",
        "welsalia://join?host=https://10.0.0.2&code=012345", "welsalia://join?host=http://console.local&code=012345",
        "welsalia://join?host=http://127.0.0.1:8770&code=012345", "welsalia://join?host=http%zz&code=012345",
        "welsalia://join?" + host + "&code=012345&x=" + "a".repeat(2048)}) {
      try {
        Invitation.parse(bad);
        fail(bad);
      } catch (IllegalArgumentException expected) {
        assertEquals("请扫描流幕主控台的邀请二维码，或粘贴它生成的邀请链接。", expected.getMessage());
      }
    }
  }
}
