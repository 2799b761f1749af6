/*
 * Module entry point called by the libxposed framework for each ready package. It logs the
 * package, ignores every package but com.android.systemui, and passes that package's class loader
 * and this module to CapsuleHooks.install. Any Throwable is caught and logged through safeLog.
 */
package io.github.sydalor.magiccapsule;

import android.util.Log;

import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

/**
 * 模块入口。扩展 libxposed {@link XposedModule}。
 *
 * <p>在目标包 {@code com.android.systemui} 内，交给
 * {@link CapsuleHooks#install(XposedModule, ClassLoader, String)} 安装防收起 Hook；其余包直接忽略。
 *
 * <p>防御为主：目标包不匹配直接 return；安装内部再 try/catch。<b>本类任何路径都不向 SystemUI 抛出未捕获异常。</b>
 */
public class HookEntry extends XposedModule {

    /** 日志 TAG。 */
    public static final String TAG = "MagicCapsule";

    /** SystemUI 包名。 */
    public static final String TARGET_PACKAGE = "com.android.systemui";

    /**
     * 包准备就绪回调。安装在 {@link CapsuleHooks} 内部进行；失败被完全吞掉。
     */
    @Override
    public void onPackageReady(XposedModuleInterface.PackageReadyParam param) {
        // Preset so the error log still names something if getPackageName throws.
        String pkg = "<unknown>";
        try {
            pkg = param.getPackageName();
            log(Log.INFO, TAG, "MagicCapsule onPackageReady pkg=" + pkg
                    + " first=" + param.isFirstPackage());

            // Calling equals on the constant also handles a null package name without throwing.
            if (!TARGET_PACKAGE.equals(pkg)) {
                // 非目标包直接忽略。
                return;
            }

            // 出现这行日志，说明本模块已在 SystemUI 中加载。
            log(Log.INFO, TAG, "MagicCapsule ENTRY LOADED pkg=" + pkg);

            // Passing this gives the hooks a module to log through and to read remote preferences
            // from.
            CapsuleHooks.install(this, param.getClassLoader(), pkg);
        } catch (Throwable t) {
            // 吞掉一切，不向 SystemUI 抛出。
            safeLog(Log.ERROR, "onPackageReady 失败 pkg=" + pkg, t);
        }
    }

    /**
     * 统一的日志兜底入口（保留 try/catch 作为最后防线）。
     */
    void safeLog(int level, String msg, Throwable t) {
        // Catches anything the framework log call throws, since this runs inside the outer catch
        // path.
        try {
            log(level, TAG, msg, t);
        } catch (Throwable ignored) {
            // 吞掉。
        }
    }

    void safeLog(int level, String msg) {
        try {
            log(level, TAG, msg);
        } catch (Throwable ignored) {
            // 吞掉。
        }
    }
}
