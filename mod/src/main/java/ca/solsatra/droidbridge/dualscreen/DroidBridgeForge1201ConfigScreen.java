/*
 * Draws a nine-row settings screen and, when a row is clicked, toggles the stored HUD, map or
 * coordinate flag for that row, calling every Minecraft drawing and screen API through reflection.
 * Each framework entry point (init, render, mouseClicked, onClose) and its alternate-named twin
 * delegate to one private bridge method, so either name reaches the same logic. The layout fields
 * left, top, screenWidth and screenHeight are recomputed on init and on every render. Click
 * handling reads the last computed values, so the rows it hits match what was drawn. Reflected
 * methods and the font field are cached in static volatile fields that all instances share once a
 * lookup succeeds.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Reflection-only Minecraft 1.20.1 Forge settings screen for the DroidBridge
 * HUD, map and coordinate toggles.
 */
public final class DroidBridgeForge1201ConfigScreen extends Screen {
    /**
     * Screen restored by closeBridge; it is passed as-is to the reflected setScreen call,
     * including when it is null.
     */
    private final Screen parent;
    private int left;
    private int top;
    /**
     * Fallback size used until resolveDimensions reads a positive width and height from the Screen
     * fields.
     */
    private int screenWidth = 854;
    private int screenHeight = 480;
    /**
     * Rows are 260 wide and 20 tall and are placed every 22 pixels, so a 2-pixel gap separates
     * rows, and a pointer in that gap hits no row.
     */
    private static final int ROW_WIDTH = 260;
    private static final int ROW_HEIGHT = 20;
    private static final int ROW_STEP = 22;

    /**
     * Lookups are cached across all instances once found; a miss leaves the field null, so the
     * search runs again on the next call.
     */
    private static volatile Method componentFactory;
    private static volatile Method fillMethod;
    private static volatile Method drawStringMethod;
    private static volatile Method fontWidthMethod;
    private static volatile Field fontField;

    /**
     * The title Component is built through makeComponent, which throws when no String factory is
     * found, so construction fails in that case.
     */
    public DroidBridgeForge1201ConfigScreen(Screen parent) {
        super(makeComponent("DroidBridge Dual Screen HUD"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        initBridge();
    }

    /** SRG-named alias. */
    protected void m_7856_() {
        // Runs the same setup as init under the alternate name, so the layout is set whichever
        // name the runtime calls.
        initBridge();
    }

    /**
     * Centres the 260-wide column: at the default width 854, left = 427 - 130 = 297.
     */
    private void initBridge() {
        resolveDimensions();
        left = screenWidth / 2 - ROW_WIDTH / 2;
        top = computeTop();
    }

    /**
     * Places the nine-row block (9 * 22 = 198 pixels) a quarter of the way down. It is never above
     * y = 42, which keeps it below the header lines at 22 and 36, and it moves up when it would
     * end within 8 pixels of the bottom. At height 480, preferred is 120 and maxTop is 274, so top
     * is 120. At height 200, preferred is 50 and maxTop is max(42, -6) = 42, so top is 42 and the
     * rows run past the bottom.
     */
    private int computeTop() {
        // Nine rows means eight toggles plus Done; adding or removing a row requires changing this
        // count.
        int rowCount = 9;
        int contentHeight = rowCount * ROW_STEP;
        int preferred = screenHeight / 4;
        int maxTop = Math.max(42, screenHeight - contentHeight - 8);
        return Math.max(42, Math.min(preferred, maxTop));
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBridge(graphics, mouseX, mouseY, partialTick);
    }

    /** SRG-named alias. */
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        renderBridge(graphics, mouseX, mouseY, partialTick);
    }

    private void renderBridge(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (graphics == null) {
            return;
        }

        // Layout is recomputed every frame so a resized window is picked up without a new init;
        // mouseClickedBridge relies on the values stored here.
        resolveDimensions();
        left = screenWidth / 2 - ROW_WIDTH / 2;
        top = computeTop();

        // Dark backdrop covering the whole screen, drawn first so the header and rows paint over
        // it.
        fill(graphics, 0, 0, screenWidth, screenHeight, 0xE0101010);
        drawCentered(graphics, "DroidBridge Dual Screen HUD", screenWidth / 2, 22, 0xFFFFFF);
        drawCentered(graphics, "Minecraft 1.20.1 Forge - 0.9.11", screenWidth / 2, 36, 0xA0A0A0);

        // Row order here must match the order of checks in mouseClickedBridge, since both use top
        // + ROW_STEP * index for the same row. Each label re-reads the stored setting every frame,
        // so a toggle shows on the next render.
        drawRow(graphics, top + ROW_STEP * 0, hudLabel(), mouseX, mouseY);
        drawRow(graphics, top + ROW_STEP * 1, legacyHudLabel(), mouseX, mouseY);
        drawRow(graphics, top + ROW_STEP * 2, healthLabel(), mouseX, mouseY);
        drawRow(graphics, top + ROW_STEP * 3, hungerLabel(), mouseX, mouseY);
        drawRow(graphics, top + ROW_STEP * 4, armorLabel(), mouseX, mouseY);
        drawRow(graphics, top + ROW_STEP * 5, airLabel(), mouseX, mouseY);
        drawRow(graphics, top + ROW_STEP * 6, mapLabel(), mouseX, mouseY);
        drawRow(graphics, top + ROW_STEP * 7, coordinatesLabel(), mouseX, mouseY);
        drawRow(graphics, top + ROW_STEP * 8, "Done", mouseX, mouseY);
    }

    private void drawRow(GuiGraphics graphics, int rowTop, String text, int mouseX, int mouseY) {
        // Hover uses half-open bounds: with rowTop 120 the row covers y 120 to 139, the same range
        // inside() uses for clicks.
        boolean hovered = mouseX >= left && mouseX < left + ROW_WIDTH && mouseY >= rowTop && mouseY < rowTop + ROW_HEIGHT;
        // The two fills make a 1-pixel border: the outer rectangle in the lighter colour, then an
        // inner one inset by 1 on every side. Both fills lighten when the row is hovered.
        fill(graphics, left, rowTop, left + ROW_WIDTH, rowTop + ROW_HEIGHT, hovered ? 0xFF6B6B6B : 0xFF4A4A4A);
        fill(graphics, left + 1, rowTop + 1, left + ROW_WIDTH - 1, rowTop + ROW_HEIGHT - 1, hovered ? 0xFF353535 : 0xFF282828);
        drawCentered(graphics, text, left + ROW_WIDTH / 2, rowTop + 6, 0xFFFFFF);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return mouseClickedBridge(mouseX, mouseY, button);
    }

    /** SRG-named alias. */
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        return mouseClickedBridge(mouseX, mouseY, button);
    }

    private boolean mouseClickedBridge(double mouseX, double mouseY, int button) {
        // Only the primary button counts, and only inside the column's x range; anything else
        // returns false so the event is not consumed.
        if (button != 0 || mouseX < left || mouseX >= left + ROW_WIDTH) {
            return false;
        }
        // Each toggle reads the current stored value and writes its negation, so one click flips
        // exactly one setting.
        if (inside(mouseY, top + ROW_STEP * 0)) {
            DroidBridgeLegacyHudConfig.setHideExternalHud(!DroidBridgeLegacyHudConfig.hideExternalHud());
            return true;
        }
        if (inside(mouseY, top + ROW_STEP * 1)) {
            DroidBridgeLegacyHudConfig.setLegacyHud(!DroidBridgeLegacyHudConfig.legacyHud());
            return true;
        }
        if (inside(mouseY, top + ROW_STEP * 2)) {
            DroidBridgeLegacyHudConfig.setShowHealth(!DroidBridgeLegacyHudConfig.showHealth());
            return true;
        }
        if (inside(mouseY, top + ROW_STEP * 3)) {
            DroidBridgeLegacyHudConfig.setShowHunger(!DroidBridgeLegacyHudConfig.showHunger());
            return true;
        }
        if (inside(mouseY, top + ROW_STEP * 4)) {
            DroidBridgeLegacyHudConfig.setShowArmor(!DroidBridgeLegacyHudConfig.showArmor());
            return true;
        }
        if (inside(mouseY, top + ROW_STEP * 5)) {
            DroidBridgeLegacyHudConfig.setShowAir(!DroidBridgeLegacyHudConfig.showAir());
            return true;
        }
        if (inside(mouseY, top + ROW_STEP * 6)) {
            // The map and coordinate rows use the stored readers of their own config classes, the
            // same readers their labels display.
            DroidBridgeDualScreenMapConfig.setMapEnabled(!DroidBridgeDualScreenMapConfig.readStoredMapEnabled());
            return true;
        }
        if (inside(mouseY, top + ROW_STEP * 7)) {
            DroidBridgeDualScreenCoordinateConfig.setCoordinatesEnabled(!DroidBridgeDualScreenCoordinateConfig.readStoredCoordinatesEnabled());
            return true;
        }
        if (inside(mouseY, top + ROW_STEP * 8)) {
            // Done leaves through the same path as onClose.
            closeBridge();
            return true;
        }
        // A click in a gap between rows, or above or below the block, falls through to false.
        return false;
    }

    /**
     * Half-open vertical test that matches drawRow's hover bounds.
     */
    private static boolean inside(double mouseY, int rowTop) {
        return mouseY >= rowTop && mouseY < rowTop + ROW_HEIGHT;
    }

    @Override
    public void onClose() {
        closeBridge();
    }

    /** SRG-named alias. */
    public void m_7379_() {
        closeBridge();
    }

    /**
     * Returns to parent in two reflective steps. First it calls static no-argument methods whose
     * return type is Minecraft and keeps the first non-null result as the client instance. Then it
     * finds an instance void method that takes a Screen and is named setScreen or m_91152_, and
     * calls it with parent. Errors from single candidates are skipped; other errors are printed.
     * If no instance or setter is found, the method returns without changing the screen.
     */
    private void closeBridge() {
        try {
            Class<?> minecraftClass = Class.forName("net.minecraft.client.Minecraft");
            Object minecraft = null;
            for (Method method : minecraftClass.getDeclaredMethods()) {
                try {
                    if (Modifier.isStatic(method.getModifiers()) && method.getParameterTypes().length == 0 && minecraftClass.isAssignableFrom(method.getReturnType())) {
                        method.setAccessible(true);
                        minecraft = method.invoke(null);
                        if (minecraft != null) {
                            break;
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
            if (minecraft == null) {
                return;
            }
            for (Method method : minecraftClass.getDeclaredMethods()) {
                try {
                    Class<?>[] parameters = method.getParameterTypes();
                    // Static, multi-argument and non-void methods are filtered out before the name
                    // is checked.
                    if (Modifier.isStatic(method.getModifiers()) || parameters.length != 1 || method.getReturnType() != void.class) {
                        continue;
                    }
                    if (Screen.class.isAssignableFrom(parameters[0])
                            && ("setScreen".equals(method.getName()) || "m_91152_".equals(method.getName()))) {
                        method.setAccessible(true);
                        method.invoke(minecraft, parent);
                        return;
                    }
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable error) {
            System.out.println("[DroidBridgeDualScreen] Forge 1.20.1 settings close failed: " + error);
        }
    }

    /**
     * Keeps the last good size when the fields are missing or not positive, so an unsized screen
     * still lays out at 854x480.
     */
    private void resolveDimensions() {
        Integer width = readIntField(this, "width", "f_96543_");
        Integer height = readIntField(this, "height", "f_96544_");
        if (width != null && width > 0) {
            screenWidth = width;
        }
        if (height != null && height > 0) {
            screenHeight = height;
        }
    }

    /**
     * Tries each name in order, and for each name walks from the runtime class up through its
     * superclasses. A field of that name that is not an int, or that can't be read, is skipped. A
     * readable int field for the first name anywhere in the hierarchy wins before the second name
     * is tried. Returns null when nothing matches.
     */
    private static Integer readIntField(Object target, String... names) {
        for (String name : names) {
            for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
                try {
                    Field field = type.getDeclaredField(name);
                    if (field.getType() != int.class) {
                        continue;
                    }
                    field.setAccessible(true);
                    return field.getInt(target);
                } catch (Throwable ignored) {
                }
            }
        }
        return null;
    }

    /**
     * Uses the first public static method of Component that takes one String and returns a
     * Component; which method that is depends on the order getMethods reports. A failed invoke is
     * wrapped and a missing factory throws, so callers get a Component or an exception, never
     * null.
     */
    private static Component makeComponent(String text) {
        try {
            Class<?> componentClass = Class.forName("net.minecraft.network.chat.Component");
            if (componentFactory == null) {
                for (Method method : componentClass.getMethods()) {
                    Class<?>[] parameters = method.getParameterTypes();
                    if (Modifier.isStatic(method.getModifiers())
                            && parameters.length == 1
                            && parameters[0] == String.class
                            && componentClass.isAssignableFrom(method.getReturnType())) {
                        method.setAccessible(true);
                        componentFactory = method;
                        break;
                    }
                }
            }
            if (componentFactory != null) {
                return (Component) componentFactory.invoke(null, text);
            }
        } catch (Throwable error) {
            throw new RuntimeException("Unable to create Minecraft Component", error);
        }
        throw new RuntimeException("Unable to resolve Minecraft Component string factory");
    }

    /**
     * Finds the first declared field of type Font, starting at the runtime class and moving up to
     * superclasses; the outer loop stops as soon as a field is cached. Returns null when none is
     * found or the read fails, which makes drawCentered draw nothing.
     */
    private Object font() {
        try {
            if (fontField == null) {
                for (Class<?> type = getClass(); type != null && fontField == null; type = type.getSuperclass()) {
                    for (Field field : type.getDeclaredFields()) {
                        if ("net.minecraft.client.gui.Font".equals(field.getType().getName())) {
                            field.setAccessible(true);
                            fontField = field;
                            break;
                        }
                    }
                }
            }
            return fontField == null ? null : fontField.get(this);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Finds a public void method named fill or m_280509_ with exactly five int parameters (x1, y1,
     * x2, y2, colour). If none is found or the call throws, nothing is drawn and no error
     * surfaces.
     */
    private void fill(GuiGraphics graphics, int x1, int y1, int x2, int y2, int color) {
        try {
            if (fillMethod == null) {
                for (Method method : graphics.getClass().getMethods()) {
                    Class<?>[] parameters = method.getParameterTypes();
                    if (parameters.length != 5 || method.getReturnType() != void.class
                            || !("fill".equals(method.getName()) || "m_280509_".equals(method.getName()))) {
                        continue;
                    }
                    boolean ok = true;
                    for (Class<?> parameter : parameters) {
                        ok &= parameter == int.class;
                    }
                    if (ok) {
                        method.setAccessible(true);
                        fillMethod = method;
                        break;
                    }
                }
            }
            if (fillMethod != null) {
                fillMethod.invoke(graphics, x1, y1, x2, y2, color);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Falls back to 6 pixels per character (for example, "Done" gives 24) when there is no font,
     * no width method, or the call fails. The width method is the first public method on the font
     * that takes a String and returns int.
     */
    private int textWidth(Object font, String text) {
        if (font == null) {
            return text.length() * 6;
        }
        try {
            if (fontWidthMethod == null) {
                for (Method method : font.getClass().getMethods()) {
                    Class<?>[] parameters = method.getParameterTypes();
                    if (parameters.length == 1 && parameters[0] == String.class && method.getReturnType() == int.class) {
                        method.setAccessible(true);
                        fontWidthMethod = method;
                        break;
                    }
                }
            }
            if (fontWidthMethod != null) {
                return (Integer) fontWidthMethod.invoke(font, text);
            }
        } catch (Throwable ignored) {
        }
        return text.length() * 6;
    }

    /**
     * Chooses a string-drawing method once and caches it; every candidate returns int and takes
     * the font first. The order of preference is: the six-parameter form (font, String, x, y,
     * colour, boolean), taken as soon as it is seen; else the six-parameter Component form; else a
     * five-parameter String form; else a five-parameter Component form. Among several
     * five-parameter candidates, the last one seen wins.
     */
    private void drawCentered(GuiGraphics graphics, String text, int centerX, int y, int color) {
        try {
            Object font = font();
            if (font == null) {
                return;
            }
            // Centres by half the text width: a 24-wide "Done" at centerX 427 starts at x 415.
            int x = centerX - textWidth(font, text) / 2;
            if (drawStringMethod == null) {
                Method wantedComponent = null;
                Method any = null;
                Method anyComponent = null;
                for (Method method : graphics.getClass().getMethods()) {
                    Class<?>[] parameters = method.getParameterTypes();
                    if (method.getReturnType() != int.class || parameters.length < 1 || !"net.minecraft.client.gui.Font".equals(parameters[0].getName())) {
                        continue;
                    }
                    if (parameters.length == 6 && parameters[2] == int.class && parameters[3] == int.class && parameters[4] == int.class && parameters[5] == boolean.class) {
                        if (parameters[1] == String.class) {
                            drawStringMethod = method;
                            break;
                        }
                        if (Component.class.isAssignableFrom(parameters[1])) {
                            wantedComponent = method;
                        }
                    } else if (parameters.length == 5 && parameters[2] == int.class && parameters[3] == int.class && parameters[4] == int.class) {
                        if (parameters[1] == String.class) {
                            any = method;
                        } else if (Component.class.isAssignableFrom(parameters[1])) {
                            anyComponent = method;
                        }
                    }
                }
                if (drawStringMethod == null) {
                    drawStringMethod = wantedComponent != null ? wantedComponent : any != null ? any : anyComponent;
                }
                if (drawStringMethod != null) {
                    drawStringMethod.setAccessible(true);
                }
            }
            if (drawStringMethod == null) {
                return;
            }
            Class<?>[] parameters = drawStringMethod.getParameterTypes();
            // A Component-typed method gets the text wrapped through makeComponent on every call.
            Object value = parameters[1] == String.class ? text : makeComponent(text);
            if (parameters.length == 6) {
                // The trailing false fills the boolean parameter of the six-parameter form.
                drawStringMethod.invoke(graphics, font, value, x, y, color, false);
            } else {
                drawStringMethod.invoke(graphics, font, value, x, y, color);
            }
        } catch (Throwable ignored) {
        }
    }

    private static String onOff(boolean value) {
        return value ? "On" : "Off";
    }

    private static String hudLabel() {
        // This row shows Hidden when hideExternalHud is true, so its wording is the inverse of the
        // stored flag, unlike the On/Off rows.
        return "External Minecraft HUD: " + (DroidBridgeLegacyHudConfig.hideExternalHud() ? "Hidden" : "Shown");
    }

    private static String legacyHudLabel() {
        return "Legacy HUD: " + onOff(DroidBridgeLegacyHudConfig.legacyHud());
    }

    private static String healthLabel() {
        return "Health: " + onOff(DroidBridgeLegacyHudConfig.showHealth());
    }

    private static String hungerLabel() {
        return "Hunger: " + onOff(DroidBridgeLegacyHudConfig.showHunger());
    }

    private static String armorLabel() {
        return "Armor: " + onOff(DroidBridgeLegacyHudConfig.showArmor());
    }

    private static String airLabel() {
        return "Air: " + onOff(DroidBridgeLegacyHudConfig.showAir());
    }

    private static String mapLabel() {
        // The map and coordinate labels use Shown/Hidden from their own config classes rather than
        // onOff.
        return "Exploration Map: " + (DroidBridgeDualScreenMapConfig.readStoredMapEnabled() ? "Shown" : "Hidden");
    }

    private static String coordinatesLabel() {
        return "Player Coordinates: " + (DroidBridgeDualScreenCoordinateConfig.readStoredCoordinatesEnabled() ? "Shown" : "Hidden");
    }

}
