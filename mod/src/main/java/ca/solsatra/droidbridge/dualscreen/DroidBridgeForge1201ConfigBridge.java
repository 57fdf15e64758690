/*
 * Builds a Forge config-screen factory through reflection and hands it to the mod loading context,
 * so no exact Forge signature is compiled in. register looks up the loading context and picks a
 * one-argument constructor of the factory class. It asks buildScreenCallback for an object of that
 * constructor's parameter type, one that creates DroidBridgeForge1201ConfigScreen around the
 * parent screen. A Supplier wrapping the constructor call goes to registerExtensionPoint. Any
 * failure is caught and printed, and registered stays false so a later call tries again.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.gui.screens.Screen;

/**
 * Registers the config screen reflectively through ModLoadingContext.registerExtensionPoint,
 * adapting to whichever callback type Forge's ConfigScreenFactory constructor expects.
 */
final class DroidBridgeForge1201ConfigBridge {
    /**
     * Set only after registerExtensionPoint returns without throwing, and read and written only
     * inside the synchronized register, so the class lock guards it.
     */
    private static boolean registered;

    private DroidBridgeForge1201ConfigBridge() {
    }

    /** Registers the Forge config-screen factory once. Safe to call repeatedly. */
    static synchronized void register() {
        if (registered) {
            return;
        }
        try {
            Class<?> loadingContextClass =
                Class.forName("net.minecraftforge.fml.ModLoadingContext");
            Object loadingContext =
                loadingContextClass.getMethod("get").invoke(null);
            Class<?> factoryClass = Class.forName(
                "net.minecraftforge.client.ConfigScreenHandler$ConfigScreenFactory");
            Constructor<?> factoryCtor = null;
            // Takes the first declared constructor with exactly one parameter, whatever its type;
            // getDeclaredConstructors has no fixed order, so with several such constructors the
            // pick is not fixed.
            for (Constructor<?> constructor : factoryClass.getDeclaredConstructors()) {
                if (constructor.getParameterTypes().length == 1) {
                    factoryCtor = constructor;
                    break;
                }
            }
            if (factoryCtor == null) {
                throw new NoSuchMethodException("ConfigScreenFactory(single callback argument)");
            }
            // getDeclaredConstructors also returns non-public constructors, so access is opened
            // before newInstance is called.
            factoryCtor.setAccessible(true);

            final Constructor<?> finalFactoryCtor = factoryCtor;
            final Class<?> callbackType = finalFactoryCtor.getParameterTypes()[0];
            // Built once here, so an unsupported type throws before anything is registered, and
            // every factory the supplier creates shares this callback.
            final Object callback = buildScreenCallback(callbackType);
            // Each get call creates a new factory object; a failing constructor surfaces as a
            // RuntimeException whose cause has the InvocationTargetException wrapper removed.
            Supplier<Object> factory = new Supplier<Object>() {
                @Override public Object get() {
                    try {
                        return finalFactoryCtor.newInstance(callback);
                    } catch (Throwable throwable) {
                        throw new RuntimeException("Unable to create Forge ConfigScreenFactory using "
                            + callbackType.getName(), unwrap(throwable));
                    }
                }
            };

            Method registerExtensionPoint = null;
            // Matches by name and parameter count only, taking the first public two-argument
            // overload returned.
            for (Method method : loadingContextClass.getMethods()) {
                if ("registerExtensionPoint".equals(method.getName())
                        && method.getParameterTypes().length == 2) {
                    registerExtensionPoint = method;
                    break;
                }
            }
            if (registerExtensionPoint == null) {
                throw new NoSuchMethodException("ModLoadingContext.registerExtensionPoint");
            }
            // The factory class itself is the extension-point key, and the supplier is the value.
            registerExtensionPoint.invoke(loadingContext, factoryClass, factory);
            registered = true;
            System.out.println("[DroidBridgeDualScreen] Forge 1.20.1 config screen registered with callback="
                + callbackType.getName() + "; HUD/map/coordinates available from Mods");
        } catch (Throwable throwable) {
            // Catching Throwable also covers linkage errors when the Forge classes are absent, so
            // mod construction goes on.
            System.out.println("[DroidBridgeDualScreen] Forge 1.20.1 config screen registration failed safely: "
                + unwrap(throwable));
        }
    }

    /**
     * Tries a BiFunction (first argument ignored, second taken as parent), then a Function, then a
     * dynamic proxy for any other interface; a parent that is not a Screen becomes null, and a
     * non-interface type of neither shape throws IllegalStateException, which register catches.
     */
    private static Object buildScreenCallback(Class<?> callbackType) {
        BiFunction<Object, Object, Object> biFunction = new BiFunction<Object, Object, Object>() {
            @Override public Object apply(Object ignored, Object parent) {
                return new DroidBridgeForge1201ConfigScreen(asScreen(parent));
            }
        };
        // isInstance tests assignability of the anonymous object, e.g. true when callbackType is
        // BiFunction or a supertype such as Object.
        if (callbackType.isInstance(biFunction)) {
            return biFunction;
        }

        Function<Object, Object> function = new Function<Object, Object>() {
            @Override public Object apply(Object parent) {
                return new DroidBridgeForge1201ConfigScreen(asScreen(parent));
            }
        };
        if (callbackType.isInstance(function)) {
            return function;
        }

        if (callbackType.isInterface()) {
            return Proxy.newProxyInstance(
                DroidBridgeForge1201ConfigBridge.class.getClassLoader(),
                new Class<?>[] { callbackType },
                new InvocationHandler() {
                    @Override public Object invoke(Object proxy, Method method, Object[] args) {
                        // toString, hashCode and equals are answered locally so the proxy can be
                        // printed, hashed and compared without building a screen; any other Object
                        // method falls through to screen creation.
                        if (method.getDeclaringClass() == Object.class) {
                            String name = method.getName();
                            if ("toString".equals(name)) {
                                return "DroidBridgeForge1201ConfigScreenFactory";
                            }
                            if ("hashCode".equals(name)) {
                                return System.identityHashCode(proxy);
                            }
                            if ("equals".equals(name)) {
                                // Identity equality: true only when the single argument is this
                                // same proxy.
                                return proxy == (args == null ? null : args[0]);
                            }
                        }
                        // Any other interface method is treated as the screen-creating call: the
                        // first Screen among its arguments is the parent, or null if there is
                        // none.
                        Screen parent = null;
                        if (args != null) {
                            for (Object candidate : args) {
                                if (candidate instanceof Screen) {
                                    parent = (Screen) candidate;
                                    break;
                                }
                            }
                        }
                        return new DroidBridgeForge1201ConfigScreen(parent);
                    }
                }
            );
        }

        throw new IllegalStateException("Unsupported Forge config callback type: " + callbackType.getName());
    }

    /**
     * Any non-Screen value, including null, gives null, so the screen gets no parent instead of a
     * ClassCastException.
     */
    private static Screen asScreen(Object value) {
        return value instanceof Screen ? (Screen) value : null;
    }

    /**
     * Strips one level of InvocationTargetException so messages show the exception thrown inside
     * the reflective call; a wrapper with no cause is returned as is.
     */
    private static Throwable unwrap(Throwable throwable) {
        if (throwable instanceof InvocationTargetException && throwable.getCause() != null) {
            return throwable.getCause();
        }
        return throwable;
    }
}
