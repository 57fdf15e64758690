/*
 * Decides, for each HUD render-pre event, whether to cancel it, with every event access done by
 * reflection. The event class name must match, and a layer id is read through several getter
 * names. The hotbar and a fixed set of status-bar layers are cancelled when hiding is requested.
 * For the hotbar, DroidBridgeOfficialHotbarCapture receives the graphics object and its result
 * replaces the mod-wide hide flag. Reflection failures yield null or no action, so an unknown
 * event shape just renders normally.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.lang.reflect.Method;
import java.util.Locale;

/**
 * Cross-loader HUD bridge. Older Forge exposes RenderGuiOverlayEvent.Pre, while NeoForge uses
 * RenderGuiLayerEvent.Pre. Both are probed through reflection so one code path serves both
 * loader entrypoints.
 */
public final class DroidBridgeLoaderHudBridge {
  /**
   * Each flag limits its diagnostic line to a single print once it has been set.
   */
  private static volatile boolean loggedLayer;
  private static volatile boolean loggedUnknown;

  private DroidBridgeLoaderHudBridge() {
  }

  public static void handle(Object event) {
    if (event == null) {
      return;
    }
    final String className = event.getClass().getName();
    final String lowerClass = className.toLowerCase(Locale.ROOT);
    // Matching lowercase class-name substrings avoids a compile-time link to either event type.
    // For example, "...RenderGuiLayerEvent$Pre" lowercases to contain "renderguilayerevent$pre",
    // while Post events return here.
    if (!lowerClass.contains("renderguioverlayevent$pre") && !lowerClass.contains("renderguilayerevent$pre")) {
      return;
    }
    // This can be null if neither getter exists, and it is only consumed by the hotbar capture.
    final Object guiGraphics = invoke(event, "getGuiGraphics", "getGraphics");
    final String layerId = layerId(event);
    if (layerId == null) {
      if (!loggedUnknown) {
        loggedUnknown = true;
        System.out.println("[DroidBridgeDualScreen] loader HUD bridge could not resolve layer id from " + className);
      }
      return;
    }
    final String lowerId = layerId.toLowerCase(Locale.ROOT);
    if (!loggedLayer) {
      loggedLayer = true;
      System.out.println("[DroidBridgeDualScreen] loader HUD layer bridge active; firstLayer=" + layerId);
    }
    // These are plain substring tests, so "minecraft:player_health" matches "health" and
    // "minecraft:hotbar" sets hotbar; layers matching neither are never cancelled.
    final boolean hotbar = lowerId.contains("hotbar");
    final boolean hudElement = has(lowerId,
            "player_health", "health", "armor_level", "armor", "food_level", "food", "air_level",
            "experience_bar", "experience", "mount_health", "jump_bar", "jumpbar");

    boolean shouldHide = DroidBridgeDualScreenMod.shouldHideExternalHud();
    // The capture runs on every hotbar render, and its answer overrides the global flag, so the
    // hotbar can be hidden even when shouldHideExternalHud is false.
    if (hotbar) {
      shouldHide = DroidBridgeOfficialHotbarCapture.captureAndShouldHide(guiGraphics);
    }
    if (shouldHide && (hotbar || hudElement)) {
      cancel(event);
    }
  }

  private static boolean has(String value, String... needles) {
    for (String needle : needles) {
      if (value.contains(needle)) {
        return true;
      }
    }
    return false;
  }

  /**
   * String getters are tried first, then layer-object getters whose id or name is used, falling
   * back to the object's own string form. Null is returned only when every getter is missing,
   * throws or returns null.
   */
  private static String layerId(Object event) {
    Object value = invoke(event, "getName", "getLayerName", "getId");
    if (value != null) {
      return String.valueOf(value);
    }
    value = invoke(event, "getOverlay", "getLayer");
    if (value != null) {
      Object nested = invoke(value, "id", "getId", "name", "getName");
      return String.valueOf(nested != null ? nested : value);
    }
    return null;
  }

  private static void cancel(Object event) {
    // Both spellings are tried, and the first one taking a boolean is used; if none works, the
    // event is left uncancelled.
    for (String name : new String[]{"setCanceled", "setCancelled"}) {
      try {
        Method method = find(event.getClass(), name, 1);
        if (method != null && method.getParameterTypes()[0] == boolean.class) {
          method.setAccessible(true);
          method.invoke(event, Boolean.TRUE);
          return;
        }
      } catch (Throwable ignored) {
      }
    }
  }

  /**
   * Returns the first zero-argument method's result. A method that exists but throws falls through
   * to the next name, so null means either nothing worked or the method returned null.
   */
  private static Object invoke(Object target, String... names) {
    for (String name : names) {
      try {
        Method method = find(target.getClass(), name, 0);
        if (method != null) {
          method.setAccessible(true);
          return method.invoke(target);
        }
      } catch (Throwable ignored) {
      }
    }
    return null;
  }

  /**
   * Searches declared methods, private ones included, up the superclass chain, then public methods
   * of directly implemented interfaces. Matching is by name and parameter count only, which is why
   * cancel checks for a boolean parameter.
   */
  private static Method find(Class<?> type, String name, int parameterCount) {
    for (Class<?> current = type; current != null; current = current.getSuperclass()) {
      for (Method method : current.getDeclaredMethods()) {
        if (method.getName().equals(name) && method.getParameterTypes().length == parameterCount) {
          return method;
        }
      }
    }
    for (Class<?> iface : type.getInterfaces()) {
      for (Method method : iface.getMethods()) {
        if (method.getName().equals(name) && method.getParameterTypes().length == parameterCount) {
          return method;
        }
      }
    }
    return null;
  }
}
