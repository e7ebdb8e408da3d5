/*
 * Reads a QR invitation from the camera and returns it to the calling activity. The camera opens
 * only when the activity is resumed, the surface exists, permission is granted and no result has
 * been set. onResume, surfaceCreated and the permission result each call open(), so whichever of
 * them comes last starts the camera. Frames are then requested one at a time and decoded on a
 * background thread. Back on the UI thread, a valid invitation finishes with RESULT_OK and an
 * "invite" extra; any other outcome requests the next frame. Camera failures finish once with
 * RESULT_CANCELED and a "hint" extra.
 */
package dev.welsalia.sender;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * In-app QR scanner using the legacy Camera API; single preview frames are decoded with ZXing.
 * When the camera is unavailable it finishes with a hint pointing to paste or manual entry.
 */
public final class ScannerActivity extends Activity implements SurfaceHolder.Callback {
    /**
     * A single worker decodes frames, so the shared reader never runs two decodes at once.
     */
    private final ExecutorService decoder = Executors.newSingleThreadExecutor();
    private final QRCodeReader reader = new QRCodeReader();
    private TextView hint;
    private FrameLayout frame;
    private SurfaceView preview;
    private Camera camera;
    /**
     * The preview size chosen in open(); each decode task copies these values for the frame it
     * handles.
     */
    private int width;
    private int height;
    private boolean resumed;
    private boolean surfaceReady;
    /**
     * Set once a result is chosen; it stops further opens, frame requests and a second result.
     */
    private boolean done;

    @Override
    public void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_scanner);
        SenderInsets.apply(this, findViewById(R.id.screen));
        hint = findViewById(R.id.scanner_hint);
        frame = findViewById(R.id.camera_frame);
        preview = findViewById(R.id.preview);
        preview.getHolder().addCallback(this);
        findViewById(R.id.cancel).setOnClickListener(view -> finish());
        // Permission is asked only on a fresh start; a recreated activity (saved != null) does not
        // prompt again. Request code 11 is checked in onRequestPermissionsResult.
        if (checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED && saved == null) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, 11);
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        if (request != 11) return;
        // The permission is checked directly rather than by reading the results array.
        if (checkSelfPermission(Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            open();
        } else {
            unavailable("相机未获授权。可粘贴邀请，或手动填写地址和配对码。");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        open();
    }

    @Override
    protected void onPause() {
        resumed = false;
        release();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        decoder.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        open();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {}

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        release();
    }

    private void open() {
        if (camera != null || !resumed || !surfaceReady || done) return;
        // Without permission the method waits; the permission callback calls open() again once the
        // user answers.
        if (checkSelfPermission(Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) return;
        try {
            int cameras = Camera.getNumberOfCameras();
            if (cameras == 0) {
                unavailable("未找到相机，可粘贴邀请或手动加入。");
                return;
            }
            Camera.CameraInfo info = new Camera.CameraInfo();
            // Camera 0 is the fallback when no back-facing camera is found.
            int index = 0;
            for (int i = 0; i < cameras; i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    index = i;
                    break;
                }
            }
            // The info is re-read for the chosen index, because the loop may have left it holding
            // the last camera it examined.
            Camera.getCameraInfo(index, info);
            camera = Camera.open(index);
            Camera.Parameters params = camera.getParameters();
            Camera.Size size = chooseSize(params.getSupportedPreviewSizes());
            params.setPreviewSize(size.width, size.height);
            params.setPreviewFormat(ImageFormat.NV21);
            List<String> focus = params.getSupportedFocusModes();
            if (focus != null && focus.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            camera.setParameters(params);
            width = size.width;
            height = size.height;
            int rotation = getWindowManager().getDefaultDisplay().getRotation();
            int degrees = 0;
            if (rotation == Surface.ROTATION_90) degrees = 90;
            else if (rotation == Surface.ROTATION_180) degrees = 180;
            else if (rotation == Surface.ROTATION_270) degrees = 270;
            // For example, a back camera with orientation 90 and display rotation 0 gives (90 - 0
            // + 360) % 360 = 90. A front camera with orientation 270 gives (360 - 270) % 360 = 90,
            // which also undoes the mirroring.
            int displayRotation = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                    ? (360 - (info.orientation + degrees) % 360) % 360
                    : (info.orientation - degrees + 360) % 360;
            camera.setDisplayOrientation(displayRotation);
            // At 90 or 270 degrees the preview appears on screen with width and height swapped.
            int shownWidth = displayRotation % 180 == 0 ? width : height;
            int shownHeight = displayRotation % 180 == 0 ? height : width;
            // The preview is fitted inside the frame without distortion. For example, a 1080x1440
            // frame and a rotated 1280x720 preview (shown as 720x1280) give scale min(1.5, 1.125)
            // = 1.125, so the preview becomes 810x1440.
            float scale = Math.min(
                    frame.getWidth() / (float) shownWidth, frame.getHeight() / (float) shownHeight);
            // The scale is 0 before the frame is laid out; in that case the existing layout is
            // kept.
            if (scale > 0f) {
                FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(
                        Math.round(shownWidth * scale), Math.round(shownHeight * scale),
                        Gravity.CENTER);
                preview.setLayoutParams(layout);
            }
            camera.setErrorCallback((error, lost) -> unavailable("相机中断，可粘贴邀请或稍后重新扫码。"));
            camera.setPreviewDisplay(preview.getHolder());
            camera.startPreview();
            nextFrame();
        } catch (Exception failed) {
            unavailable("无法打开相机，请检查相机权限或粘贴邀请。");
        }
    }

    /**
     * Picks the size whose pixel count is closest to 1280x720; on a tie the earlier size wins. For
     * a target of 921600 px, 1280x960 (off by 307200) beats 1920x1080 (off by 1152000).
     */
    private static Camera.Size chooseSize(List<Camera.Size> sizes) {
        Camera.Size best = sizes.get(0);
        for (Camera.Size size : sizes) {
            long pixels = (long) size.width * size.height;
            long target = 1280L * 720L;
            if (Math.abs(pixels - target) < Math.abs((long) best.width * best.height - target)) {
                best = size;
            }
        }
        return best;
    }

    private void nextFrame() {
        Camera active = camera;
        if (active == null || done) return;
        active.setOneShotPreviewCallback((data, opened) -> {
            // A frame from a released or reopened camera is dropped.
            if (opened != camera || done || !resumed || decoder.isShutdown()) return;
            int cameraWidth = width;
            int cameraHeight = height;
            decoder.execute(() -> {
                String found = null;
                try {
                    // NV21 stores the luminance plane in its first width*height bytes, which is
                    // all the decoder reads; shorter buffers are skipped.
                    if (data != null && data.length >= cameraWidth * cameraHeight) {
                        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
                                data, cameraWidth, cameraHeight, 0, 0, cameraWidth, cameraHeight, false);
                        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
                        found = reader.decode(bitmap).getText();
                    }
                } catch (ReaderException ignored) {
                    // No QR in this frame; keep scanning.
                } finally {
                    // The reader is cleared between frames because it is reused.
                    reader.reset();
                }
                final String text = found;
                runOnUiThread(() -> {
                    // This is checked again because pause or release may have happened while the
                    // frame was being decoded.
                    if (!resumed || camera != opened || done) return;
                    if (text != null) {
                        try {
                            // Any text that Invitation.parse rejects keeps scanning and shows a
                            // hint instead of finishing.
                            Invitation.parse(text);
                            done = true;
                            setResult(RESULT_OK, new Intent().putExtra("invite", text));
                            finish();
                            return;
                        } catch (IllegalArgumentException ignored) {
                            hint.setText("此二维码不是流幕邀请，请对准主控台的二维码。");
                        }
                    }
                    // Requesting the next frame only after this one is handled keeps at most one
                    // frame in flight.
                    nextFrame();
                });
            });
        });
    }

    /**
     * Clearing the field first makes pending callbacks fail their camera comparison, and removing
     * both callbacks before release stops late frames and errors.
     */
    private void release() {
        Camera active = camera;
        camera = null;
        if (active == null) return;
        active.setErrorCallback(null);
        active.setOneShotPreviewCallback(null);
        active.release();
    }

    private void unavailable(String message) {
        if (done) return;
        done = true;
        setResult(RESULT_CANCELED, new Intent().putExtra("hint", message));
        finish();
    }
}
