/*
 * Stand-in for the libxposed API's module base class, which no registry here serves: only the
 * members that this app calls, written from those callers. It also does the framework's own part:
 * call() runs a hooked method through its interceptors down to the original by reflection, as the
 * framework's ART hook does on a phone.
 */
package io.github.libxposed.api;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class XposedModule implements XposedModuleInterface {

    /** The interceptors of each hooked method, in the order they were hooked. */
    private static final Map<Method, List<Interceptor>> HOOKS = new ConcurrentHashMap<>();

    public XposedModule() {
    }

    public void onPackageReady(PackageReadyParam param) {
    }

    public void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }

    public void log(int priority, String tag, String msg, Throwable tr) {
        Log.println(priority, tag, msg + '\n' + Log.getStackTraceString(tr));
    }

    /** The module app's own preferences of that name, the file its settings screen writes. */
    public SharedPreferences getRemotePreferences(String name) {
        return ActivityThread.currentApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public HookBuilder hook(Method method) {
        return interceptor -> HOOKS.computeIfAbsent(method, m -> new CopyOnWriteArrayList<>())
                .add(interceptor);
    }

    /** The framework's side: a call of method on thisObject, through every interceptor. */
    public static Object call(Method method, Object thisObject, Object... args) throws Throwable {
        return new Chain(method, thisObject, args, 0).proceed();
    }

    public interface HookBuilder {
        void intercept(Interceptor interceptor);
    }

    public interface Interceptor {
        Object intercept(Chain chain) throws Throwable;
    }

    public static final class Chain {
        private final Method method;
        private final Object thisObject;
        private final Object[] args;
        private final int index;

        Chain(Method method, Object thisObject, Object[] args, int index) {
            this.method = method;
            this.thisObject = thisObject;
            this.args = args;
            this.index = index;
        }

        public List<Object> getArgs() {
            return Arrays.asList(args);
        }

        public Object getThisObject() {
            return thisObject;
        }

        public Object proceed() throws Throwable {
            return proceed(args);
        }

        /** Hands args to the next interceptor, or to the original method after the last. */
        public Object proceed(Object[] args) throws Throwable {
            List<Interceptor> interceptors = HOOKS.getOrDefault(method, List.of());
            if (index < interceptors.size()) {
                return interceptors.get(index).intercept(
                        new Chain(method, thisObject, args, index + 1));
            }
            try {
                method.setAccessible(true);
                return method.invoke(thisObject, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }
}
