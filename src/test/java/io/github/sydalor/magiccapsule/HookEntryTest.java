/*
 * Checks the hook from SystemUI's side. Each test loads the module into a fresh class loader
 * through HookExample and reports packages as ready. It then drives the capsule's collapse calls
 * and compares the recorded call sequence with ON or OFF. The sequence only turns into ON once the
 * target package has been handed over with a loader that holds the capsule classes. Switch changes
 * reach the hook only after its 3 s cache runs out.
 */
package io.github.sydalor.magiccapsule;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import io.github.libxposed.api.XposedModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/** Each test is a new SystemUI process: HookEntry and the capsule stand-ins loaded afresh. */
@RunWith(RobolectricTestRunner.class)
public class HookEntryTest {

    /**
     * What collapse() returns when the hooks are in and the setting reads as on:
     * setDisplayState(1, true) runs as state 0, setDisplayState(2, false) passes through
     * unchanged, and the collapse runs as an expand.
     */
    private static final String ON =
            "setDisplayState(0, true); setDisplayState(2, false); setToExpandState(true); ";
    /**
     * What collapse() returns when no hook acts or the setting is off: the three calls SystemUI
     * makes, recorded unchanged.
     */
    private static final String OFF =
            "setDisplayState(1, true); setDisplayState(2, false); setToCollapseState(true, 0); ";

    /**
     * JUnit makes a new instance for each test, so each test gets its own loader, and the module's
     * classes and their static fields start new.
     */
    private final ClassLoader process = HookExample.newProcess();

    @Test
    public void keepsTheCapsuleExpandedInSystemUiWhileTheSwitchIsOn() throws Throwable {
        XposedModule module = HookExample.loadModule(process);
        // A package other than the target installs nothing, so the plain calls are still recorded.
        HookExample.packageReady(module, "com.android.settings", process);
        assertEquals(OFF, HookExample.collapse(process));
        HookExample.packageReady(module, HookEntry.TARGET_PACKAGE, process);
        assertEquals(ON, HookExample.collapse(process));
        // The switch starts on, and this click turns it off. The new value shows only once the 3 s
        // that the hook caches its value have passed.
        ScreenRunner.launch().findViewById(R.id.switch_keep_expanded).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(OFF, HookExample.collapse(process));
    }

    @Test
    public void installsOncePerProcessAndOnlyWhereTheCapsuleIs() throws Throwable {
        XposedModule module = HookExample.loadModule(process);
        // A loader with no parent cannot find the capsule classes, so nothing is hooked. The
        // following call with the real loader is expected to install nothing either, because
        // installation is tried only once per process.
        HookExample.packageReady(module, HookEntry.TARGET_PACKAGE, new ClassLoader(null) {
        });
        assertEquals(OFF, HookExample.collapse(process));
        HookExample.packageReady(module, HookEntry.TARGET_PACKAGE, process);
        assertEquals(OFF, HookExample.collapse(process));

        ClassLoader second = HookExample.newProcess();
        module = HookExample.loadModule(second);
        HookExample.packageReady(module, HookEntry.TARGET_PACKAGE, second);
        // The second call in the same process must not hook again. The count below expects one
        // install log line for each of the two processes.
        HookExample.packageReady(module, HookEntry.TARGET_PACKAGE, second);
        assertEquals(ON, HookExample.collapse(second));
        assertEquals(2, ShadowLog.getLogsForTag(HookEntry.TAG).stream()
                .filter(log -> log.msg.startsWith("install pkg=")).count());
    }

    @Test
    public void cachesTheSettingThreeSecondsAndReadsUnreadableAsOn() throws Throwable {
        SharedPreferences prefs = RuntimeEnvironment.getApplication()
                .getSharedPreferences(SettingsStore.PREFS_NAME, Context.MODE_PRIVATE);
        HookExample.packageReady(HookExample.loadModule(process), HookEntry.TARGET_PACKAGE, process);
        assertEquals(ON, HookExample.collapse(process));
        // This is written after the on value was cached. At 2999 ms the old value still holds, and
        // one more millisecond reaches the 3 s expiry.
        prefs.edit().putBoolean(SettingsStore.KEY_KEEP_EXPANDED, false).commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999));
        assertEquals(ON, HookExample.collapse(process));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(OFF, HookExample.collapse(process));

        // A string stored under the boolean key cannot be read as a boolean, and the hook is
        // expected to treat that as on.
        prefs.edit().putString(SettingsStore.KEY_KEEP_EXPANDED, "off").commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(ON, HookExample.collapse(process));
    }
}
