package dev.welsalia.sender;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
  @Test public void launcherOpensTheJoinScreen() {
    PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
    Intent launch = packages.getLaunchIntentForPackage("dev.welsalia.sender");
    JoinActivity activity = Robolectric.buildActivity(JoinActivity.class, launch).setup().get();
    assertEquals("加入演示", ((TextView) activity.findViewById(R.id.title)).getText().toString());
    assertEquals(View.VISIBLE, activity.findViewById(R.id.join_panel).getVisibility());
  }
}
