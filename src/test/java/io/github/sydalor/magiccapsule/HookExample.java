/*
 * Does the framework's part only: reads META-INF/xposed/java_init.list, creates the class it
 * names, hands it another package and then com.android.systemui, and calls the capsule's collapse
 * methods as SystemUI would, before and 3 s after the settings screen's switch is turned off. Not a
 * test: run it by name (see README).
 */
package io.github.sydalor.magiccapsule;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HookExample {

    /**
     * Shared prefix of the capsule class names; collapse appends SetLayout and Layout to it.
     */
    private static final String CAPSULE =
            "com.hihonor.systemui.dynamicserver.view.dynamiccapsule.HnDynamicCapsule";

    /** A new process: this app's classes and the capsule stand-ins loaded afresh. */
    static ClassLoader newProcess() {
        // Loads child-first for this app's packages and the capsule's packages: those classes are
        // defined again from the parent's class files, so each loader gets its own copies with
        // their own static fields. Every other class, XposedModule included, is shared through the
        // parent. Reflected Methods of distinct classes are not equal, so hooks recorded on one
        // loader's methods do not fire for another loader's methods.
        return new ClassLoader(HookExample.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.startsWith("io.github.sydalor.") && !name.startsWith("com.hihonor.")) {
                    return super.loadClass(name, resolve);
                }
                // The lock and the findLoadedClass check make a repeated request for the same name
                // return the class already defined here. Defining it a second time would throw
                // LinkageError.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    if (loaded != null) {
                        return loaded;
                    }
                    // A missing class file gives a null stream, so readAllBytes throws
                    // NullPointerException, which is reported as ClassNotFoundException.
                    try (InputStream in = getResourceAsStream(name.replace('.', '/') + ".class")) {
                        byte[] bytes = in.readAllBytes();
                        return defineClass(name, bytes, 0, bytes.length);
                    } catch (IOException | NullPointerException e) {
                        throw new ClassNotFoundException(name, e);
                    }
                }
            }
        };
    }

    /** Creates the module that java_init.list names, in that process. */
    static XposedModule loadModule(ClassLoader process) throws Exception {
        // The list holds one class name, and trim drops the line ending. Loading the class through
        // process ties the module to that loader's fresh copies.
        try (InputStream in = process.getResourceAsStream("META-INF/xposed/java_init.list")) {
            String name = new String(in.readAllBytes(), UTF_8).trim();
            return (XposedModule) process.loadClass(name).getDeclaredConstructor().newInstance();
        }
    }

    static void packageReady(XposedModule module, String packageName, ClassLoader loader) {
        // isFirstPackage is fixed at true, so every call looks like the first package of its
        // process.
        module.onPackageReady(new XposedModuleInterface.PackageReadyParam() {
            @Override
            public String getPackageName() {
                return packageName;
            }

            @Override
            public boolean isFirstPackage() {
                return true;
            }

            @Override
            public ClassLoader getClassLoader() {
                return loader;
            }
        });
    }

    /** Calls the collapse methods as SystemUI would and tells what the capsule ran after each. */
    static String collapse(ClassLoader process) throws Throwable {
        // New instances are made on every call, so state reflects only this call's sequence.
        Class<?> setLayout = process.loadClass(CAPSULE + "SetLayout");
        Object layout = setLayout.getDeclaredConstructor().newInstance();
        Object capsule = process.loadClass(CAPSULE + "Layout").getDeclaredConstructor().newInstance();
        Field state = setLayout.getField("state");
        StringBuilder states = new StringBuilder();
        // Each row is a method name followed by its arguments, and copyOfRange drops the name.
        // Going through XposedModule.call runs every interceptor hooked on that Method before the
        // original method.
        for (Object[] call : new Object[][]{{"setDisplayState", 1, true},
                {"setDisplayState", 2, false}, {"setToCollapseState", capsule, true, 0}}) {
            // Methods are matched by name only, so every declared method with that name is called
            // with the row's arguments.
            for (Method method : setLayout.getDeclaredMethods()) {
                if (method.getName().equals(call[0])) {
                    XposedModule.call(method, layout, Arrays.copyOfRange(call, 1, call.length));
                }
            }
            // state is read after each call. With no hooks, the three entries joined with "; "
            // give HookEntryTest's OFF string.
            states.append(state.get(layout)).append("; ");
        }
        return states.toString();
    }

    @Test
    public void run() throws Throwable {
        // Sends Log output, including the module's install lines, to standard output.
        ShadowLog.stream = System.out;
        ClassLoader process = newProcess();
        XposedModule module = loadModule(process);
        packageReady(module, "com.android.settings", process);
        System.out.println("com.android.settings: " + collapse(process));
        packageReady(module, HookEntry.TARGET_PACKAGE, process);
        System.out.println("SystemUI, switch on: " + collapse(process));
        ScreenRunner.launch().findViewById(R.id.switch_keep_expanded).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        System.out.println("SystemUI, switch off, 3 s later: " + collapse(process));
    }
}
