package dev.welsalia.connect;

import android.app.Activity;
import android.content.Intent;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.os.Build;

import org.json.JSONObject;

/** Asks the system for screen capture consent and hands the result to SsCaptureService. */
public final class SsCaptureLaunch {
  private SsCaptureLaunch() {}

  /**
   * The consent screen. With the system picker the user chooses an app or the whole screen;
   * without it, from API 34, the whole default display is the only choice.
   */
  public static Intent consent(Activity activity, boolean systemPicker) {
    MediaProjectionManager manager = activity.getSystemService(MediaProjectionManager.class);
    if (!systemPicker && Build.VERSION.SDK_INT >= 34) {
      return manager.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay());
    }
    return manager.createScreenCaptureIntent();
  }

  /** Starts the share in the foreground with the consent result and the room credentials. */
  public static void start(Activity activity, int resultCode, Intent data, String endpoint, JSONObject credentials,
      String title, String app, boolean systemPicker) {
    activity.startForegroundService(new Intent(activity, SsCaptureService.class)
      .putExtra("resultCode", resultCode)
      .putExtra("permission", data)
      .putExtra("endpoint", endpoint)
      .putExtra("credentials", credentials.toString())
      .putExtra("title", title)
      .putExtra("app", app)
      .putExtra(SsCaptureService.EXTRA_SYSTEM_PICKER, systemPicker));
  }
}
