/*
 * Settings screen with a keep-expanded switch and a SystemUI restart button. The switch writes to
 * the same preferences file that the SystemUI hook reads through remote preferences. The button
 * asks for confirmation, then restarts SystemUI on a background thread: check root, run killall
 * and fall back to pkill -f, wait, look up the new pid, and post the result to the UI thread. Each
 * su helper runs one su -c command with stderr merged into stdout, reads up to about 8 KB of
 * output, waits at most 10 s and destroys the process.
 */
package io.github.sydalor.magiccapsule;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/**
 * 配置界面：手动"重启系统界面(SystemUI)"按钮 + "保持展开"开关。
 *
 * <p>开关写入 {@link SettingsStore#PREFS_NAME}，hook 侧经 remote preferences 读取（见 {@link SettingsStore}）。
 *
 * <p>杀 SystemUI 走 {@code su -c 'killall com.android.systemui'}，失败时退回 {@code pkill -f}。
 */
@SuppressWarnings("deprecation")
public class MainActivity extends Activity {

    /** su 命令超时，避免 su 阻塞导致线程泄漏。 */
    private static final long SU_TIMEOUT_SECONDS = 10L;

    /** 重启后等待 SystemUI 重新拉起的时长。 */
    private static final long RESTART_SETTLE_MS = 1800L;

    private SharedPreferences prefs;
    private Switch switchKeepExpanded;
    private Button restartButton;
    private TextView status;

    /** 程序化回填开关时抑制二次回写的标记。 */
    private boolean binding = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The file stays private to this app; the hook side reads it as remote preferences rather
        // than opening it directly.
        prefs = getSharedPreferences(SettingsStore.PREFS_NAME, MODE_PRIVATE);
        switchKeepExpanded = findViewById(R.id.switch_keep_expanded);
        restartButton = findViewById(R.id.btn_restart_systemui);
        status = findViewById(R.id.status);

        // Shows the stored value, or true when nothing has been saved yet.
        switchKeepExpanded.setChecked(
                prefs.getBoolean(SettingsStore.KEY_KEEP_EXPANDED,
                        SettingsStore.DEFAULT_KEEP_EXPANDED));
        switchKeepExpanded.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (binding) {
                    return;
                }
                // apply writes asynchronously. Because the hook caches the value for up to 3000
                // ms, SystemUI may keep the old value that long.
                prefs.edit().putBoolean(SettingsStore.KEY_KEEP_EXPANDED, isChecked).apply();
                status.setText(R.string.tip_saved);
                // Shows the saved tip for 1200 ms, then restores the scope tip.
                status.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        status.setText(R.string.tip_scope);
                    }
                }, 1200L);
            }
        });

        restartButton.setOnClickListener(v -> confirmRestart());

        // Up to here any listener call is ignored; from now on user toggles are saved.
        binding = false;
    }

    private void confirmRestart() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.restart_confirm_title)
                .setMessage(R.string.restart_confirm_message)
                .setPositiveButton(R.string.restart_confirm_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        restartSystemUi();
                    }
                })
                .setNegativeButton(R.string.restart_cancel, null)
                .show();
    }

    private void restartSystemUi() {
        // 运行期间禁用按钮，避免重复触发。
        restartButton.setEnabled(false);
        status.setText(R.string.restart_running);

        // The su calls block, so they run off the main thread. Worst case is 10 s each for id,
        // killall, pkill and pidof, plus 1.8 s of sleep, about 41.8 s.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String outcome;
                if (!hasRoot()) {
                    outcome = getString(R.string.restart_no_root);
                } else {
                    // 优先 killall，失败时用 pkill 兜底。
                    String err = execSu("killall " + HookEntry.TARGET_PACKAGE);
                    // pkill runs only when killall reported an error, and err then holds pkill's
                    // result.
                    if (err != null) {
                        err = execSu("pkill -f " + HookEntry.TARGET_PACKAGE);
                    }
                    if (err == null) {
                        sleepQuietly(RESTART_SETTLE_MS);
                        // The pid is only reported when pidof printed one. Example: output 1234
                        // gives the success text plus "（pid 1234）". The helper returns an empty
                        // string on timeout or error too, so an empty result just yields the plain
                        // success text.
                        final String pid = execSuForOutput("pidof " + HookEntry.TARGET_PACKAGE);
                        outcome = pid.isEmpty()
                                ? getString(R.string.restart_success)
                                : getString(R.string.restart_success) + "（pid " + pid + "）";
                    } else {
                        // The error text is substituted into the restart_failed format string.
                        outcome = getString(R.string.restart_failed, err);
                    }
                }
                // Views are touched only on the UI thread, and the button is re-enabled on every
                // outcome.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        status.setText(outcome);
                        restartButton.setEnabled(true);
                    }
                });
            }
        }, "magiccapsule-restart").start();
    }

    // ─── root / su helpers ───

    private boolean hasRoot() {
        // True only if the output of id run through su contains uid=0. A denied request, timeout
        // or error gives no match and therefore false.
        return execSuForOutput("id").contains("uid=0");
    }

    /** 返回 null 表示成功，否则返回错误描述（含命令输出）。 */
    private String execSu(String command) {
        Process p = null;
        try {
            // Merging stderr lets su and command error messages appear in the returned error text.
            p = new ProcessBuilder("su", "-c", command).redirectErrorStream(true).start();
            // Output is drained on another thread during the wait, so the child does not stall
            // writing into a full pipe and the timeout holds when su prints nothing.
            FutureTask<String> output = readAllInBackground(p.getInputStream());
            if (p.waitFor(SU_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                if (p.exitValue() == 0) {
                    return null;
                }
                String trimmed = output.get().trim();
                // Example: exit code 1 with no output returns "exit code 1"; otherwise the trimmed
                // output becomes the error.
                return trimmed.isEmpty() ? "exit code " + p.exitValue() : trimmed;
            }
            p.destroy();
            return "su 超时（可能未授权 root）";
        } catch (Throwable t) {
            return t.getClass().getSimpleName() + ": " + t.getMessage();
        } finally {
            // Runs on every path; destroying a process that has already exited has no effect.
            if (p != null) {
                p.destroy();
            }
        }
    }

    private String execSuForOutput(String command) {
        Process p = null;
        try {
            p = new ProcessBuilder("su", "-c", command).redirectErrorStream(true).start();
            FutureTask<String> output = readAllInBackground(p.getInputStream());
            if (p.waitFor(SU_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                // Returns the trimmed output whatever the exit code was.
                return output.get().trim();
            }
            p.destroy();
            return "";
        } catch (Throwable t) {
            // Callers cannot tell an error or timeout apart from empty output, so they treat an
            // empty string as no result.
            return "";
        } finally {
            if (p != null) {
                p.destroy();
            }
        }
    }

    /** Runs {@link #readAll} on its own thread; destroying the process ends it. */
    private static FutureTask<String> readAllInBackground(final InputStream in) {
        FutureTask<String> task = new FutureTask<>(() -> readAll(in));
        new Thread(task, "magiccapsule-su-output").start();
        return task;
    }

    /** 读取至多约 8 KB 输出，并关闭输入流。 */
    private static String readAll(InputStream in) {
        // try-with-resources closes the process output stream along with the buffer.
        try (InputStream input = in;
             ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            byte[] buf = new byte[1024];
            int read;
            while ((read = input.read(buf)) != -1) {
                bos.write(buf, 0, read);
                // The size is checked after each write, so up to 9216 bytes can be kept. Example:
                // after eight 1024-byte chunks the size is 8192, which is not over the limit; the
                // ninth chunk makes it 9216 and stops the loop.
                if (bos.size() > 8192) {
                    break;
                }
            }
            return bos.toString("UTF-8");
        } catch (Throwable t) {
            return "";
        }
    }

    private static void sleepQuietly(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag that catching InterruptedException clears, so code after
            // the shortened sleep can still see the interrupt.
            Thread.currentThread().interrupt();
        }
    }
}
