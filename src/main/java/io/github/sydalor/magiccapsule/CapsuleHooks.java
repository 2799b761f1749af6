/*
 * Installs two interceptors in the SystemUI process that keep the dynamic capsule expanded while
 * the keep-expanded setting is on. install runs at most once per process: it hooks setDisplayState
 * first and tries setToCollapseState only if that succeeded. Both callbacks ask keepExpanded,
 * which caches the remote preference for 3000 ms in volatile static fields shared by every call.
 * Each path catches Throwable, falls back to the original method and reports through the log
 * helpers, which do nothing when the module is null.
 */
package io.github.sydalor.magiccapsule;

import android.os.SystemClock;
import android.util.Log;

import io.github.libxposed.api.XposedModule;

import java.lang.reflect.Method;
import java.util.List;

/**
 * 荣耀魔法胶囊防自动收起模块的实际 Hook 逻辑。
 *
 * <p>拦截点位于
 * {@code com.hihonor.systemui.dynamicserver.view.dynamiccapsule.HnDynamicCapsuleSetLayout}：
 * {@code setDisplayState(int, boolean)} 与 {@code setToCollapseState(HnDynamicCapsuleLayout, boolean, int)}。
 * 由 {@link HookEntry} 在 {@code com.android.systemui} 进程内调用安装。
 *
 * <p>防御为主：每处 Hook 都包 try/catch；任何失败只记日志，绝不向 SystemUI 抛出未捕获异常。
 */
public final class CapsuleHooks {

    /** HnDynamicCapsuleSetLayout 的状态码。 */
    private static final int STATE_EXPAND = 0;
    /**
     * Only this value of setDisplayState's first argument is rewritten; every other state passes
     * through untouched.
     */
    private static final int STATE_COLLAPSE = 1;

    /** 动态胶囊相关类名。 */
    private static final String CLS_DYNAMIC_CAPSULE_SET_LAYOUT =
            "com.hihonor.systemui.dynamicserver.view.dynamiccapsule.HnDynamicCapsuleSetLayout";
    private static final String CLS_DYNAMIC_CAPSULE_LAYOUT =
            "com.hihonor.systemui.dynamicserver.view.dynamiccapsule.HnDynamicCapsuleLayout";

    /** 设置读取缓存：避免每次胶囊刷新都读取远程偏好。 */
    private static final long CACHE_TTL_MS = 3000L;
    /**
     * Not returned until haveCachedValue is true, so its initial value only matters as a
     * placeholder.
     */
    private static volatile boolean cachedValue = SettingsStore.DEFAULT_KEEP_EXPANDED;
    /**
     * Uptime in ms of the last real read. uptimeMillis does not jump when the wall clock is
     * changed.
     */
    private static volatile long cachedAt = 0L;
    /**
     * Needed because cachedAt of 0 alone would look fresh whenever uptime is under 3000 ms,
     * returning the placeholder without reading the setting.
     */
    private static volatile boolean haveCachedValue = false;

    /** 进程级幂等：防止同一进程被多次安装。 */
    private static volatile boolean installed = false;

    private CapsuleHooks() {
    }

    /**
     * 在 SystemUI 进程内安装胶囊相关 Hook。幂等，安全；任何失败只记录、不崩溃。
     *
     * <p>只有 {@code setDisplayState} 挂上后才继续挂 {@code setToCollapseState}。
     */
    public static void install(XposedModule module, ClassLoader loader, String packageName) {
        try {
            if (installed) {
                log(module, Log.INFO, "install 跳过：本进程已安装 (pkg=" + packageName + ")");
                return;
            }
            // Set before any hooking, so a later call returns early even if this install fails
            // partway, and the same methods are never hooked twice by this path.
            installed = true;
            log(module, Log.INFO, "install pkg=" + packageName);

            // The boolean returned by hookCollapseState is ignored, so the completion message is
            // logged even if only setDisplayState got hooked.
            if (hookDisplayState(module, loader)) {
                hookCollapseState(module, loader);
                log(module, Log.INFO, "install 完成：胶囊收起已被拦截");
            } else {
                log(module, Log.WARN, "install 未生效：目标方法不存在（本机型/版本不适用）");
            }
        } catch (Throwable t) {
            // 绝不向 SystemUI 抛异常。
            log(module, Log.ERROR, "install 失败（已吞掉，SystemUI 不受影响）", t);
        }
    }

    /**
     * 拦截 {@code HnDynamicCapsuleSetLayout.setDisplayState(int, boolean)}：当要设置
     * {@link #STATE_COLLAPSE} 且偏好为"保持展开"时，把状态改写为 {@link #STATE_EXPAND}。
     *
     * @return 是否成功找到并挂上（找不到目标方法属正常降级）
     */
    private static boolean hookDisplayState(XposedModule module, ClassLoader loader) {
        try {
            // Uses SystemUI's own class loader, and initialize=false avoids running the class's
            // static initializers at lookup time.
            Class<?> setLayout = Class.forName(CLS_DYNAMIC_CAPSULE_SET_LAYOUT, false, loader);
            // getDeclaredMethod sees only methods declared on this class, not inherited ones. A
            // missing method throws, is caught below and yields false.
            Method target = setLayout.getDeclaredMethod(
                    "setDisplayState", int.class, boolean.class);
            target.setAccessible(true);

            module.hook(target).intercept(chain -> {
                try {
                    List<Object> args = chain.getArgs();
                    // Going through Number accepts the boxed Integer the chain supplies.
                    int state = ((Number) args.get(0)).intValue();
                    // The setting is read only for collapse requests. Example: args (1, true) with
                    // the setting on proceed as (0, true); args (0, false) proceed unchanged.
                    if (state == STATE_COLLAPSE && keepExpanded(module)) {
                        boolean animate = (boolean) args.get(1);
                        log(module, Log.INFO, "拦截收起：" + STATE_COLLAPSE + " -> " + STATE_EXPAND
                                + " (animate=" + animate + ")");
                        // Replaces only the state and keeps the caller's animate flag.
                        return chain.proceed(new Object[]{STATE_EXPAND, animate});
                    }
                } catch (Throwable ignored) {
                    // 本回调内部失败绝不影响原逻辑：吞掉，按原样执行。
                }
                // Reached when the state is not a collapse, when the setting is off, or after an
                // exception in the block above.
                return chain.proceed();
            });
            return true;
        } catch (Throwable t) {
            log(module, Log.WARN, "hook setDisplayState 失败：" + t);
            return false;
        }
    }

    /**
     * 拦截 {@code HnDynamicCapsuleSetLayout.setToCollapseState(HnDynamicCapsuleLayout, boolean, int)}：
     * 当偏好为"保持展开"时改由调用 {@code setToExpandState(HnDynamicCapsuleLayout, boolean)}，
     * 并返回 null 而不执行原方法。
     */
    private static boolean hookCollapseState(XposedModule module, ClassLoader loader) {
        try {
            Class<?> setLayout = Class.forName(CLS_DYNAMIC_CAPSULE_SET_LAYOUT, false, loader);
            Class<?> capsuleLayout = Class.forName(CLS_DYNAMIC_CAPSULE_LAYOUT, false, loader);

            // Both methods are looked up before hooking, so if setToExpandState is absent nothing
            // is hooked and false is returned.
            Method toCollapse = setLayout.getDeclaredMethod(
                    "setToCollapseState", capsuleLayout, boolean.class, int.class);
            Method toExpand = setLayout.getDeclaredMethod(
                    "setToExpandState", capsuleLayout, boolean.class);
            toCollapse.setAccessible(true);
            toExpand.setAccessible(true);

            module.hook(toCollapse).intercept(chain -> {
                try {
                    // With the setting off, the original runs with all three arguments.
                    if (!keepExpanded(module)) {
                        return chain.proceed();
                    }
                    // The int third argument is dropped because setToExpandState takes only the
                    // capsule and the animate flag.
                    Object newCapsule = chain.getArgs().get(0);
                    boolean animate = (boolean) chain.getArgs().get(1);
                    log(module, Log.INFO, "拦截 setToCollapseState -> 展开 (animate=" + animate + ")");
                    // Runs on the same instance that received the collapse call. An exception
                    // thrown inside arrives wrapped by reflection and lands in the catch, which
                    // runs the original collapse.
                    toExpand.invoke(chain.getThisObject(), newCapsule, animate);
                } catch (Throwable ignored) {
                    // 吞掉，回退执行原逻辑，绝不影响 SystemUI 主路径。
                    return chain.proceed();
                }
                // On this path the original collapse never runs, and its caller receives null.
                return null;
            });
            return true;
        } catch (Throwable t) {
            log(module, Log.WARN, "hook setToCollapseState 失败（不影响主路径）：" + t);
            return false;
        }
    }

    /** 读取"保持展开"偏好（带短 TTL 缓存）。 */
    private static boolean keepExpanded(XposedModule module) {
        // Example: a real read at uptime 10000 is reused through 12999; a call at 13000 reads
        // again.
        long now = SystemClock.uptimeMillis();
        if (haveCachedValue && (now - cachedAt) < CACHE_TTL_MS) {
            return cachedValue;
        }
        // Value and timestamp are written before the flag. Because all three fields are volatile,
        // a thread that sees the flag true also sees them.
        cachedValue = SettingsStore.keepExpanded(module);
        cachedAt = now;
        haveCachedValue = true;
        return cachedValue;
    }

    /** 统一日志入口：绝不让日志反过来抛异常污染调用链。 */
    static void log(XposedModule module, int level, String msg) {
        // Passes a null Throwable so the two-argument module.log overload is chosen.
        log(module, level, msg, null);
    }

    static void log(XposedModule module, int level, String msg, Throwable tr) {
        // A null module makes logging a silent no-op, so callers need no null check.
        if (module == null) {
            return;
        }
        try {
            if (tr == null) {
                module.log(level, HookEntry.TAG, msg);
            } else {
                module.log(level, HookEntry.TAG, msg, tr);
            }
        } catch (Throwable ignored) {
            // 完全吞掉。
        }
    }
}
