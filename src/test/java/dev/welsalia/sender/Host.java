package dev.welsalia.sender;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import dev.welsalia.console.Console;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowAlertDialog;

/** The host's part in tests: a console on this machine and a clock that lets the app's threads run. */
public final class Host {
  public final List<String> events = new CopyOnWriteArrayList<>();
  public final Console console;

  public Host(long tokenLifetime) throws Exception {
    console = new Console(events::add, tokenLifetime);
    console.start("127.0.0.1", 0);
  }

  /** Runs the main looper until the condition holds, failing after ten seconds. */
  public static void await(BooleanSupplier condition) {
    long deadline = System.currentTimeMillis() + 10_000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < deadline);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      try {
        Thread.sleep(10);
      } catch (InterruptedException error) {
        throw new AssertionError(error);
      }
    }
  }

  public long count(String prefix) {
    return events.stream().filter(event -> event.startsWith(prefix)).count();
  }

  /** Opens the manual join dialog; returns its host and code fields. */
  static EditText[] openManualJoin(JoinActivity activity) {
    activity.findViewById(R.id.manual).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    LinearLayout form = (LinearLayout) ((ScrollView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getChildAt(0);
    return new EditText[] {(EditText) form.getChildAt(1), (EditText) form.getChildAt(3)};
  }

  /** Fills in the manual join dialog and presses its join button; returns the dialog's two fields. */
  static EditText[] manualJoin(JoinActivity activity, String origin, String code) {
    EditText[] fields = openManualJoin(activity);
    fields[0].setText(origin);
    fields[1].setText(code);
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    return fields;
  }
}
