/*
 * At client start, wraps vanilla HUD renderers using Fabric API classes looked up by name. It
 * tries a registry with replaceElement first, then a layer registration callback, and only logs
 * when neither works. Each vanilla renderer is replaced with a java.lang.reflect.Proxy of the same
 * interface. While DroidBridgeDualScreenConfig.shouldHideExternalHud() is true, the proxy passes
 * the call's arguments to NaturalHotbarCapture.feed and skips void calls; otherwise it delegates
 * to the original. The flag is read on every call, so hiding can change at runtime without
 * registering again.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.function.Function;

import net.fabricmc.api.ClientModInitializer;

/**
 * Replaces vanilla HUD element renderers with wrappers when the Fabric API supports it.
 *
 * This intentionally uses reflection so the mod can still compile/run on runtimes where
 * HudElementRegistry is unavailable. The mixin fallbacks remain active otherwise.
 */
public final class DroidBridgeHudElementSuppressor implements ClientModInitializer {
    private static final String PREFIX = "[DroidBridgeDualScreen] ";

    /**
     * VanillaHudElements field names to replace. The crosshair is left untouched.
     */
    private static final String[] MODERN_ELEMENTS = new String[] {
            "HOTBAR",
            "HELD_ITEM_TOOLTIP",
            "INFO_BAR",
            "EXPERIENCE_LEVEL",
            "HEALTH_BAR",
            "ARMOR_BAR",
            "FOOD_BAR",
            "MOUNT_HEALTH",
            "AIR_BAR",
            "STATUS_EFFECTS",
            "BOSS_BAR",
            "DROIDBRIDGE_KEEP_CROSSHAIR",
            "SLEEP",
            "DEMO_TIMER",
            "DEBUG_HUD",
            "SCOREBOARD",
            "OVERLAY_MESSAGE",
            "TITLE_AND_SUBTITLE",
            "CHAT"
    };

    /**
     * Minecraft 1.21.5 Fabric used HudLayerRegistrationCallback instead of
     * HudElementRegistry.replaceElement().
     */
    private static final String[] LEGACY_1215_LAYERS = new String[] {
            "HOTBAR_AND_BARS",
            "EXPERIENCE_LEVEL",
            "STATUS_EFFECTS",
            "BOSS_BAR",
            "DROIDBRIDGE_KEEP_CROSSHAIR",
            "SLEEP",
            "DEMO_TIMER",
            "DEBUG",
            "SCOREBOARD",
            "OVERLAY_MESSAGE",
            "TITLE_AND_SUBTITLE",
            "CHAT",
            "PLAYER_LIST",
            "SUBTITLES"
    };

    @Override
    public void onInitializeClient() {
        // The two paths are exclusive: true from the first skips the second, while false or a
        // thrown error, such as ClassNotFoundException when a class is absent, falls through to
        // the next one.
        try {
            if (installModernHudElementPath()) {
                return;
            }
        } catch (Throwable t) {
            System.out.println(PREFIX + "Modern HUD API unavailable: " + shortError(t));
        }

        try {
            if (installLegacy1215HudLayerPath()) {
                return;
            }
        } catch (Throwable t) {
            System.out.println(PREFIX + "1.21.5 HUD layer API unavailable: " + shortError(t));
        }

        System.out.println(PREFIX + "No supported Fabric HUD registration API found; mixin suppression remains fallback");
    }

    /**
     * Returns false when replaceElement is absent or when none of the listed fields exists,
     * letting the layer path run. findMethod matches only name and arity, so the first
     * two-argument replaceElement is used. Only NoSuchFieldException is caught per element; any
     * other failure leaves the loop and propagates to onInitializeClient.
     */
    private static boolean installModernHudElementPath() throws Exception {
        Class<?> registryClass = Class.forName("net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry");
        Class<?> vanillaClass = Class.forName("net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements");
        Class<?> hudElementClass = Class.forName("net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement");
        Method replaceElement = findMethod(registryClass, "replaceElement", 2);
        if (replaceElement == null) {
            return false;
        }

        int replaced = 0;
        for (String fieldName : MODERN_ELEMENTS) {
            try {
                Field field = vanillaClass.getField(fieldName);
                Object vanillaId = field.get(null);
                Function<Object, Object> replacer = original -> wrapDynamicInterface(hudElementClass, original);
                replaceElement.invoke(null, vanillaId, replacer);
                replaced++;
            } catch (NoSuchFieldException ignored) {
                // Element not present in this Fabric API build.
            }
        }
        System.out.println(PREFIX + "Fabric HudElementRegistry dynamic suppression registered; replaced=" + replaced + " v180");
        return replaced > 0;
    }

    /**
     * Registers a proxy implementing the callback interface on the EVENT field; layers are
     * replaced later, when the event calls the proxy's register method with a drawer. Returning
     * true means only that the callback was registered, not that any layer was replaced.
     */
    private static boolean installLegacy1215HudLayerPath() throws Exception {
        Class<?> callbackClass = Class.forName("net.fabricmc.fabric.api.client.rendering.v1.HudLayerRegistrationCallback");
        Class<?> identifiedLayerClass = Class.forName("net.fabricmc.fabric.api.client.rendering.v1.IdentifiedLayer");
        Object event = callbackClass.getField("EVENT").get(null);
        if (event == null) {
            return false;
        }

        // Object methods are answered locally. Any interface method named register whose first
        // argument is non-null triggers layer replacement, and every call returns a null, false or
        // zero default.
        InvocationHandler callbackHandler = (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return objectMethod(proxy, method, args);
            }
            if ("register".equals(method.getName()) && args != null && args.length >= 1 && args[0] != null) {
                installLegacyLayersOnDrawer(args[0], identifiedLayerClass);
            }
            return defaultValue(method.getReturnType());
        };

        Object callback = Proxy.newProxyInstance(
                callbackClass.getClassLoader(),
                new Class<?>[]{callbackClass},
                callbackHandler
        );

        // Assignability is accepted in either direction, so a register declared with a supertype
        // or subtype of the callback interface still matches.
        Method register = findCompatibleOneArgMethod(event.getClass(), "register", callbackClass);
        if (register == null) {
            throw new NoSuchMethodException("Event.register(HudLayerRegistrationCallback)");
        }
        register.invoke(event, callback);
        System.out.println(PREFIX + "Fabric 1.21.5 HudLayerRegistrationCallback compatibility registered v180");
        return true;
    }

    /**
     * Looks up replaceLayer on the drawer's runtime class and replaces each listed layer ID that
     * exists as a field on identifiedLayerClass. Unlike the registry path, any failure other than
     * a missing field is logged per layer and the loop continues.
     */
    private static void installLegacyLayersOnDrawer(Object drawer, Class<?> identifiedLayerClass) {
        Method replaceLayer = findMethod(drawer.getClass(), "replaceLayer", 2);
        if (replaceLayer == null) {
            System.out.println(PREFIX + "1.21.5 LayeredDrawerWrapper.replaceLayer not found");
            return;
        }

        int replaced = 0;
        for (String fieldName : LEGACY_1215_LAYERS) {
            try {
                Field field = identifiedLayerClass.getField(fieldName);
                Object vanillaLayer = field.get(null);
                Function<Object, Object> replacer = original -> wrapDynamicInterface(identifiedLayerClass, original);
                replaceLayer.invoke(drawer, vanillaLayer, replacer);
                replaced++;
            } catch (NoSuchFieldException ignored) {
                // Not every 1.21.5 layer ID exists in every version/fabric-api build.
            } catch (Throwable t) {
                System.out.println(PREFIX + "Unable to wrap 1.21.5 HUD layer " + fieldName + ": " + shortError(t));
            }
        }
        System.out.println(PREFIX + "Fabric 1.21.5 dynamic HUD layer suppression active; replaced=" + replaced + " v180");
    }

    /**
     * Builds a proxy of interfaceClass that delegates to original; a null original yields null.
     * The hide flag is read separately for feeding and for skipping, so it may be read twice per
     * call, and a non-void method still reaches original while hiding.
     */
    private static Object wrapDynamicInterface(Class<?> interfaceClass, Object original) {
        if (original == null) {
            return null;
        }
        InvocationHandler handler = (proxy, method, args) -> {
            if (method.getDeclaringClass() != Object.class && DroidBridgeDualScreenConfig.shouldHideExternalHud()) {
                NaturalHotbarCapture.feed(args);
            }
            if (method.getDeclaringClass() == Object.class) {
                return objectMethod(proxy, method, args);
            }
            // Only the drawing calls are suppressed; accessors such as the layer id answer as before.
            if (method.getReturnType() == void.class && DroidBridgeDualScreenConfig.shouldHideExternalHud()) {
                return defaultValue(method.getReturnType());
            }
            try {
                method.setAccessible(true);
                // Unwrapping InvocationTargetException rethrows the renderer's own exception, as
                // if the original had been called directly.
                return method.invoke(original, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        };
        return Proxy.newProxyInstance(interfaceClass.getClassLoader(), new Class<?>[]{interfaceClass}, handler);
    }

    /**
     * A proxy dispatches only toString, hashCode and equals from Object, so these three cases
     * cover them; equality and hashing go by identity.
     */
    private static Object objectMethod(Object proxy, Method method, Object[] args) {
        String name = method.getName();
        if ("toString".equals(name)) return "DroidBridgeDynamicHudWrapper";
        if ("hashCode".equals(name)) return System.identityHashCode(proxy);
        if ("equals".equals(name)) return args != null && args.length > 0 && proxy == args[0];
        return null;
    }

    /**
     * Public methods, inherited ones included, are searched before methods declared directly on
     * type. The first match by name and parameter count wins, so overloads with the same arity are
     * not told apart.
     */
    private static Method findMethod(Class<?> type, String name, int arity) {
        for (Method method : type.getMethods()) {
            if (name.equals(method.getName()) && method.getParameterCount() == arity) {
                method.setAccessible(true);
                return method;
            }
        }
        for (Method method : type.getDeclaredMethods()) {
            if (name.equals(method.getName()) && method.getParameterCount() == arity) {
                method.setAccessible(true);
                return method;
            }
        }
        return null;
    }

    /**
     * Only public methods are searched, and the first compatible one is returned.
     */
    private static Method findCompatibleOneArgMethod(Class<?> type, String name, Class<?> argType) {
        for (Method method : type.getMethods()) {
            if (!name.equals(method.getName()) || method.getParameterCount() != 1) continue;
            Class<?> parameter = method.getParameterTypes()[0];
            if (parameter.isAssignableFrom(argType) || argType.isAssignableFrom(parameter)) {
                method.setAccessible(true);
                return method;
            }
        }
        return null;
    }

    /**
     * Supplies what a skipped proxy call returns: null for void and reference types, and false or
     * a zero of the matching primitive otherwise. Returning null for a primitive return type would
     * make the proxy throw NullPointerException.
     */
    private static Object defaultValue(Class<?> returnType) {
        if (returnType == Void.TYPE || !returnType.isPrimitive()) return null;
        if (returnType == Boolean.TYPE) return Boolean.FALSE;
        if (returnType == Byte.TYPE) return Byte.valueOf((byte) 0);
        if (returnType == Short.TYPE) return Short.valueOf((short) 0);
        if (returnType == Integer.TYPE) return Integer.valueOf(0);
        if (returnType == Long.TYPE) return Long.valueOf(0L);
        if (returnType == Float.TYPE) return Float.valueOf(0f);
        if (returnType == Double.TYPE) return Double.valueOf(0d);
        if (returnType == Character.TYPE) return Character.valueOf('\0');
        return null;
    }

    /**
     * Unwraps one level of InvocationTargetException, so the log shows the underlying exception's
     * simple class name, plus ": " and its message when the message is non-empty.
     */
    private static String shortError(Throwable t) {
        Throwable root = t;
        if (root instanceof InvocationTargetException && root.getCause() != null) {
            root = root.getCause();
        }
        String message = root.getMessage();
        return root.getClass().getSimpleName() + (message == null || message.isEmpty() ? "" : ": " + message);
    }
}
