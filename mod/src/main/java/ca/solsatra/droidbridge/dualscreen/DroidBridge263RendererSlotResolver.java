/*
 * Works only through reflection on the state object, so it accepts any class with the expected
 * public field or x/y members. A slot, once found, goes to
 * NaturalHotbarCapture.onVanillaAtlasSlot, whose answer is returned; otherwise false is returned
 * and the capture is never called.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Convert a 26.3 renderer item callback into an internal hotbar slot.
 *
 * <p>The slot injected into the GuiItemRenderState is preferred; when it is
 * missing or out of range, the slot is recovered from the state's x/y position.
 */
public final class DroidBridge263RendererSlotResolver {
    /**
     * A synthetic item sits at y == 3 and x == base + 19 * slot, with base 317 or 4. Example: x =
     * 355 gives 38 / 19 = slot 2; x = 42 gives slot 2 through the second base.
     */
    private static final int FAKE_X_BEFORE_GAP = 317;
    private static final int FAKE_X_AFTER_GAP = 4;
    private static final int FAKE_Y = 3;
    private static final int SLOT_X_STRIDE = 19;
    private static volatile boolean loggedResolved;
    private static volatile boolean loggedPendingMiss;

    private DroidBridge263RendererSlotResolver() {
    }

    /** @return true when the exact callback was consumed by live icon capture. */
    public static boolean onVanillaItemBlit(Object context, Object guiItemRenderState, Object pose) {
        // Without a state or pose there is nothing to resolve, so the callback is left to vanilla.
        if (guiItemRenderState == null || pose == null) {
            return false;
        }

        int slot = readInjectedSlot(guiItemRenderState);
        int x = Integer.MIN_VALUE;
        int y = Integer.MIN_VALUE;
        // Coordinates are read only when the injected slot is missing (-1) or outside 0 to 8;
        // otherwise x and y stay at MIN_VALUE.
        if (slot < 0 || slot >= 9) {
            x = readIntMember(guiItemRenderState, "x");
            y = readIntMember(guiItemRenderState, "y");
            slot = slotFromCoordinates(x, y);
        }
        if (slot < 0 || slot >= 9) {
            // Logged once, and only while an icon request is waiting, so ordinary item draws stay
            // silent.
            if (!loggedPendingMiss && hasPendingIconRequest()) {
                loggedPendingMiss = true;
                System.out.println("[DroidBridgeDualScreen] 26.3 renderer callback reached while exact icon pending, but item state was not synthetic; x="
                        + x + " y=" + y + " class=" + guiItemRenderState.getClass().getName());
            }
            return false;
        }

        if (!loggedResolved) {
            loggedResolved = true;
            System.out.println("[DroidBridgeDualScreen] 26.3 renderer bridge resolved synthetic slot="
                    + slot + " from CURRENT GuiItemRenderState; direct GuiItemAtlas transformer not required");
        }

        return NaturalHotbarCapture.onVanillaAtlasSlot(context, guiItemRenderState, pose, slot);
    }

    private static int readInjectedSlot(Object state) {
        try {
            // A public field on the state's class; if it is absent or unreadable the result is -1,
            // which triggers the coordinate fallback.
            Field field = state.getClass().getField("droidBridge$syntheticSlot");
            return field.getInt(state);
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /**
     * Tries a public no-argument accessor first, then a declared field; an accessor returning a
     * non-Number yields MIN_VALUE without trying the field.
     */
    private static int readIntMember(Object target, String name) {
        try {
            Method method = target.getClass().getMethod(name);
            Object value = method.invoke(target);
            return value instanceof Number ? ((Number) value).intValue() : Integer.MIN_VALUE;
        } catch (Throwable ignored) {
        }
        try {
            Field field = target.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.getInt(target);
        } catch (Throwable ignored) {
            return Integer.MIN_VALUE;
        }
    }

    private static int slotFromCoordinates(int x, int y) {
        // Rejects the MIN_VALUE sentinel as well as any real row other than the synthetic one.
        if (y != FAKE_Y) {
            return -1;
        }
        // The two ranges, 317 to 469 and 4 to 156, do not overlap, so the order of the checks
        // never changes the result.
        int before = decodeX(x, FAKE_X_BEFORE_GAP);
        if (before >= 0) {
            return before;
        }
        return decodeX(x, FAKE_X_AFTER_GAP);
    }

    private static int decodeX(int x, int base) {
        int delta = x - base;
        // Positions left of the base or between strides are rejected; for example x = 320 gives
        // delta 3, which is not a multiple of 19.
        if (delta < 0 || delta % SLOT_X_STRIDE != 0) {
            return -1;
        }
        int slot = delta / SLOT_X_STRIDE;
        return slot >= 0 && slot < 9 ? slot : -1;
    }

    private static boolean hasPendingIconRequest() {
        try {
            // Passing false to forName skips initialization while loading; any reflective failure
            // counts as no pending request.
            Class<?> mailbox = Class.forName("ca.solsatra.droidbridge.dualscreen.DroidBridgeLiveIconMailbox",
                    false, DroidBridge263RendererSlotResolver.class.getClassLoader());
            Method method = mailbox.getDeclaredMethod("hasPendingRequests");
            method.setAccessible(true);
            return Boolean.TRUE.equals(method.invoke(null));
        } catch (Throwable ignored) {
            return false;
        }
    }
}
