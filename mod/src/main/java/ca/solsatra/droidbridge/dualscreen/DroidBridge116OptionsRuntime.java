/*
 * Builds an options screen of eight option slots plus a Done button entirely through reflection,
 * and returns to the parent screen when it closes. initControls reads the screen size, picks a
 * one-column or two-column layout, and gives every button a Runnable to run when pressed. Toggles
 * read and write stored settings through getValue and setValue and relabel themselves with label,
 * all keyed by the same type index 0 to 7. closeToParent finds the client object and a
 * one-argument screen-opening method reflectively and passes it the screen's droidBridge$parent
 * value. initControls and closeToParent each catch any throwable and print it instead of throwing.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class DroidBridge116OptionsRuntime {
    private DroidBridge116OptionsRuntime() {}

    public static Object makeText(String text) {
        return RuntimeReflection.makeText(text, true);
    }

    public static void initControls(Object screen) {
        try {
            // Each read passes a number (320 for width, 240 for height) and two candidate field
            // names to RuntimeReflection.readIntField.
            int screenWidth = RuntimeReflection.readIntField(screen, 320, "field_22789", "width");
            int screenHeight = RuntimeReflection.readIntField(screen, 240, "field_22790", "height");

            // The panel is the screen width less 40, held between 180 and 310 and then centred;
            // for a 320-wide screen this gives width 280 at x = 20.
            int panelWidth = Math.max(180, Math.min(310, screenWidth - 40));
            int panelX = Math.max(10, (screenWidth - panelWidth) / 2);

            // The single column needs 260 pixels: eight toggles from y = 40 at a 24-pixel step
            // leave y at 232, so Done sits at 238 and ends at 258.
            if (screenHeight >= 260) {
                int y = 40;
                for (int type = 0; type <= 7; type++) {
                    addToggle(screen, panelX, y, panelWidth, type);
                    y += 24;
                }
                RuntimeReflection.addButton(screen, panelX, y + 6, panelWidth, 20, "Done", new CloseAction(screen));
            } else {
                // Short screens: lay the toggles out in two columns of four rows.
                int gap = 6;
                int panelTotalWidth = Math.max(180, Math.min(310, screenWidth - 20));
                int colWidth = (panelTotalWidth - gap) / 2;
                int panelStartX = Math.max(5, (screenWidth - panelTotalWidth) / 2);
                int col1X = panelStartX;
                int col2X = panelStartX + colWidth + gap;
                int startY = 48;
                int buttonHeight = 24;

                // Each type 0 to 7 appears exactly once across these two arrays, so the short
                // layout shows the same slots as the tall one in a different order.
                int[] leftColumn  = { 0, 3, 4, 5 };
                int[] rightColumn = { 6, 7, 1, 2 };

                for (int row = 0; row < 4; row++) {
                    int y = startY + row * buttonHeight;
                    addToggle(screen, col1X, y, colWidth, leftColumn[row]);
                    addToggle(screen, col2X, y, colWidth, rightColumn[row]);
                }
                // With startY 48 this puts Done at y = 152; it uses panelX and panelWidth from the
                // one-column formula, not the column span, so at width 320 it is 280 wide at x =
                // 20, while the columns span 300 from x = 10.
                int doneY = startY + 4 * buttonHeight + 8;
                RuntimeReflection.addButton(screen, panelX, doneY, panelWidth, 20, "Done", new CloseAction(screen));
            }

            System.out.println("[DroidBridgeDualScreen] legacy ModMenu controls added: Hide HUD / Legacy HUD / Health / Hunger / Armor / Air / Map / Coordinates / Done");
        } catch (Throwable throwable) {
            System.out.println("[DroidBridgeDualScreen] legacy options failed: " + throwable);
        }
    }

    /**
     * Type 1 is handed to addMapPair and gets no ToggleAction here; every other type gets one
     * labelled button showing its stored value.
     */
    private static void addToggle(Object screen, int x, int y, int width, int type) throws Exception {
        if (type == 1) {
            DroidBridgeDualScreenMapModeControls.addMapPair(screen, x, y, width);
        } else {
            // The button does not exist yet when its action is built, so the action gets this
            // one-slot array and reads the button from it only when pressed.
            final Object[] holder = new Object[1];
            holder[0] = RuntimeReflection.addButton(screen, x, y, width, 20, label(type, getValue(type)), new ToggleAction(type, holder));
        }
    }

    private static final class ToggleAction implements Runnable {
        private final int type;
        private final Object[] holder;

        ToggleAction(int type, Object[] holder) {
            this.type = type;
            this.holder = holder;
        }

        @Override
        public void run() {
            // The new value comes from the stored setting, not from the button text, so the button
            // always shows what was actually saved; a failure in setButtonMessage is not caught
            // here.
            boolean value = !getValue(type);
            setValue(type, value);
            RuntimeReflection.setButtonMessage(holder[0], label(type, value));
        }
    }

    private static final class CloseAction implements Runnable {
        private final Object screen;

        CloseAction(Object screen) {
            this.screen = screen;
        }

        @Override
        public void run() {
            closeToParent(screen);
        }
    }

    /**
     * Behaves like CloseAction and leads to the same closeToParent call.
     */
    private static final class ParentCloseAction implements Runnable {
        final Object screen;

        ParentCloseAction(Object screen) {
            this.screen = screen;
        }

        @Override
        public void run() {
            DroidBridge116OptionsRuntime.closeToParent(screen);
        }
    }

    /**
     * Same toggle as ToggleAction, except any throwable from relabelling is swallowed after the
     * setting has already been written.
     */
    private static final class GuardedToggleAction implements Runnable {
        final int type;
        final Object[] holder;

        GuardedToggleAction(int type, Object[] holder) {
            this.type = type;
            this.holder = holder;
        }

        @Override
        public void run() {
            boolean value = !DroidBridge116OptionsRuntime.getValue(type);
            DroidBridge116OptionsRuntime.setValue(type, value);
            try {
                RuntimeReflection.setButtonMessage(holder[0], DroidBridge116OptionsRuntime.label(type, value));
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Answers any interface call on a proxy by running the action; Object methods are answered
     * locally so the proxy can be printed, hashed and compared without triggering the action.
     */
    private static final class ButtonPressHandler implements InvocationHandler {
        final Runnable action;

        ButtonPressHandler(Runnable action) {
            this.action = action;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            Class<?> owner = method.getDeclaringClass();
            if (owner == Object.class) {
                if ("toString".equals(method.getName())) return "DroidBridge116ButtonPress";
                if ("hashCode".equals(method.getName())) return System.identityHashCode(proxy);
                // Equality is identity: a proxy equals only itself, and a call with no arguments
                // yields false.
                if ("equals".equals(method.getName())) return proxy == (args == null ? null : args[0]);
            }

            action.run();
            // Returns the zero or null value matching the method's return type, so non-void
            // interface methods still get a usable result.
            return RuntimeReflection.defaultValue(method.getReturnType());
        }
    }

    public static void closeToParent(Object screen) {
        try {
            // If the screen has no public droidBridge$parent field, parent stays null and that
            // null is what gets opened.
            Object parent = null;
            try {
                Field field = screen.getClass().getField("droidBridge$parent");
                parent = field.get(screen);
            } catch (Throwable ignored) {
            }

            // Locate the Minecraft client singleton, by mapped name or by a static no-arg getter returning the client type.
            Class<?> gameClass = Class.forName("net.minecraft.class_310", true, DroidBridge116OptionsRuntime.class.getClassLoader());
            Method getGame = null;
            try {
                getGame = gameClass.getDeclaredMethod("method_1551");
            } catch (Throwable ignored) {
            }
            // Falls back to the first static no-argument method whose return type is the client
            // class; getDeclaredMethods has no fixed order, so with several matches any one may be
            // chosen.
            if (getGame == null) {
                Method[] methods = gameClass.getDeclaredMethods();
                for (Method method : methods) {
                    if (Modifier.isStatic(method.getModifiers())
                            && method.getParameterTypes().length == 0
                            && gameClass.isAssignableFrom(method.getReturnType())) {
                        getGame = method;
                        break;
                    }
                }
            }
            // Without a getter there is no client to call, so the screen is left open and nothing
            // is logged.
            if (getGame == null) {
                return;
            }
            getGame.setAccessible(true);
            Object client = getGame.invoke(null);

            Method openScreen = null;
            Method[] methods = gameClass.getDeclaredMethods();
            // Takes the first declared one-argument method with any of the three names; if none
            // exists, nothing is opened and no error is printed.
            for (Method method : methods) {
                if (method.getParameterTypes().length == 1
                        && ("method_1507".equals(method.getName()) || "openScreen".equals(method.getName()) || "setScreen".equals(method.getName()))) {
                    openScreen = method;
                    break;
                }
            }
            if (openScreen != null) {
                openScreen.setAccessible(true);
                openScreen.invoke(client, parent);
            }
        } catch (Throwable throwable) {
            System.out.println("[DroidBridgeDualScreen] 1.16.5 options close failed safely: " + throwable);
        }
    }


    /**
     * getValue, setValue and label share this type numbering; a new slot must be added to all
     * three, and to the layouts in initControls, in step.
     */
    static boolean getValue(int type) {
        switch (type) {
            case 0: return DroidBridgeDualScreenConfig.readStoredHideExternalHud();
            case 1: return DroidBridgeDualScreenMapConfig.readStoredMapEnabled();
            case 2: return DroidBridgeDualScreenCoordinateConfig.readStoredCoordinatesEnabled();
            case 3: return DroidBridgeDualScreenConfig.readStoredLegacyHudEnabled();
            case 4: return DroidBridgeDualScreenConfig.readStoredShowHealth();
            case 5: return DroidBridgeDualScreenConfig.readStoredShowHunger();
            case 6: return DroidBridgeDualScreenConfig.readStoredShowArmor();
            case 7: return DroidBridgeDualScreenConfig.readStoredShowAir();
            // Unknown types read as false, are ignored by setValue and are labelled "Option".
            default: return false;
        }
    }

    static void setValue(int type, boolean value) {
        switch (type) {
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

    static String label(int type, boolean value) {
        String name;
        switch (type) {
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
        // For example, type 4 set to true gives "Health: ON".
        return name + ": " + (value ? "ON" : "OFF");
    }
}
