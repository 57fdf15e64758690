/*
 * Forge entry point for the mod id droidbridge_dualscreen. Its constructor reflectively starts a
 * fixed list of core classes, registers the config screen, then subscribes itself to the Forge
 * event bus. The subscriber passes each event it receives to DroidBridgeLoaderHudBridge.handle.
 * Each reflective step catches Throwable and prints a message, so one missing class or failing
 * initializer does not stop the rest.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.lang.reflect.InvocationTargetException;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod("droidbridge_dualscreen")
public final class DroidBridgeForge1201Mod {
    public DroidBridgeForge1201Mod() {
        System.out.println("[DroidBridgeDualScreen] Forge 1.20.1 loader bridge 0.9.11 initializing");
        // Core classes start before the event bus registration, so they have been initialized
        // before any event reaches onEvent.
        startCore();
        DroidBridgeForge1201ConfigBridge.register();
        try {
            // The bus is found by reflection, so a missing class or field is caught below instead
            // of failing construction.
            Object bus = Class.forName("net.minecraftforge.common.MinecraftForge").getField("EVENT_BUS").get(null);
            bus.getClass().getMethod("register", Object.class).invoke(bus, this);
            System.out.println("[DroidBridgeDualScreen] Forge client event bridge registered");
        } catch (Throwable t) {
            System.out.println("[DroidBridgeDualScreen] Forge event registration failed: " + t);
        }
    }

    /**
     * Declared with the base Event type, so the bus delivers events of every type here.
     */
    @SubscribeEvent
    public void onEvent(Event event) {
        DroidBridgeLoaderHudBridge.handle(event);
    }

    private static void startCore() {
        // Runs in list order, and each class is tried on its own, so a failure in one is logged
        // and the next still runs.
        for (String className : new String[] {
            "ca.solsatra.droidbridge.dualscreen.DroidBridgeDualScreenMod",
            "ca.solsatra.droidbridge.dualscreen.DroidBridgeJsonModelExporter",
            "ca.solsatra.droidbridge.dualscreen.assets.DroidBridgeSpecialTextureExporter",
            "ca.solsatra.droidbridge.dualscreen.DroidBridgeDualScreenCoordinateWriter",
            "ca.solsatra.droidbridge.dualscreen.DroidBridgeLiveIconMailbox"
        }) init(className);
    }

    private static void init(String className) {
        try {
            // Loads and initializes the class with DroidBridgeLoaderHudBridge's class loader, then
            // needs a no-argument constructor and a public no-argument onInitializeClient.
            Class<?> type = Class.forName(className, true, DroidBridgeLoaderHudBridge.class.getClassLoader());
            Object instance = type.getDeclaredConstructor().newInstance();
            type.getMethod("onInitializeClient").invoke(instance);
            System.out.println("[DroidBridgeDualScreen] loader bridge initialized " + className);
        } catch (Throwable t) {
            Throwable real = t instanceof InvocationTargetException && t.getCause() != null ? t.getCause() : t;
            System.out.println("[DroidBridgeDualScreen] loader bridge init failed safely " + className + ": " + real);
        }
    }
}
