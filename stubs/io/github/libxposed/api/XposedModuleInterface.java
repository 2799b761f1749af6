/*
 * Stand-in for the libxposed API's module interface: the parameter that the framework hands to
 * onPackageReady for each package it loads the module into.
 */
package io.github.libxposed.api;

public interface XposedModuleInterface {

    interface PackageReadyParam {
        String getPackageName();

        boolean isFirstPackage();

        ClassLoader getClassLoader();
    }
}
