/*
 * Joins a presentation host from a scanned, pasted or linked invite, or from a manually typed host
 * and six-digit code, then asks Android for screen-capture consent and hands the session to the
 * capture service. Pairing runs on a single background thread and posts its result to the main
 * thread, which stores the credentials and opens a signal client to watch the room. The flags
 * busy, requesting and launching, plus the static SsCaptureService.active and status, decide what
 * render shows and which actions are allowed. While the activity is resumed, a loop that repeats
 * every 500 ms mirrors the service status and reopens the room watch after a share ends, as long
 * as the credentials have not expired.
 */
package dev.welsalia.sender;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import dev.welsalia.connect.SsCaptureLaunch;
import dev.welsalia.connect.SsCaptureService;
import dev.welsalia.connect.SsEndpoint;
import dev.welsalia.connect.SsPairing;
import dev.welsalia.connect.SsSignalClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** 演示加入页：扫码或手动输入配对码加入，并请求系统分享授权。 */
public final class JoinActivity extends Activity {
  /**
   * Request codes that tell apart the scanner result, the capture-consent result and the
   * notification permission result.
   */
  private static final int SCAN = 41;
  private static final int CONSENT = 42;
  private static final int NOTIFICATIONS = 43;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * A single thread, so pairing calls run one at a time off the main thread; onDestroy shuts it
   * down.
   */
  private final ExecutorService network = Executors.newSingleThreadExecutor();
  private final Runnable refresh =
      new Runnable() {
        @Override public void run() {
          // This only acts while a share is starting, is running, or was running on the previous
          // tick, so the end of a share is handled on the tick after the service stops.
          if (launching || SsCaptureService.active || wasActive) {
            wasActive = SsCaptureService.active;
            // Once the service reports active, or its status moves away from the starting text set
            // in onActivityResult, launching is cleared.
            if (wasActive || !"正在启动画面分享…".equals(SsCaptureService.status)) launching = false;
            state(SsCaptureService.status);
            // After a share ends, if the credentials are still held and no consent request or open
            // client is pending, the room watch reopens; optLong gives 0 for a missing expiresAt,
            // which counts as expired.
            if (!wasActive && !launching && credentials != null && !requesting && waiting == null) {
              if (credentials.optLong("expiresAt") > System.currentTimeMillis()) {
                watchRoom(false);
              } else {
                credentials = null;
                state("分享已结束，请扫码重新加入。");
              }
            }
          }
          render();
          // Reschedules itself; onResume removes any pending copy before posting and onPause
          // removes it, so only one loop runs.
          main.postDelayed(this, 500);
        }
      };
  private TextView title, state, room, scopeHint;
  private View scopePanel, liveHint;
  private LinearLayout joinPanel, sharePanel;
  private Button scan, paste, manual, share, stop, leave;
  private RadioButton picker, full;
  /**
   * busy covers pairing until onReady; requesting covers the time from the share tap to the
   * consent result; requestedPicker keeps the chosen scope through the permission and consent
   * steps.
   */
  private boolean busy, launching, wasActive, requesting, requestedPicker;
  private String endpoint = "";
  private JSONObject credentials;
  private SsSignalClient waiting;
  /**
   * Each client callback captures this value when the client is created and drops itself if
   * closeWaiting has since incremented it.
   */
  private int waitGeneration;

  protected void onCreate(Bundle saved) {
    super.onCreate(saved);
    setContentView(R.layout.activity_join);
    SenderInsets.apply(this, findViewById(R.id.screen));
    title = findViewById(R.id.title);
    state = findViewById(R.id.status);
    joinPanel = findViewById(R.id.join_panel);
    sharePanel = findViewById(R.id.share_panel);
    room = findViewById(R.id.room);
    scopeHint = findViewById(R.id.scope_hint);
    scopePanel = findViewById(R.id.scope_panel);
    liveHint = findViewById(R.id.live_hint);
    scan = findViewById(R.id.scan);
    paste = findViewById(R.id.paste);
    manual = findViewById(R.id.manual);
    share = findViewById(R.id.share);
    stop = findViewById(R.id.stop);
    leave = findViewById(R.id.leave);
    RadioGroup scope = findViewById(R.id.scope);
    picker = findViewById(R.id.picker);
    full = findViewById(R.id.full);
    scan.setOnClickListener(v -> startActivityForResult(new Intent(this, ScannerActivity.class), SCAN));
    paste.setOnClickListener(v -> pasteInvite());
    manual.setOnClickListener(v -> manualJoin());
    share.setOnClickListener(v -> requestShare());
    stop.setOnClickListener(v -> startService(new Intent(this, SsCaptureService.class).setAction(SsCaptureService.STOP)));
    leave.setOnClickListener(v -> resetRoom());
    findViewById(R.id.licenses).setOnClickListener(v -> licenses());
    // The per-app picker is preselected only on API 34 and above; render keeps it disabled below
    // that.
    if (Build.VERSION.SDK_INT >= 34) picker.setChecked(true);
    scope.setOnCheckedChangeListener((group, id) -> { updateScopeHint(); render(); });
    updateScopeHint();
    render();
    externalInvite(getIntent());
  }

  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Keeps getIntent in step with the newest link before it is handled.
    setIntent(intent);
    externalInvite(intent);
  }

  private void externalInvite(Intent intent) {
    // Only VIEW intents that carry data are treated as invites.
    if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction()) || intent.getData() == null) return;
    String raw = intent.getDataString();
    // 替换原始 Intent，不再保留邀请链接。
    setIntent(new Intent(this, JoinActivity.class));
    // An invite that arrives while pairing, consent, startup or sharing is under way is refused
    // instead of replacing the current session.
    if (busy || requesting || launching || SsCaptureService.active) {
      state("请先结束当前分享，再加入另一场演示。");
      return;
    }
    review(raw);
  }

  private void pasteInvite() {
    ClipboardManager clipboard = getSystemService(ClipboardManager.class);
    ClipData clip = clipboard.getPrimaryClip();
    if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null) {
      state("请先复制主控台的邀请链接，再点「粘贴邀请链接」。");
    } else {
      review(clip.getItemAt(0).getText().toString());
    }
  }

  private void review(String raw) {
    try {
      // Parse errors arrive as IllegalArgumentException, and their message becomes the status; the
      // dialog shows the origin so the user confirms the host before joining.
      Invitation invitation = Invitation.parse(raw);
      new AlertDialog.Builder(this)
          .setTitle("加入此演示？")
          .setMessage(invitation.origin)
          .setNegativeButton("取消", null)
          .setPositiveButton("加入", (d, w) -> join(invitation.origin, invitation.code))
          .show();
    } catch (IllegalArgumentException issue) {
      state(issue.getMessage());
    }
  }

  private void manualJoin() {
    LinearLayout form = new LinearLayout(this);
    form.setOrientation(LinearLayout.VERTICAL);
    ScrollView scroll = new ScrollView(this);
    scroll.addView(form);
    form.setPadding(dp(22), dp(8), dp(22), 0);
    EditText host = input(form, "主机地址", "例如 http://192.168.137.1:8770", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    // Prefilled with the origin saved after the last successful join.
    host.setText(preferences.getString("lastHost", ""));
    EditText code = input(form, "六位配对码", "主控台显示的当前码", InputType.TYPE_CLASS_NUMBER);
    code.setFilters(new InputFilter[] {new InputFilter.LengthFilter(6)});
    // 配对码不随视图状态保存。
    code.setSaveEnabled(false);
    AlertDialog dialog = new AlertDialog.Builder(this).setTitle("手动加入").setView(scroll).setNegativeButton("取消", null).setPositiveButton("加入", null).create();
    // The positive button's listener is replaced after the dialog is shown, so invalid input keeps
    // the dialog open instead of dismissing it.
    dialog.setOnShowListener(view -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
      String origin;
      try {
        origin = SsEndpoint.normalize(host.getText().toString());
      } catch (IllegalArgumentException issue) {
        host.setError(issue.getMessage());
        return;
      }
      String pin = code.getText().toString();
      // LengthFilter only caps the code at six characters, so "12345" still gets here and is
      // rejected.
      if (!pin.matches("[0-9]{6}")) {
        code.setError("请输入六位数字");
        return;
      }
      dialog.dismiss();
      join(origin, pin);
    }));
    dialog.show();
  }

  private String deviceName() {
    // A null or blank model falls back to a generic name; longer names are cut to 80 characters.
    String model = Build.MODEL == null ? "" : Build.MODEL.trim();
    if (model.isEmpty()) return "安卓手机";
    return model.substring(0, Math.min(80, model.length()));
  }

  private void join(String origin, String pin) {
    // Ignored while another join, consent request or share is in progress.
    if (busy || requesting || launching || SsCaptureService.active) return;
    SharedPreferences preferences = getSharedPreferences("ss-connect", MODE_PRIVATE);
    // The instance id is created once and kept in the "ss-connect" preferences, so every pairing
    // sends the same device identity.
    String id = preferences.getString("instance", null);
    if (id == null) {
      id = UUID.randomUUID().toString();
      preferences.edit().putString("instance", id).apply();
    }
    String instance = id;
    busy = true;
    // Any earlier room watch and its credentials are dropped before pairing starts.
    closeWaiting();
    credentials = null;
    state("正在加入演示…");
    render();
    network.execute(() -> {
      try {
        JSONObject joined = SsPairing.pair(origin, pin, deviceName(), instance);
        main.post(() -> {
          // The activity may be gone by the time the network result arrives; the result is then
          // discarded.
          if (isDestroyed() || isFinishing()) return;
          credentials = joined;
          endpoint = origin;
          getPreferences(MODE_PRIVATE).edit().putString("lastHost", origin).apply();
          room.setText("主控地址  " + origin);
          // busy stays true until the signal client reports onReady.
          watchRoom(true);
        });
      } catch (Exception issue) {
        main.post(() -> {
          if (isDestroyed() || isFinishing()) return;
          busy = false;
          state(issue.getMessage() == null ? "加入失败，请重试。" : issue.getMessage());
          render();
        });
      }
    });
  }

  /**
   * Closes any previous client and opens a new one on the current endpoint and credentials;
   * announceReady is false on reconnects so the status left by the capture service stays visible.
   */
  private void watchRoom(boolean announceReady) {
    closeWaiting();
    // Read after closeWaiting has incremented the generation, so only this client's callbacks
    // match it.
    int waitId = waitGeneration;
    try {
      waiting = new SsSignalClient(endpoint, credentials, new SsSignalClient.Listener() {
        @Override public void onMessage(JSONObject message) {
        }

        @Override public void onReady(String generation) {
          main.post(() -> {
            if (waitId != waitGeneration || isDestroyed()) return;
            busy = false;
            if (announceReady) state("已连接主控台。选好分享范围后，由安卓系统确认授权。");
            render();
          });
        }

        // Closing drops the credentials, so the user must join again; the reason becomes the
        // status.
        @Override public void onClosed(String reason) {
          main.post(() -> {
            if (waitId != waitGeneration || isDestroyed()) return;
            busy = false;
            requesting = false;
            credentials = null;
            waiting = null;
            state(reason);
            render();
          });
        }
      });
      waiting.connect();
    } catch (Exception issue) {
      busy = false;
      credentials = null;
      closeWaiting();
      state("加入连接未建立，请确认主控仍在运行后重新扫码。");
      render();
    }
  }

  private void closeWaiting() {
    // The counter increments even when no client is open, which also invalidates callbacks already
    // posted to the main handler.
    waitGeneration++;
    if (waiting != null) {
      waiting.close();
      waiting = null;
    }
  }

  private void requestShare() {
    if (busy || requesting || SsCaptureService.active || credentials == null) return;
    // Expiry is checked again here because the refresh loop only checks it after a share ends.
    if (credentials.optLong("expiresAt") <= System.currentTimeMillis()) {
      resetRoom();
      state("本次加入已过期，请重新扫码。");
      return;
    }
    requestedPicker = picker.isChecked();
    requesting = true;
    state("请在安卓系统窗口确认分享范围。");
    render();
    // On API 33 and above the notification permission is requested at most once, tracked by a
    // preference; the flow then continues in onRequestPermissionsResult.
    if (Build.VERSION.SDK_INT >= 33
        && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        && !getPreferences(MODE_PRIVATE).getBoolean("askedNotification", false)) {
      getPreferences(MODE_PRIVATE).edit().putBoolean("askedNotification", true).apply();
      requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATIONS);
      return;
    }
    authorize();
  }

  @Override public void onRequestPermissionsResult(int id, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(id, permissions, results);
    // A late result is ignored if the request was cancelled or the credentials were cleared in the
    // meantime.
    if (id != NOTIFICATIONS || !requesting || credentials == null) return;
    // 无论是否授予通知权限，都继续请求分享授权。
    authorize();
  }

  private void authorize() {
    try {
      startActivityForResult(SsCaptureLaunch.consent(this, requestedPicker), CONSENT);
    } catch (Exception issue) {
      requesting = false;
      state("系统未能打开分享授权，请重新选择。");
      render();
    }
  }

  protected void onActivityResult(int id, int result, Intent data) {
    super.onActivityResult(id, result, data);
    // On success the scanner returns the invite extra; on failure it may return a hint extra to
    // show.
    if (id == SCAN) {
      if (result == RESULT_OK && data != null) {
        review(data.getStringExtra("invite"));
      } else if (data != null && data.hasExtra("hint")) {
        state(data.getStringExtra("hint"));
      }
      return;
    }
    if (id != CONSENT) return;
    // requesting is cleared for every consent result, whether it is accepted or refused.
    requesting = false;
    if (result == RESULT_OK && data != null && credentials != null) {
      try {
        // The room watch closes before the credentials go to the capture service; the refresh loop
        // reopens it after the share ends.
        closeWaiting();
        SsCaptureLaunch.start(this, result, data, endpoint, credentials, deviceName(), "安卓分享", requestedPicker);
        launching = true;
        // The refresh loop compares against this exact text to keep launching true until the
        // service changes the status.
        SsCaptureService.status = "正在启动画面分享…";
        state(SsCaptureService.status);
      } catch (Exception issue) {
        state("系统未允许启动分享，请重新授权。");
        // The watch was closed above, so it is reopened when the service fails to start.
        watchRoom(false);
      }
    } else {
      state("尚未开始分享。准备好后可以重新选择。");
    }
    render();
  }

  private void resetRoom() {
    closeWaiting();
    // The closed client's ready callback is ignored, so the wait for it ends here.
    busy = false;
    credentials = null;
    endpoint = "";
    room.setText("");
    state("扫描主控二维码加入演示。");
    render();
  }

  private void updateScopeHint() {
    if (Build.VERSION.SDK_INT < 34) {
      scopeHint.setText("此系统版本仅支持整屏分享，切换后的应用和通知也可能显示在演示屏上。");
      return;
    }
    scopeHint.setText(full.isChecked() ? "切换后的应用和通知也可能显示在演示屏上。" : "下一步在系统窗口选择要展示的应用。如果只出现整屏选项，可点取消。");
  }

  private void state(String text) {
    // Null and unchanged text are skipped, so repeated refreshes do not reset the view.
    if (text != null && !text.contentEquals(state.getText())) state.setText(text);
  }

  private void render() {
    // live covers both starting and running; configured also holds with credentials alone, which
    // shows the share panel titled as ready with the share and leave buttons.
    boolean live = SsCaptureService.active || launching;
    boolean configured = credentials != null || live;
    String nextTitle = live ? "本次分享" : configured ? "准备分享" : "加入演示";
    if (!nextTitle.contentEquals(title.getText())) title.setText(nextTitle);
    scopePanel.setVisibility(live ? View.GONE : View.VISIBLE);
    liveHint.setVisibility(live ? View.VISIBLE : View.GONE);
    room.setVisibility(room.length() == 0 ? View.GONE : View.VISIBLE);
    joinPanel.setVisibility(configured ? View.GONE : View.VISIBLE);
    sharePanel.setVisibility(configured ? View.VISIBLE : View.GONE);
    scan.setEnabled(!busy);
    paste.setEnabled(!busy);
    manual.setEnabled(!busy);
    picker.setEnabled(!live && !requesting && Build.VERSION.SDK_INT >= 34);
    full.setEnabled(!live && !requesting);
    share.setVisibility(live ? View.GONE : View.VISIBLE);
    // Sharing needs one scope option checked.
    share.setEnabled(!busy && !requesting && (picker.isChecked() || full.isChecked()));
    stop.setVisibility(live ? View.VISIBLE : View.GONE);
    // Stop is enabled only once the service reports active, not while it is still launching.
    stop.setEnabled(SsCaptureService.active);
    leave.setVisibility(live ? View.GONE : View.VISIBLE);
    leave.setEnabled(!requesting);
  }

  private void licenses() {
    try {
      String notices;
      // Reads the whole asset into memory in 8 KB chunks and decodes it as UTF-8.
      try (InputStream stream = getAssets().open("ss-connect/THIRD-PARTY-NOTICES.txt");
          ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[8192];
        for (int count; (count = stream.read(buffer)) != -1; ) output.write(buffer, 0, count);
        notices = output.toString(StandardCharsets.UTF_8.name());
      }
      new AlertDialog.Builder(this)
          .setTitle("开源许可")
          .setMessage(notices)
          .setPositiveButton("关闭", null)
          .show();
    } catch (IOException fault) {
      state("许可文件读取失败。");
    }
  }

  private int dp(int value) {
    // Converts dp to pixels; for example, 22 dp at density 2.0 gives 44 px.
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  /**
   * Adds a label and a single-line field to the form; the field needs a generated id so
   * setLabelFor can link the label to it.
   */
  private EditText input(LinearLayout form, String label, String hint, int type) {
    TextView text = new TextView(this);
    text.setText(label);
    text.setTextSize(15);
    text.setTextColor(getColor(R.color.stage_ink));
    text.setPadding(0, dp(12), 0, dp(4));
    form.addView(text);
    EditText field = new EditText(this);
    field.setId(View.generateViewId());
    text.setLabelFor(field.getId());
    field.setInputType(type);
    field.setSingleLine(true);
    field.setHint(hint);
    field.setTextSize(16);
    field.setMinHeight(dp(48));
    form.addView(field);
    return field;
  }

  protected void onResume() {
    super.onResume();
    main.removeCallbacks(refresh);
    main.post(refresh);
  }

  protected void onPause() {
    main.removeCallbacks(refresh);
    super.onPause();
  }

  protected void onDestroy() {
    // Invalidates client callbacks, drops the refresh loop and pending posts, and interrupts any
    // pairing in progress.
    closeWaiting();
    main.removeCallbacksAndMessages(null);
    network.shutdownNow();
    credentials = null;
    super.onDestroy();
  }
}
