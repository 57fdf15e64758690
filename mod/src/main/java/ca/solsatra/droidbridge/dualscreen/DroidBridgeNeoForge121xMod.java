/*
 * NeoForge constructs this entry class, which boots each shared runtime class by name via its
 * no-arg constructor and onInitializeClient. It then registers itself on the game event bus so
 * onRenderGuiLayerPre receives events, and finally registers the config screen. Each step logs its
 * own failure and continues, so one broken class does not stop the later ones.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.lang.reflect.Method;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;

/**
 * NeoForge loader entry for DroidBridge Dual Screen.
 *
 * <p>Initializes the shared DroidBridge runtime classes reflectively, registers itself on the
 * game event bus and forwards RenderGuiLayerEvent.Pre to the loader HUD bridge.
 */
@Mod("droidbridge_dualscreen")
public final class DroidBridgeNeoForge121xMod {
  private static final String TAG = "[DroidBridgeDualScreen] ";

  public DroidBridgeNeoForge121xMod() {
    initialize("ca.solsatra.droidbridge.dualscreen.DroidBridgeDualScreenMod");
    initialize("ca.solsatra.droidbridge.dualscreen.DroidBridgeHudElementSuppressor");
    initialize("ca.solsatra.droidbridge.dualscreen.DroidBridgeJsonModelExporter");
    initialize("ca.solsatra.droidbridge.dualscreen.assets.DroidBridgeSpecialTextureExporter");
    initialize("ca.solsatra.droidbridge.dualscreen.DroidBridgeDualScreenCoordinateWriter");
    initialize("ca.solsatra.droidbridge.dualscreen.DroidBridgeLiveIconMailbox");
    registerGameEventBus();
    DroidBridgeNeoForgeConfigBridge.register();
    System.out.println(TAG + "NeoForge 1.21.1-1.21.5 loader port 0.9.11 initialized; RenderGuiLayer bridge active");
  }

  private static void initialize(String className) {
    try {
      // The class needs an accessible no-arg constructor and a public no-arg onInitializeClient;
      // otherwise an exception is thrown and logged below.
      final Class<?> type = Class.forName(className);
      final Object instance = type.getDeclaredConstructor().newInstance();
      type.getMethod("onInitializeClient").invoke(instance);
      System.out.println(TAG + "NeoForge loader initialized " + className);
    } catch (Throwable throwable) {
      // Walks to the deepest cause so the log shows the underlying error instead of a reflective
      // wrapper. The self-reference check stops on a cause that points to itself.
      Throwable root = throwable;
      while (root.getCause() != null && root.getCause() != root) {
        root = root.getCause();
      }
      System.out.println(TAG + "NeoForge loader initialization failed for " + className + ": " + root);
    }
  }

  private void registerGameEventBus() {
    try {
      // EVENT_BUS is a static field, hence the null target.
      final Object gameBus = Class.forName("net.neoforged.neoforge.common.NeoForge").getField("EVENT_BUS").get(null);
      Method register = null;
      // The first public one-argument register method wins; its parameter type is not checked.
      for (Method method : gameBus.getClass().getMethods()) {
        if ("register".equals(method.getName()) && method.getParameterCount() == 1) {
          register = method;
          break;
        }
      }
      if (register == null) {
        throw new NoSuchMethodException("NeoForge.EVENT_BUS.register(Object)");
      }
      // Registering the instance rather than the class is what lets the non-static @SubscribeEvent
      // method below be called.
      register.invoke(gameBus, this);
      System.out.println(TAG + "NeoForge game event bridge registered");
    } catch (Throwable throwable) {
      Throwable root = throwable;
      while (root.getCause() != null && root.getCause() != root) {
        root = root.getCause();
      }
      System.out.println(TAG + "NeoForge game event bridge registration failed: " + root);
    }
  }

  @SubscribeEvent
  public void onRenderGuiLayerPre(RenderGuiLayerEvent.Pre event) {
    // The whole event is passed on so the bridge can cancel it.
    DroidBridgeLoaderHudBridge.handle(event);
  }
}
