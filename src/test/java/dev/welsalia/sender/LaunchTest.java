/*
 * Checks that the package's launcher intent opens JoinActivity with its join controls visible and
 * the share panel hidden. It also checks that the licences button opens a dialog that names ZXing.
 * The activity is built from the real launch intent, looked up through the package manager.
 */
package dev.welsalia.sender;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
  private final Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
      .getLaunchIntentForPackage("dev.welsalia.sender");
  private final JoinActivity activity = Robolectric.buildActivity(JoinActivity.class, launch).setup().get();

  @Test public void launcherOpensTheJoinScreen() {
    // The launcher entry must resolve to JoinActivity and not to any other activity.
    assertEquals(JoinActivity.class.getName(), launch.getComponent().getClassName());
    assertEquals("加入演示", activity.<TextView>findViewById(R.id.title).getText().toString());
    for (int id : new int[] {R.id.join_panel, R.id.scan, R.id.paste, R.id.manual, R.id.licenses}) {
      assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
    }
    // The share panel stays hidden until a join succeeds.
    assertEquals(View.GONE, activity.findViewById(R.id.share_panel).getVisibility());
  }

  @Test public void licencesShowTheThirdPartyNotices() {
    activity.findViewById(R.id.licenses).performClick();
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals("开源许可", shadowOf(dialog).getTitle().toString());
    // Only checks that the notice text mentions ZXing, not its full wording.
    assertTrue(shadowOf(dialog).getMessage().toString().contains("ZXing"));
  }
}
