/*
 * End-to-end tests of joining and sharing against a local Console through Host. They cover the
 * manual join, the choice of share scope, the notification permission question, the consent
 * screen's intent, and the capture service's registration, geometry update and stop. The service
 * is built by hand from the intent that SsCaptureLaunch queued. Results are checked by counting
 * console events by prefix. The second test uses a five-second token lifetime to reach the expired
 * path.
 */
package dev.welsalia.sender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import dev.welsalia.connect.SsCaptureService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

/** Joining the console by hand, then sharing the screen to it. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
  /**
   * The extra that carries a MediaProjectionConfig in the consent intent. It is present only when
   * SsCaptureLaunch.consent passed the default-display config.
   */
  private static final String PROJECTION_CONFIG = "android.media.projection.extra.EXTRA_MEDIA_PROJECTION_CONFIG";
  private Host host;
  private final JoinActivity activity = Robolectric.buildActivity(JoinActivity.class).setup().get();
  private final ShadowActivity shadow = shadowOf(activity);

  @After public void tearDown() throws Exception {
    SsCaptureService.active = false;
    host.console.shutdown();
  }

  private String text(int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  private void join(String origin, String code) {
    Host.manualJoin(activity, origin, code);
    Host.await(() -> text(R.id.status).startsWith("已连接主控台"));
  }

  /** Clicks share and answers a new notification question; returns the consent screen's intent. */
  private Intent requestShare() {
    // Kept so the next check can tell, by object identity, whether clicking share asked a new
    // question.
    ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
    activity.findViewById(R.id.share).performClick();
    if (shadow.getLastRequestedPermission() != asked) {
      assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadow.getLastRequestedPermission().requestedPermissions[0]);
      // Notifications are denied, yet sharing still goes on to the consent screen, as the next
      // line expects.
      activity.onRequestPermissionsResult(shadow.getLastRequestedPermission().requestCode,
          new String[] {Manifest.permission.POST_NOTIFICATIONS}, new int[] {PackageManager.PERMISSION_DENIED});
    }
    return shadow.getNextStartedActivityForResult().intent;
  }

  @Test public void shareFromConsentToStop() throws Exception {
    host = new Host(3600_000);
    join(host.console.origin(), host.console.code());
    // Full screen turns the system picker off, so the consent intent carries a default-display
    // config.
    activity.findViewById(R.id.full).performClick();
    shadow.receiveResult(requestShare(), Activity.RESULT_OK, new Intent());
    // Builds the service from the intent that SsCaptureLaunch.start queued once consent succeeded.
    ServiceController<SsCaptureService> service = Robolectric.buildService(
        SsCaptureService.class, shadowOf(activity.getApplication()).getNextStartedService()).create().startCommand(0, 1);
    Host.await(() -> text(R.id.status).equals("手机画面传输已连接 · 仅观看"));
    assertEquals("本次分享", text(R.id.title));
    // The device name is Build.MODEL. 320x470 is the portrait geometry, and the first registration
    // is version 1.
    assertEquals(1, host.count("source.register " + android.os.Build.MODEL + " 320x470 version 1"));

    RuntimeEnvironment.setQualifiers("+land");
    // The test calls onConfigurationChanged itself; the service answers with a geometry update
    // whose version is raised to 2.
    service.get().onConfigurationChanged(new Configuration());
    Host.await(() -> host.count("source.geometry 470x320 version 2") == 1);

    Notification notice = shadowOf(service.get()).getLastForegroundNotification();
    assertEquals(R.drawable.ic_stage_notification, notice.getSmallIcon().getResId());
    assertEquals(JoinActivity.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
    // The notification's first action carries the STOP action.
    assertEquals(SsCaptureService.STOP, shadowOf(notice.actions[0].actionIntent).getSavedIntent().getAction());
    activity.findViewById(R.id.stop).performClick();
    // The stop button starts the service with STOP; that intent is fed in as start command 2.
    service.withIntent(shadowOf(activity.getApplication()).getNextStartedService()).startCommand(0, 2);
    Host.await(() -> host.count("source.stop") == 1);
    service.destroy();
    // The room is rejoined quietly: the phone connects a third time.
    Host.await(() -> text(R.id.status).equals("已停止分享") && host.count("phone connected") == 3);
    assertEquals("准备分享", text(R.id.title));
  }

  @Test public void scopeConsentCancelledThenCredentialsExpire() throws Exception {
    // A 5000 ms token lifetime lets the sleep at the end outlast the credentials.
    host = new Host(5000);
    join(host.console.origin(), host.console.code());
    // From API 34 app-only is the default: the system picker decides, with no display forced.
    assertTrue(activity.<RadioButton>findViewById(R.id.picker).isChecked());
    assertEquals("下一步在系统窗口选择要展示的应用。如果只出现整屏选项，可点取消。", text(R.id.scope_hint));
    Intent consent = requestShare();
    // With the picker chosen, no config extra is added, so the system picker decides the scope.
    assertFalse(consent.hasExtra(PROJECTION_CONFIG));
    shadow.receiveResult(consent, Activity.RESULT_CANCELED, null);
    assertEquals("尚未开始分享。准备好后可以重新选择。", text(R.id.status));

    activity.findViewById(R.id.full).performClick();
    assertEquals("切换后的应用和通知也可能显示在演示屏上。", text(R.id.scope_hint));
    // The notification question is asked once only.
    ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
    consent = requestShare();
    // The same non-null request object means that no second permission question was asked.
    assertTrue(asked != null && asked == shadow.getLastRequestedPermission());
    assertTrue(consent.hasExtra(PROJECTION_CONFIG));
    shadow.receiveResult(consent, Activity.RESULT_CANCELED, null);
    // A cancelled consent leaves share enabled, so the user can try again.
    assertTrue(activity.findViewById(R.id.share).isEnabled());

    // Waits out the full 5000 ms token lifetime.
    Thread.sleep(5000);
    activity.findViewById(R.id.share).performClick();
    // Sharing with expired credentials returns to the join panel, and no share becomes active.
    assertEquals("本次加入已过期，请重新扫码。", text(R.id.status));
    assertEquals(View.VISIBLE, activity.findViewById(R.id.join_panel).getVisibility());
    assertFalse(SsCaptureService.active);
  }
}
