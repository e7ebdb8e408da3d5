/*
 * Lets the activity draw behind the status and navigation bars, with dark bar icons, then pads the
 * given view by the bar insets so its content stays clear of them. On API 30 and later, display
 * cutouts are included in that padding.
 */
package dev.welsalia.sender;

import android.app.Activity;
import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

final class SenderInsets {
    private SenderInsets() {}

    static void apply(Activity activity, View screen) {
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                        | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        screen.setOnApplyWindowInsetsListener((view, insets) -> {
            // API 30 adds typed insets, which let the cutout be combined with the system bars;
            // older releases use the system window insets.
            if (Build.VERSION.SDK_INT >= 30) {
                Insets bars = insets.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                view.setPadding(
                        bars.left, bars.top, bars.right, bars.bottom);
            } else {
                view.setPadding(
                        insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            }
            // The insets are returned unconsumed, so child views still receive them.
            return insets;
        });
        // This requests a pass so the listener runs for the current window straight away.
        screen.requestApplyInsets();
    }
}
