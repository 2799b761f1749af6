/*
 * Exercises the settings screen, launched the way the launcher starts it. It checks the screen's
 * first texts, and that the keep-expanded switch saves to SettingsStore's preferences and shows
 * the saved tip for a short time. It also drives the restart-SystemUI button through its confirm
 * dialog. Restart cases are set up by files in the directory that MAGICCAPSULE_PHONE names
 * (root_denied, root_prompt, systemui.pid) and are judged by the status text the screen ends with.
 */
package io.github.sydalor.magiccapsule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Read once, when the class loads; the restart cases create and delete files inside it.
     */
    private static final File PHONE = new File(System.getenv("MAGICCAPSULE_PHONE"));

    private Activity activity;

    /**
     * Text of the TextView with that id in the current activity.
     */
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void launcherOpensTheSettingsScreen() throws Exception {
        activity = ScreenRunner.launch();
        assertTrue(activity instanceof MainActivity);
        assertEquals(activity.getString(R.string.switch_keep_expanded), text(R.id.switch_keep_expanded));
        assertEquals(activity.getString(R.string.restart_systemui), text(R.id.btn_restart_systemui));
        assertEquals(activity.getString(R.string.tip_scope), text(R.id.status));
    }

    @Test
    public void switchShowsAndSavesKeepExpanded() throws Exception {
        activity = ScreenRunner.launch();
        Switch keepExpanded = activity.findViewById(R.id.switch_keep_expanded);
        assertTrue(keepExpanded.isChecked());
        keepExpanded.performClick();
        // The default of true means this assertion passes only if a false value was actually
        // written.
        assertFalse(activity.getSharedPreferences(SettingsStore.PREFS_NAME, Context.MODE_PRIVATE)
                .getBoolean(SettingsStore.KEY_KEEP_EXPANDED, true));
        assertEquals(activity.getString(R.string.tip_saved), text(R.id.status));
        // The saved tip lasts less than 1200 ms of main-looper time before the scope tip returns.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        assertEquals(activity.getString(R.string.tip_scope), text(R.id.status));

        // A new launch reads the saved value back into the switch.
        activity = ScreenRunner.launch();
        assertFalse(((Switch) activity.findViewById(R.id.switch_keep_expanded)).isChecked());
    }

    /** Sets the stand-in phone, taps restart and answers the dialog; returns the status. */
    private String restart(boolean root, String pid, int answer) throws Exception {
        // Both files are deleted first so that no case inherits them from the case before it.
        // root_denied exists only when root is false, and systemui.pid only when a pid is given.
        PHONE.mkdirs();
        File denied = new File(PHONE, "root_denied");
        File pidFile = new File(PHONE, "systemui.pid");
        denied.delete();
        pidFile.delete();
        if (!root) {
            denied.createNewFile();
        }
        if (pid != null) {
            Files.writeString(pidFile.toPath(), pid + "\n");
        }
        activity = ScreenRunner.launch();
        activity.findViewById(R.id.btn_restart_systemui).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(answer).performClick();
        // settle waits out the restart's worker thread. The button is enabled again once the
        // restart has finished, whatever the outcome.
        ScreenRunner.settle(activity);
        assertTrue(activity.findViewById(R.id.btn_restart_systemui).isEnabled());
        return text(R.id.status);
    }

    @Test
    public void restartGivesSystemUiANewPid() throws Exception {
        String status = restart(true, "1234", AlertDialog.BUTTON_POSITIVE);
        // Starting from pid 1234, success is expected to report 1235, in full-width parentheses
        // after the success text.
        assertEquals(activity.getString(R.string.restart_success) + "（pid 1235）", status);
    }

    @Test
    public void restartReportsNoRootNoSystemUiAndCancel() throws Exception {
        String status = restart(false, "1234", AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.restart_no_root), status);
        // root_prompt is removed in finally, so the later cases run without it even if this one
        // fails.
        File prompt = new File(PHONE, "root_prompt");
        prompt.createNewFile();
        try {
            status = restart(true, "1234", AlertDialog.BUTTON_POSITIVE);
        } finally {
            prompt.delete();
        }
        assertEquals(activity.getString(R.string.restart_no_root), status);
        status = restart(true, null, AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.restart_failed,
                "pkill: no process found: com.android.systemui"), status);
        // Cancelling leaves the status at the scope tip and the pid file still at 1234.
        status = restart(true, "1234", AlertDialog.BUTTON_NEGATIVE);
        assertEquals(activity.getString(R.string.tip_scope), status);
        assertEquals("1234", Files.readString(new File(PHONE, "systemui.pid").toPath()).trim());
    }
}
