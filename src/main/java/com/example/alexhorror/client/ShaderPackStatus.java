/*
 * Reports whether a shader pack is active and whether a shadow pass is being drawn, found by
 * reflection. It binds to the Iris/Oculus API under either of two package names and falls back to
 * OptiFine's config. Each public call runs resolve, which caches the found receiver and methods in
 * static fields. If an Iris API class exists but is not ready yet, nothing is cached and a later
 * call tries again; only when no shader mod is found is absent set, ending the search. Any failed
 * lookup or call reads as false.
 */
package com.example.alexhorror.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Reflection guard for the optional Iris/Oculus or OptiFine shader hooks. */
public final class ShaderPackStatus {
    private static final String[] IRIS_APIS = {
            "net.irisshaders.iris.api.v0.IrisApi",
            "net.coderbot.iris.api.v0.IrisApi"
    };
    /**
     * Receiver for the cached methods; null for OptiFine, whose methods are invoked without one.
     */
    private static Object api;
    private static Method inUseMethod;
    private static Method shadowMethod;
    private static Field shadowField;
    private static boolean absent;

    private ShaderPackStatus() {}

    public static boolean inUse() {
        Method method = resolveInUse();
        if (method == null) {
            return false;
        }
        try {
            return Boolean.TRUE.equals(method.invoke(api));
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static boolean renderingShadowPass() {
        resolve();
        try {
            // The Iris method is tried first, then OptiFine's static field; with neither bound,
            // the answer is false.
            if (shadowMethod != null) {
                return Boolean.TRUE.equals(shadowMethod.invoke(api));
            }
            return shadowField != null && shadowField.getBoolean(null);
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static Method resolveInUse() {
        resolve();
        return inUseMethod;
    }

    private static void resolve() {
        // A set inUseMethod serves as the bound flag, so after one success resolve returns at
        // once.
        if (absent || inUseMethod != null) {
            return;
        }
        boolean shaderModNotReady = false;
        for (String className : IRIS_APIS) {
            switch (bindIris(className)) {
                case READY -> {
                    return;
                }
                case NOT_READY -> shaderModNotReady = true;
                case MISSING -> {}
            }
        }
        // A not-ready Iris blocks the OptiFine fallback; binding OptiFine would set inUseMethod
        // and stop any later Iris bind.
        if (shaderModNotReady) {
            return;
        }
        if (!bindOptiFine()) {
            absent = true;
        }
    }

    private static Bind bindIris(String className) {
        try {
            Class<?> type = Class.forName(className);
            Object instance = type.getMethod("getInstance").invoke(null);
            Method inUse = method(type, "isShaderPackInUse");
            if (instance == null || inUse == null) {
                // An early Iris class may exist before its runtime holder is populated.
                return Bind.NOT_READY;
            }
            api = instance;
            inUseMethod = inUse;
            // May be null; the OptiFine shadow field stays unset on this path, so
            // renderingShadowPass then returns false.
            shadowMethod = method(type, "isRenderingShadowPass");
            return Bind.READY;
        } catch (ClassNotFoundException ignored) {
            return Bind.MISSING;
        } catch (Throwable ignored) {
            return Bind.NOT_READY;
        }
    }

    private static boolean bindOptiFine() {
        try {
            Class<?> config = Class.forName("net.optifine.Config");
            Method inUse = method(config, "isShaders");
            if (inUse == null) {
                return false;
            }
            api = null;
            inUseMethod = inUse;
            try {
                Class<?> shaders = Class.forName("net.optifine.shaders.Shaders");
                shadowField = shaders.getField("isShadowPass");
            } catch (Throwable ignored) {
                // The pack status is still useful without the shadow-pass override.
            }
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static java.lang.reflect.Method method(Class<?> type, String name) {
        try {
            return type.getMethod(name);
        } catch (NoSuchMethodException ignored) {
            return null;
        }
    }

    private enum Bind {
        READY,
        MISSING,
        NOT_READY
    }
}
