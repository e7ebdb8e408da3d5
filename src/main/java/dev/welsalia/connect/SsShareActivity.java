/*
 * Shows the capture service's status and a stop button, built in code with no layout file. While
 * the activity is resumed, a main-thread runnable re-reads SsCaptureService.status and active
 * every 500 ms. The stop button does not stop the service directly; it starts it with the STOP
 * action.
 */
package dev.welsalia.connect;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The notification's screen in host apps without a launcher activity: the status and a stop button. */
public final class SsShareActivity extends Activity {
  private final Handler main = new Handler(Looper.getMainLooper());
  private TextView status;
  private Button stop;
  /**
   * This runnable reschedules itself, so it keeps running until removed. onPause must remove it,
   * or polling would go on behind a hidden screen.
   */
  private final Runnable refresh = new Runnable() {
    @Override public void run() {
      status.setText(SsCaptureService.status);
      stop.setEnabled(SsCaptureService.active);
      main.postDelayed(this, 500);
    }
  };

  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    // Converts 20 dp to pixels; at density 2.0 this gives 40 px on every side.
    int padding = Math.round(20 * getResources().getDisplayMetrics().density);
    LinearLayout screen = new LinearLayout(this);
    screen.setOrientation(LinearLayout.VERTICAL);
    screen.setPadding(padding, padding, padding, padding);
    status = new TextView(this);
    status.setTextSize(16);
    screen.addView(status);
    stop = new Button(this);
    stop.setText("停止分享");
    stop.setOnClickListener(v -> startService(new Intent(this, SsCaptureService.class).setAction(SsCaptureService.STOP)));
    screen.addView(stop);
    setContentView(screen);
  }

  @Override protected void onResume() {
    super.onResume();
    // Clears any queued tick first, so only one refresh chain is ever pending.
    main.removeCallbacks(refresh);
    main.post(refresh);
  }

  @Override protected void onPause() {
    main.removeCallbacks(refresh);
    super.onPause();
  }
}
