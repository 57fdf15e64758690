/*
 * Registers a config screen factory on this mod's NeoForge container, entirely by reflection. The
 * factory is a dynamic proxy implementing whichever of two factory interfaces loads. It is handed
 * to registerExtensionPoint, wrapped in a Supplier when that parameter expects one. Each factory
 * call builds a new DroidBridgeForge1201ConfigScreen whose parent is the first Screen found among
 * the arguments. The synchronized registered flag becomes true only on success, so a failed
 * attempt can be retried by a later call.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Optional;
import java.util.function.Supplier;

/**
 * Registers the DroidBridge config screen with NeoForge using reflection so that
 * package/API differences only log a message instead of failing.
 */
public final class DroidBridgeNeoForgeConfigBridge {
  private static boolean registered;
  private static final String TAG = "[DroidBridgeDualScreen] ";

  private DroidBridgeNeoForgeConfigBridge() {
  }

  public static synchronized void register() {
    if (registered) {
      return;
    }
    try {
      // resolveContainer also unwraps an Optional, so an absent mod id yields null here.
      final Object container = resolveContainer();
      if (container == null) {
        throw new IllegalStateException("mod container unavailable");
      }
      // Order matters: the first name that loads is the interface the proxy implements and the key
      // it is registered under.
      final Class<?> factoryType = firstClass(
              "net.neoforged.neoforge.client.gui.IConfigScreenFactory",
              "net.neoforged.neoforge.client.ConfigScreenHandler$ConfigScreenFactory");
      if (factoryType == null) {
        throw new ClassNotFoundException("NeoForge config screen factory API");
      }
      final Object factory = Proxy.newProxyInstance(
              DroidBridgeNeoForgeConfigBridge.class.getClassLoader(),
              new Class<?>[]{factoryType},
              (proxy, method, args) -> {
                // Proxies also route hashCode, equals and toString through this handler; answering
                // them here keeps printing or hashing the factory from building a screen.
                if (method.getDeclaringClass() == Object.class) {
                  if ("toString".equals(method.getName())) {
                    return "DroidBridgeNeoForgeConfigFactory";
                  }
                  if ("hashCode".equals(method.getName())) {
                    return System.identityHashCode(proxy);
                  }
                  if ("equals".equals(method.getName())) {
                    return proxy == (args == null ? null : args[0]);
                  }
                }
                // Any other interface method, whatever its name or arguments, creates a fresh
                // screen.
                return newConfigScreen(findParent(args));
              });
      Method registerScreen = findExtensionRegistration(container.getClass());
      if (registerScreen == null) {
        throw new NoSuchMethodException("ModContainer.registerExtensionPoint");
      }
      registerScreen.setAccessible(true);
      // The second parameter type decides the form, since the two API shapes differ there.
      final Class<?> valueType = registerScreen.getParameterTypes()[1];
      final Object value;
      if (Supplier.class.isAssignableFrom(valueType)) {
        // The Supplier always returns the same proxy instance.
        value = (Supplier<Object>) () -> factory;
      } else {
        value = factory;
      }
      registerScreen.invoke(container, factoryType, value);
      registered = true;
      System.out.println(TAG + "NeoForge config screen registered via " + factoryType.getName());
    } catch (Throwable throwable) {
      // Reflective invoke wraps thrown errors, so this unwraps one level to log the real cause.
      final Throwable cause = unwrap(throwable);
      System.out.println(TAG + "NeoForge config screen registration unavailable: " + cause);
    }
  }

  private static Object resolveContainer() throws Exception {
    final Class<?> modList = Class.forName("net.neoforged.fml.ModList");
    final Object list = modList.getMethod("get").invoke(null);
    final Object raw = modList.getMethod("getModContainerById", String.class)
            .invoke(list, "droidbridge_dualscreen");
    // Covers APIs that return either an Optional or the container directly.
    if (raw instanceof Optional<?> optional) {
      return optional.orElse(null);
    }
    return raw;
  }

  private static Method findExtensionRegistration(Class<?> containerType) {
    for (Method method : containerType.getMethods()) {
      // The second parameter is left unconstrained so that both the Supplier and the direct-value
      // signatures match.
      if ("registerExtensionPoint".equals(method.getName())
              && method.getParameterCount() == 2
              && method.getParameterTypes()[0] == Class.class) {
        return method;
      }
    }
    return null;
  }

  private static Object findParent(Object[] args) {
    if (args == null) return null;
    for (Object arg : args) {
      if (arg == null) continue;
      // Compares class names up the superclass chain, so a Screen subclass matches without this
      // code loading Screen itself.
      for (Class<?> type = arg.getClass(); type != null; type = type.getSuperclass()) {
        if ("net.minecraft.client.gui.screens.Screen".equals(type.getName())) {
          return arg;
        }
      }
    }
    return null;
  }

  private static Object newConfigScreen(Object parent) throws Exception {
    final Class<?> screenType = Class.forName("ca.solsatra.droidbridge.dualscreen.DroidBridgeForge1201ConfigScreen");
    for (Constructor<?> constructor : screenType.getDeclaredConstructors()) {
      if (constructor.getParameterCount() != 1) continue;
      Class<?> parameterType = constructor.getParameterTypes()[0];
      // With a null parent, the first one-argument constructor is called with null; otherwise the
      // parameter must accept the parent. Declared-constructor order is not fixed.
      if (parent == null || parameterType.isInstance(parent)) {
        constructor.setAccessible(true);
        return constructor.newInstance(parent);
      }
    }
    throw new NoSuchMethodException("DroidBridge config screen constructor");
  }

  private static Class<?> firstClass(String... names) {
    for (String name : names) {
      try {
        // Any failure, including linkage errors, moves on to the next name.
        return Class.forName(name);
      } catch (Throwable ignored) {
      }
    }
    return null;
  }

  private static Throwable unwrap(Throwable throwable) {
    // Only a single wrapper level is removed.
    return throwable instanceof InvocationTargetException && throwable.getCause() != null
            ? throwable.getCause() : throwable;
  }
}
