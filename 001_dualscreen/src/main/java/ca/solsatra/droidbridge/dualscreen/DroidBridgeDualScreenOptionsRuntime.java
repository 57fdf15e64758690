/*
 * Builds the dual-screen HUD options screen and its buttons without compiling against one set of
 * game class names. createScreen probes the previous screen to choose the legacy or modern screen
 * class, then creates it reflectively with the previous screen as its parent. That screen's init
 * calls initControls. Each option is an index from 0 to 7, which getValue, setValue and label turn
 * into a config read, a config write and a button caption. The map row (index 1) becomes a
 * separate Map / Full Map pair, and Done routes to closeToParent.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public final class DroidBridgeDualScreenOptionsRuntime {
    /**
     * Makes the family line print once per run; volatile so a write on one thread is seen by
     * callers on others.
     */
    private static volatile boolean loggedFamily;

    private DroidBridgeDualScreenOptionsRuntime() {}

    public static Object createScreen(Object previousScreen) throws Exception {
        boolean legacy = RuntimeReflection.isLegacyScreen(previousScreen);
        String className = legacy
                ? "ca.solsatra.droidbridge.dualscreen.DroidBridgeDualScreenOptionsScreenLegacy"
                : "ca.solsatra.droidbridge.dualscreen.DroidBridgeDualScreenOptionsScreen";
        if (!loggedFamily) {
            loggedFamily = true;
            System.out.println("[DroidBridgeDualScreen] options family=" + (legacy
                    ? "intermediary/legacy"
                    : "named/modern"));
        }
        // Loading by name resolves only the chosen screen class; both screen classes need a public
        // constructor taking a single Object, or getConstructor throws to the caller.
        return Class.forName(className,
                true,
                DroidBridgeDualScreenOptionsRuntime.class.getClassLoader())
                .getConstructor(Object.class)
                .newInstance(previousScreen);
    }

    public static Object makeTextNamed(String value) {
        return RuntimeReflection.makeText(value, false);
    }

    public static Object makeTextLegacy(String value) {
        return RuntimeReflection.makeText(value, true);
    }

    /**
     * Lays out the option buttons on a screen that already has its size: height 260 or more gets
     * one column of eight rows, anything shorter gets two columns of four. Any failure is logged
     * and swallowed, so buttons added before it stay on screen.
     */
    public static void initControls(Object screen) {
        try {
            int w = RuntimeReflection.readIntField(screen, 320, "width", "field_22789");
            int h = RuntimeReflection.readIntField(screen, 240, "height", "field_22790");
            // For a 320-wide screen, panelWidth = max(180, min(310, 280)) = 280 and panelX =
            // max(10, 20) = 20, which centres the Done button; the panel is kept between 180 and
            // 310 wide.
            int panelWidth = Math.max(180, Math.min(310, w - 40));
            int panelX = Math.max(10, (w - panelWidth) / 2);

            // Single column: rows sit at y = 40, 64 … 208 in index order 0 to 7, and Done at 40 +
            // 8*24 + 6 = 238.
            if (h >= 260) {
                int rowHeight = 24;
                int startY = 40;
                int doneY = startY + (8 * rowHeight) + 6;
                for (int i = 0; i < 8; i++) addToggle(screen, panelX, startY + (i * rowHeight), panelWidth, i);
                RuntimeReflection.addButton(screen, panelX, doneY, panelWidth, 20, "Done",
                        new CloseAction(screen));
            } else {
                // On a 320 screen: columnWidth = max(180, min(310, 300)) = 300, columnLeft = 10,
                // each column is (300 - 6) / 2 = 147 wide, and columnRight = 10 + 147 + 6 = 163.
                int columnGap = 6;
                int columnWidth = Math.max(180, Math.min(310, w - 20));
                int columnLeft = Math.max(5, (w - columnWidth) / 2);
                int columnRight = columnLeft + ((columnWidth - columnGap) / 2) + columnGap;
                int rowHeight = 24;
                int startY = 48;
                // Row order for the two columns; each index 0 to 7 appears once, so the map pair
                // (index 1) lands in the right column's third row.
                int[] left = {0, 3, 4, 5};
                int[] right = {6, 7, 1, 2};
                for (int i = 0; i < 4; i++) {
                    addToggle(screen, columnLeft, startY + (i * rowHeight), (columnWidth - columnGap) / 2, left[i]);
                    addToggle(screen, columnRight, startY + (i * rowHeight), (columnWidth - columnGap) / 2, right[i]);
                }
                // Done goes below the four rows at 48 + 4*24 + 8 = 152 and takes the single-column
                // panel width, not the columns' width.
                int doneY = startY + (4 * rowHeight) + 8;
                RuntimeReflection.addButton(screen, panelX, doneY, panelWidth, 20, "Done",
                        new CloseAction(screen));
            }
            System.out.println("[DroidBridgeDualScreen] ModMenu controls added: Hide HUD / Legacy HUD / Health / Hunger / Armor / Air / Map / Coordinates / Done");
        } catch (Throwable t) {
            System.out.println("[DroidBridgeDualScreen] ModMenu controls failed: " + t);
        }
    }

    /**
     * Adds one plain toggle. The one-element holder receives the button after addButton returns,
     * so the ToggleAction, built before the button exists, can relabel it on a later click.
     */
    private static void addToggle$droidbridgeFullMapOriginal(Object screen, int x, int y, int width, int which) throws Exception {
        final Object[] holder = new Object[1];
        holder[0] = RuntimeReflection.addButton(screen, x, y, width, 20, label(which, getValue(which)), new ToggleAction(which, holder));
    }

    /**
     * Reads the stored value of option which; an index outside 0 to 7 reads as false. This index
     * mapping must match setValue and label.
     */
    static boolean getValue(int which) {
        switch (which) {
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

    /**
     * Writes option which to its config; an index outside 0 to 7 is ignored.
     */
    static void setValue(int which, boolean value) {
        switch (which) {
            case 0: DroidBridgeDualScreenConfig.setHideExternalHud(value); break;
            case 1: DroidBridgeDualScreenMapConfig.setMapEnabled(value); break;
            case 2: DroidBridgeDualScreenCoordinateConfig.setCoordinatesEnabled(value); break;
            case 3: DroidBridgeDualScreenConfig.setLegacyHudEnabled(value); break;
            case 4: DroidBridgeDualScreenConfig.setShowHealth(value); break;
            case 5: DroidBridgeDualScreenConfig.setShowHunger(value); break;
            case 6: DroidBridgeDualScreenConfig.setShowArmor(value); break;
            case 7: DroidBridgeDualScreenConfig.setShowAir(value); break;
        }
    }

    /**
     * Caption is the name plus ON or OFF, e.g. label(6, true) gives "Armor: ON"; an unknown index
     * is named "Option".
     */
    static String label(int which, boolean value) {
        String name;
        switch (which) {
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
     * Invokes the screen's public onClose reflectively, so the override of whichever screen class
     * was created runs. A null screen does nothing; any failure, including a missing method, is
     * only logged.
     */
    public static void closeToParent(Object screen) {
        try {
            if (screen == null) return;
            screen.getClass().getMethod("onClose").invoke(screen);
            System.out.println("[DroidBridgeDualScreen] 26.3 Done routed to Screen.onClose from exact working mod");
        } catch (Throwable t) {
            System.out.println("["
                    + 'D' + 'r' + 'o' + 'i' + 'd' + 'B' + 'r' + 'i' + 'd' + 'g' + 'e'
                    + "DualScreen] 26.3 Done close failed: " + t);
        }
    }

    // The map row gets a Map / Full Map button pair instead of a single toggle.
    private static void addToggle(Object screen, int x, int y, int width, int which) throws Exception {
        if (which == 1) {
            DroidBridgeDualScreenMapModeControls.addMapPair(screen, x, y, width);
            return;
        }
        addToggle$droidbridgeFullMapOriginal(screen, x, y, width, which);
    }

    /**
     * Click handler for a plain toggle. It rereads the stored value rather than keeping its own
     * copy, so it flips whatever is saved at click time, writes that, and relabels the button
     * through the shared holder.
     */
    private static final class ToggleAction implements Runnable {
        private final int id;
        private final Object[] holder;
        ToggleAction(int id, Object[] holder) { this.id = id; this.holder = holder; }
        @Override public void run() {
            boolean next = !DroidBridgeDualScreenOptionsRuntime.getValue(id);
            DroidBridgeDualScreenOptionsRuntime.setValue(id, next);
            RuntimeReflection.setButtonMessage(holder[0], DroidBridgeDualScreenOptionsRuntime.label(id, next));
        }
    }

    /**
     * Click handler for Done; it keeps the screen the button was added to and closes that screen.
     */
    private static final class CloseAction implements Runnable {
        private final Object screen;
        CloseAction(Object screen) { this.screen = screen; }
        @Override public void run() { DroidBridgeDualScreenOptionsRuntime.closeToParent(screen); }
    }

    private static final class ParentCloseAction implements Runnable {
        final Object screen;

        ParentCloseAction(Object screen) {
            this.screen = screen;
        }

        @Override
        public void run() {
            DroidBridgeDualScreenOptionsRuntime.closeToParent(screen);
        }
    }

    private static final class LoggedToggleAction implements Runnable {
        final int which;
        final Object[] holder;
        final String label;

        LoggedToggleAction(int which, Object[] holder, String label) {
            this.which = which;
            this.holder = holder;
            this.label = label;
        }

        @Override
        public void run() {
            boolean next = !DroidBridgeDualScreenOptionsRuntime.getValue(which);
            DroidBridgeDualScreenOptionsRuntime.setValue(which, next);
            RuntimeReflection.setButtonMessage(holder[0], DroidBridgeDualScreenOptionsRuntime.label(which, next));
            System.out.println("[DroidBridgeDualScreen] option changed: " + label + "=" + next);
        }
    }

    private static final class ButtonActionHandler implements InvocationHandler {
        final Runnable action;

        ButtonActionHandler(Runnable action) {
            this.action = action;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            String name = method.getName();
            if (method.getDeclaringClass() == Object.class) {
                if ("toString".equals(name)) return "DroidBridgeButtonAction";
                if ("hashCode".equals(name)) return System.identityHashCode(proxy);
                if ("equals".equals(name)) return proxy == (args == null ? null : args[0]);
            }
            action.run();
            return RuntimeReflection.defaultValue(method.getReturnType());
        }
    }
}
