/*
 * Runs ScannerActivity the way the join screen's scan button launches it, using Robolectric's
 * camera shadow. One test feeds synthetic NV21 preview frames that hold QR codes: first a
 * non-invitation, then an invitation. It checks that the returned result opens the join
 * confirmation. The other test covers denied camera permission, no camera and cancel. returnToJoin
 * hands the scanner's result to JoinActivity by hand.
 */
package dev.welsalia.sender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
  private static final String INVITE = "welsalia://join?host=http://192.168.137.1:8770&code=246810";
  private final JoinActivity join = Robolectric.buildActivity(JoinActivity.class).setup().get();
  private Intent scan;

  /** The scanner as the join screen's scan button opens it. */
  private ActivityController<ScannerActivity> openScanner() {
    join.findViewById(R.id.scan).performClick();
    // The scan button starts the scanner for a result. The intent is kept so that returnToJoin can
    // answer that same request.
    scan = shadowOf(join).getNextStartedActivityForResult().intent;
    assertEquals(ScannerActivity.class.getName(), scan.getComponent().getClassName());
    return Robolectric.buildActivity(ScannerActivity.class, scan).setup();
  }

  /** Hands the scanner's result back to the join screen, as the system does when it finishes. */
  private void returnToJoin(ScannerActivity scanner) {
    ShadowActivity shadow = shadowOf(scanner);
    shadowOf(join).receiveResult(scan, shadow.getResultCode(), shadow.getResultIntent());
  }

  /** One NV21 preview frame showing the text as a QR code on white. */
  private static byte[] frame(String text, int width, int height) throws Exception {
    // The QR code fills a square three quarters of the shorter side, in the top-left corner; a
    // 640x480 frame gives 360.
    int side = Math.min(width, height) * 3 / 4;
    BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
    // NV21 is a full-size luma plane followed by half-size interleaved chroma, so a 640x480 frame
    // is 460800 bytes. 128 is neutral chroma, so the image is plain grey scale.
    byte[] data = new byte[width * height * 3 / 2];
    Arrays.fill(data, (byte) 128);
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        // Only luma bytes are written: dark modules become 0 and everything else 255, so the
        // chroma keeps 128.
        data[y * width + x] = (byte) (x < side && y < side && code.get(x, y) ? 0 : 255);
      }
    }
    return data;
  }

  @Test public void scansAnInvitationAfterAnotherCode() throws Exception {
    shadowOf(join.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    Camera.CameraInfo back = new Camera.CameraInfo();
    back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    back.orientation = 90;
    // Registers camera 0 as back-facing. The second test skips this, which is how it reaches the
    // no-camera path.
    ShadowCamera.addCameraInfo(0, back);
    ActivityController<ScannerActivity> controller = openScanner();
    ScannerActivity scanner = controller.get();
    scanner.surfaceCreated(scanner.<SurfaceView>findViewById(R.id.preview).getHolder());
    // The camera is read from the private field named camera by reflection, so renaming that field
    // breaks this test.
    Field opened = ScannerActivity.class.getDeclaredField("camera");
    opened.setAccessible(true);
    Camera camera = (Camera) opened.get(scanner);
    // Frames are built at the scanner's chosen preview size, so their byte count matches the
    // preview buffer.
    Camera.Size size = camera.getParameters().getPreviewSize();

    shadowOf(camera).invokePreviewCallback(frame("https://example.com/", size.width, size.height));
    TextView hint = scanner.findViewById(R.id.scanner_hint);
    // A readable QR code that is not an invitation only changes the hint; the scanner keeps
    // running.
    Host.await(() -> hint.getText().toString().equals("此二维码不是流幕邀请，请对准主控台的二维码。"));
    shadowOf(camera).invokePreviewCallback(frame(INVITE, size.width, size.height));
    Host.await(scanner::isFinishing);
    assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
    // The scanned text comes back unparsed in the invite extra; parsing happens in the join
    // screen.
    assertEquals(INVITE, shadowOf(scanner).getResultIntent().getStringExtra("invite"));
    returnToJoin(scanner);
    assertEquals("http://192.168.137.1:8770", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
  }

  @Test public void withoutCameraOrPermissionTheJoinScreenShowsAHint() {
    ScannerActivity scanner = openScanner().get();
    // A denied camera answer finishes the scanner, and the join screen then shows the permission
    // hint.
    scanner.onRequestPermissionsResult(11, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
    assertTrue(scanner.isFinishing());
    returnToJoin(scanner);
    assertEquals("相机未获授权。可粘贴邀请，或手动填写地址和配对码。", join.<TextView>findViewById(R.id.status).getText().toString());

    shadowOf(join.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    scanner = openScanner().get();
    // Permission is granted, but no camera info was added in this test, so opening the camera
    // fails and the scanner finishes.
    scanner.surfaceCreated(scanner.<SurfaceView>findViewById(R.id.preview).getHolder());
    assertTrue(scanner.isFinishing());
    returnToJoin(scanner);
    assertEquals("未找到相机，可粘贴邀请或手动加入。", join.<TextView>findViewById(R.id.status).getText().toString());

    scanner = openScanner().get();
    // Cancel finishes the scanner at once.
    scanner.findViewById(R.id.cancel).performClick();
    assertTrue(scanner.isFinishing());
  }
}
