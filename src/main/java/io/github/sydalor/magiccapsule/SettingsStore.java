/*
 * Holds the preference file name, key and default shared by the settings screen, which writes the
 * flag, and the SystemUI hook, which reads it. keepExpanded reads the flag through remote
 * preferences and returns the default, true, when the preferences are unavailable or the read
 * throws.
 */
package io.github.sydalor.magiccapsule;

import android.content.SharedPreferences;
import android.util.Log;

import io.github.libxposed.api.XposedModule;

/**
 * 模块设置的单一事实来源。配置界面与 SystemUI hook 共用本类，避免 prefs 名 / key / 默认值漂移。
 *
 * <p>hook 侧在 SystemUI 进程内通过 {@link XposedModule#getRemotePreferences(String)} 读取
 * （读取处另加短 TTL 缓存）。
 */
public final class SettingsStore {

    public static final String PREFS_NAME = "magiccapsule_settings";

    /** 开关：胶囊展开后是否阻止其自动收起。默认开。 */
    public static final String KEY_KEEP_EXPANDED = "keep_expanded";

    public static final boolean DEFAULT_KEEP_EXPANDED = true;

    private SettingsStore() {
    }

    /**
     * 由 hook 侧在 SystemUI 进程内调用：经 remote preferences 读取开关。取不到偏好对象
     * 或读取异常时按默认（保持展开）处理。
     */
    public static boolean keepExpanded(XposedModule module) {
        try {
            SharedPreferences remote = module.getRemotePreferences(PREFS_NAME);
            // A null preferences object counts as "no setting" and yields the default.
            if (remote == null) {
                return DEFAULT_KEEP_EXPANDED;
            }
            return remote.getBoolean(KEY_KEEP_EXPANDED, DEFAULT_KEEP_EXPANDED);
        } catch (Throwable t) {
            // 读设置失败不能影响 SystemUI：按默认（保持展开）兜底，绝不抛出。
            CapsuleHooks.log(module, Log.WARN, "读取设置失败，按默认（保持展开）处理: " + t);
            // The failure is logged through the module and the default is returned, so nothing is
            // thrown into the SystemUI callback.
            return DEFAULT_KEEP_EXPANDED;
        }
    }
}
