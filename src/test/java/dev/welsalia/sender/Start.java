/*
 * Builds JoinActivity from the launcher intent, optionally passes it a browsable VIEW intent
 * through newIntent, lets the main looper run for one second, then prints the visible view tree
 * and the latest alert dialog.
 */
package dev.welsalia.sender;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Starts the app in Robolectric as the phone's launcher does, optionally hands it the link given
 * in -Dlink as another app's VIEW intent, and prints what the screen shows. The README's start
 * command runs it; the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test public void start() {
    Context app = RuntimeEnvironment.getApplication();
    Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    System.out.println("launcher opens " + launch.getComponent().getClassName());
    // setup() runs create through resume and makes the window visible, so the screen exists before
    // any link arrives; JoinActivity is built whatever class the launcher named.
    ActivityController<JoinActivity> controller = Robolectric.buildActivity(JoinActivity.class, launch).setup();
    String link = System.getProperty("link", "");
    if (!link.isEmpty()) {
      Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
      // resolveActivity gives null when no activity filters for the link, and this line then
      // throws before the intent is delivered.
      System.out.println("link opens " + app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
      controller.newIntent(view);
    }
    // Runs the tasks posted within one second of the paused clock; anything scheduled later is not
    // printed.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    System.out.println("--- screen");
    print(controller.get().getWindow().getDecorView());
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    if (dialog != null && dialog.isShowing()) {
      System.out.println("--- dialog: " + shadowOf(dialog).getTitle());
      System.out.println(shadowOf(dialog).getMessage());
      for (int button : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
        System.out.println("[" + dialog.getButton(button).getText() + "]");
      }
    }
  }

  /**
   * Walks depth-first in child order, and a view that is not VISIBLE hides its whole subtree. For
   * example, a checked CheckBox "Share" prints (x) Share, and a disabled Button "Send" prints
   * [Send]  (disabled).
   */
  private static void print(View view) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof TextView && ((TextView) view).length() > 0) {
      String text = ((TextView) view).getText().toString();
      // CompoundButton is tested first because it extends Button and would otherwise be printed in
      // brackets.
      if (view instanceof CompoundButton) text = (((CompoundButton) view).isChecked() ? "(x) " : "( ) ") + text;
      else if (view instanceof Button) text = "[" + text + "]";
      System.out.println(text + (view.isEnabled() ? "" : "  (disabled)"));
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
  }
}
