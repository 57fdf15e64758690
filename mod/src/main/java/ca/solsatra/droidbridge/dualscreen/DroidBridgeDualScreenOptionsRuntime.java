/*
 * Builds and drives the settings screen through reflection so one code path serves two screen
 * class families. createScreen() picks which screen class to instantiate from the parent, and that
 * screen calls initControls() to lay out eight option buttons plus Done. Each option id maps to
 * one stored setting through getValue(), setValue() and label(), and clicking flips the stored
 * value and relabels the button. closeToParent() reads the screen's droidBridge$parent field and
 * shows that parent again through the client's screen setter.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class DroidBridgeDualScreenOptionsRuntime {
    private static volatile boolean loggedFamily;

    private DroidBridgeDualScreenOptionsRuntime() {
    }

    /**
     * The screen class is loaded by name with this class's loader, and the chosen class must have
     * a public constructor taking a single Object.
     */
    public static Object createScreen(Object parent) throws Exception {
        boolean legacy = RuntimeReflection.isLegacyScreen(parent);
        String className = legacy
                ? "ca.solsatra.droidbridge.dualscreen.DroidBridgeDualScreenOptionsScreenLegacy"
                : "ca.solsatra.droidbridge.dualscreen.DroidBridgeDualScreenOptionsScreen";
        if (!loggedFamily) {
            loggedFamily = true;
            System.out.println("[DroidBridgeDualScreen] options family=" + (legacy ? "intermediary/legacy" : "named/modern"));
        }
        return Class.forName(className, true, DroidBridgeDualScreenOptionsRuntime.class.getClassLoader())
                .getConstructor(Object.class).newInstance(parent);
    }

    public static Object makeTextNamed(String text) {
        return RuntimeReflection.makeText(text, false);
    }

    public static Object makeTextLegacy(String text) {
        return RuntimeReflection.makeText(text, true);
    }

    /**
     * Reads the screen size with defaults of 320 by 240, then uses a single column of eight rows
     * when the height is at least 260 and a two-column, four-row grid otherwise. Any failure is
     * caught and printed, so the screen still opens with whatever buttons were added.
     */
    public static void initControls(Object screen) {
        try {
            int w = RuntimeReflection.readIntField(screen, 320, "width", "field_22789");
            int h = RuntimeReflection.readIntField(screen, 240, "height", "field_22790");
            // Button width is the screen width minus 40, clamped to 180..310; at width 320 this
            // gives bw 280 and x 20.
            int bw = Math.max(180, Math.min(310, w - 40));
            int x = Math.max(10, (w - bw) / 2);
            // Tall layout: rows start at y 40 and step by 24, so Done lands at 40 + 8 * 24 + 6 =
            // 238.
            if (h >= 260) {
                int y = 40;
                for (int id = 0; id < 8; id++) {
                    addToggle(screen, x, y, bw, id);
                    y += 24;
                }
                RuntimeReflection.addButton(screen, x, y + 6, bw, 20, "Done", new CloseAction(screen));
            } else {
                // Short layout at width 320: pairW is 300, each column is (300 - 6) / 2 = 147
                // wide, the left column sits at x 10 and the right at 163, and Done sits at y 48 +
                // 96 + 8 = 152.
                int gap = 6;
                int pairW = Math.max(180, Math.min(310, w - 20));
                int bw2 = (pairW - gap) / 2;
                int leftX = Math.max(5, (w - pairW) / 2);
                int rightX = leftX + bw2 + gap;
                int y = 48;
                int spacing = 24;
                // The two arrays together list every id 0..7 exactly once, fixing which option
                // appears in which cell.
                int[] left = {0, 3, 4, 5};
                int[] right = {6, 7, 1, 2};
                for (int row = 0; row < 4; row++) {
                    addToggle(screen, leftX, y + row * spacing, bw2, left[row]);
                    addToggle(screen, rightX, y + row * spacing, bw2, right[row]);
                }
                // Done keeps the single-column x and width, so it spans both columns at most
                // screen sizes.
                RuntimeReflection.addButton(screen, x, y + 4 * spacing + 8, bw, 20, "Done", new CloseAction(screen));
            }
            System.out.println("[DroidBridgeDualScreen] ModMenu controls added: Hide HUD / Legacy HUD / Health / Hunger / Armor / Air / Map / Coordinates / Done");
        } catch (Throwable t) {
            System.out.println("[DroidBridgeDualScreen] ModMenu controls failed: " + t);
        }
    }

    private static void addToggle$droidbridgeOriginal(Object screen, int x, int y, int width, int id) throws Exception {
        // The one-element array lets the action reach its own button, which exists only after
        // addButton returns; ref[0] is set before any click can happen.
        final Object[] ref = new Object[1];
        ref[0] = RuntimeReflection.addButton(screen, x, y, width, 20, label(id, getValue(id)), new ToggleAction(id, ref));
    }

    /**
     * Ids 0..7 name the same options in getValue, setValue and label; any other id reads false,
     * writes nothing and is labelled Option.
     */
    static boolean getValue(int id) {
        switch (id) {
            case 0: return DroidBridgeDualScreenConfig.readStoredHideExternalHud();
            case 1: return DroidBridgeDualScreenMapConfig.readStoredMapEnabled();
            case 2: return DroidBridgeDualScreenCoordinateConfig.readStoredCoordinatesEnabled();
            case 3: return DroidBridgeDualScreenConfig.readStoredLegacyHudEnabled();
            case 4: return DroidBridgeDualScreenConfig.readStoredShowHealth();
            case 5: return DroidBridgeDualScreenConfig.readStoredShowHunger();
            case 6: return DroidBridgeDualScreenConfig.readStoredShowArmor();
            case 7: return DroidBridgeDualScreenConfig.readStoredShowAir();
            default: return false;
        }
    }

    static void setValue(int id, boolean value) {
        switch (id) {
            case 0: DroidBridgeDualScreenConfig.setHideExternalHud(value); break;
            case 1: DroidBridgeDualScreenMapConfig.setMapEnabled(value); break;
            case 2: DroidBridgeDualScreenCoordinateConfig.setCoordinatesEnabled(value); break;
            case 3: DroidBridgeDualScreenConfig.setLegacyHudEnabled(value); break;
            case 4: DroidBridgeDualScreenConfig.setShowHealth(value); break;
            case 5: DroidBridgeDualScreenConfig.setShowHunger(value); break;
            case 6: DroidBridgeDualScreenConfig.setShowArmor(value); break;
            case 7: DroidBridgeDualScreenConfig.setShowAir(value); break;
            default: break;
        }
    }

    static String label(int id, boolean value) {
        String name;
        switch (id) {
            case 0: name = "Hide top Minecraft HUD"; break;
            case 1: name = "Bottom exploration map"; break;
            case 2: name = "Bottom coordinates"; break;
            case 3: name = "Legacy HUD"; break;
            case 4: name = "Health"; break;
            case 5: name = "Hunger"; break;
            case 6: name = "Armor"; break;
            case 7: name = "Air"; break;
            default: name = "Option"; break;
        }
        return name + ": " + (value ? "ON" : "OFF");
    }

    /**
     * Reads the stored value again on each click instead of keeping its own copy, so the toggle
     * follows changes made elsewhere.
     */
    private static final class ToggleAction implements Runnable {
        private final int id;
        private final Object[] ref;
        ToggleAction(int id, Object[] ref) { this.id = id; this.ref = ref; }
        @Override public void run() {
            boolean next = !getValue(id);
            setValue(id, next);
            RuntimeReflection.setButtonMessage(ref[0], label(id, next));
        }
    }

    private static final class CloseAction implements Runnable {
        private final Object screen;
        CloseAction(Object screen) { this.screen = screen; }
        @Override public void run() { closeToParent(screen); }
    }

    /**
     * Failures are printed and leave the current screen open.
     */
    public static void closeToParent(Object screen) {
        try {
            // The field is looked up by this exact name on the screen class and its superclasses;
            // if it is missing, the parent is null and the screen setter is called with null.
            Field parentField = findField(screen.getClass(), "droidBridge$parent");
            Object parent = parentField == null ? null : parentField.get(screen);
            ClassLoader cl = DroidBridgeDualScreenOptionsRuntime.class.getClassLoader();
            Class<?> minecraftClass;
            try {
                minecraftClass = Class.forName("net.minecraft.client.Minecraft", false, cl);
            } catch (Throwable ignored) {
                minecraftClass = Class.forName("net.minecraft.class_310", false, cl);
            }
            Object mc = null;
            // Prefers a static no-argument accessor with one of the two listed names; any other
            // static no-argument method returning the client type is invoked only as a fallback,
            // and a later named match replaces it.
            for (Method method : minecraftClass.getMethods()) {
                if (!Modifier.isStatic(method.getModifiers()) || method.getParameterCount() != 0 || !minecraftClass.isAssignableFrom(method.getReturnType())) continue;
                if ("getInstance".equals(method.getName()) || "method_1551".equals(method.getName())) {
                    mc = method.invoke(null);
                    break;
                }
                if (mc == null) {
                    try { mc = method.invoke(null); } catch (Throwable ignored) {}
                }
            }
            if (mc == null) return;
            // Picks a void one-argument method with one of the listed names whose parameter
            // accepts the parent; with a null parent any parameter type is accepted.
            for (Method method : minecraftClass.getMethods()) {
                if (method.getParameterCount() != 1 || method.getReturnType() != Void.TYPE) continue;
                Class<?> arg = method.getParameterTypes()[0];
                if (parent != null && !arg.isAssignableFrom(parent.getClass())) continue;
                if ("setScreen".equals(method.getName()) || "method_1507".equals(method.getName())) {
                    method.invoke(mc, parent);
                    return;
                }
            }
        } catch (Throwable t) {
            System.out.println("[DroidBridgeDualScreen] could not close config screen: " + t);
        }
    }

    private static Field findField(Class<?> type, String name) {
        Class<?> c = type;
        while (c != null) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (Throwable ignored) {
                c = c.getSuperclass();
            }
        }
        return null;
    }

    // The map option (id 1) is handled by the map mode controls instead of a plain toggle.
    private static void addToggle(Object screen, int x, int y, int width, int id) throws Exception {
        if (id == 1) {
            DroidBridgeDualScreenMapModeControls.addMapPair(screen, x, y, width);
            return;
        }
        addToggle$droidbridgeOriginal(screen, x, y, width, id);
    }
}
