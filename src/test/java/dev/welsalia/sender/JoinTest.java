/*
 * Drives JoinActivity against a local Console through Host. The tests cover the manual join's
 * field checks, a wrong and then a right code, leaving both after pairing and after the room is
 * ready, the console closing the room, and invitations taken from the clipboard or from an opened
 * link. Each test gets a fresh console. tearDown shuts it down and clears SsCaptureService.active,
 * which the last test sets.
 */
package dev.welsalia.sender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import dev.welsalia.connect.SsCaptureService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class JoinTest {
  private static final String INVITE = "welsalia://join?host=http%3A%2F%2F192.168.137.1%3A8770&code=246810";
  /**
   * 3600_000 ms is one hour, so credentials do not expire during a test.
   */
  private final Host host = new Host(3600_000);
  private final ActivityController<JoinActivity> controller = Robolectric.buildActivity(JoinActivity.class).setup();
  private final JoinActivity activity = controller.get();

  public JoinTest() throws Exception {}

  @After public void tearDown() throws Exception {
    SsCaptureService.active = false;
    host.console.shutdown();
  }

  private String status() {
    return activity.<TextView>findViewById(R.id.status).getText().toString();
  }

  /**
   * The confirmation shows the invitation's normalized origin as its message. Dismissing the
   * dialog means the next check sees only a newly shown one.
   */
  private void assertConfirmDialog() {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog.isShowing());
    assertEquals("加入此演示？", shadowOf(dialog).getTitle().toString());
    assertEquals("http://192.168.137.1:8770", shadowOf(dialog).getMessage().toString());
    dialog.dismiss();
  }

  @Test public void manualJoinChecksItsFieldsAndTheCode() throws Exception {
    // The ftp scheme fails in SsEndpoint.normalize, and that message is set as the host field's
    // error.
    EditText[] fields = Host.manualJoin(activity, "ftp://127.0.0.1", "123456");
    assertEquals("地址格式应为 http://主机:端口，不带路径或参数。", fields[0].getError().toString());
    fields = Host.manualJoin(activity, host.console.origin(), "12345");
    assertEquals("请输入六位数字", fields[1].getError().toString());
    // A field error leaves the dialog open instead of starting a join.
    assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

    // Builds a different six-digit code: for code 123456 it gives 100000 + 123457 = 223457. The
    // result always stays between 100000 and 999999.
    String wrong = String.valueOf(100000 + (Integer.parseInt(host.console.code()) + 1) % 900000);
    Host.manualJoin(activity, host.console.origin(), wrong);
    Host.await(() -> status().equals("配对码不正确，请核对主控台上显示的六位数字。"));
    // After a refused code, both join buttons are enabled again.
    assertTrue(activity.findViewById(R.id.scan).isEnabled() && activity.findViewById(R.id.manual).isEnabled());

    Host.manualJoin(activity, host.console.origin(), host.console.code());
    Host.await(() -> status().equals("已连接主控台。选好分享范围后，由安卓系统确认授权。"));
    assertEquals(View.VISIBLE, activity.findViewById(R.id.share_panel).getVisibility());
    assertEquals("主控地址  " + host.console.origin(), activity.<TextView>findViewById(R.id.room).getText().toString());
    // Leaving the room returns to the join panel with the initial prompt.
    activity.findViewById(R.id.leave).performClick();
    assertEquals(View.VISIBLE, activity.findViewById(R.id.join_panel).getVisibility());
    assertEquals("扫描主控二维码加入演示。", status());
    // The next manual join starts from the last host.
    assertEquals(host.console.origin(), Host.openManualJoin(activity)[0].getText().toString());

    // Leaving after pairing, before the room reports ready, frees the join buttons.
    Host.manualJoin(activity, host.console.origin(), host.console.code());
    // Runs only what is due, without the clock's refresh ticks, until pairing's result lands.
    for (int i = 0; i < 10_000 && activity.<TextView>findViewById(R.id.room).length() == 0; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(1);
    }
    // Leaving here happens after pairing's result has landed but before the room reports ready.
    activity.findViewById(R.id.leave).performClick();
    // Two phone connections so far: one from the earlier join and one from this pairing.
    Host.await(() -> host.count("phone connected") == 2);
    Host.await(() -> activity.findViewById(R.id.scan).isEnabled() && activity.findViewById(R.id.manual).isEnabled());
  }

  @Test public void consoleClosingTheRoomReturnsToTheJoinPanel() {
    Host.manualJoin(activity, host.console.origin(), host.console.code());
    Host.await(() -> status().startsWith("已连接主控台"));
    // The console's closing reason is shown to the user word for word.
    host.console.closeRoom("主控台已关闭，本次演示结束。");
    Host.await(() -> status().equals("主控台已关闭，本次演示结束。"));
    assertEquals(View.VISIBLE, activity.findViewById(R.id.join_panel).getVisibility());
  }

  @Test public void pastedAndOpenedLinksAskToJoin() {
    ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
    // With the clipboard empty, paste only shows a hint.
    activity.findViewById(R.id.paste).performClick();
    assertEquals("请先复制主控台的邀请链接，再点「粘贴邀请链接」。", status());
    // This link's loopback host is refused by Invitation.parse, so the generic invitation message
    // appears.
    clipboard.setPrimaryClip(ClipData.newPlainText("invite", "welsalia://join?host=http://127.0.0.1:8770&code=246810"));
    activity.findViewById(R.id.paste).performClick();
    assertEquals("请扫描流幕主控台的邀请二维码，或粘贴它生成的邀请链接。", status());
    clipboard.setPrimaryClip(ClipData.newPlainText("invite", INVITE));
    activity.findViewById(R.id.paste).performClick();
    assertConfirmDialog();

    Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(INVITE));
    // A separate activity opened with the link as its launching intent also asks to confirm.
    Robolectric.buildActivity(JoinActivity.class, link).setup();
    assertConfirmDialog();
    // While a share is marked active, a new link delivered to the running activity is turned away
    // instead of asking.
    SsCaptureService.active = true;
    controller.newIntent(link);
    assertEquals("请先结束当前分享，再加入另一场演示。", status());
  }
}
