package ca.solsatra.droidbridge.dualscreen;

import java.lang.reflect.Field;

/** Reads, once, the hotbar slot that Legacy4JGuiItemRenderStateMixin marks on a synthetic item state. */
final class Legacy4JSyntheticStateRegistry {
    private Legacy4JSyntheticStateRegistry() {
    }

    /**
     * Returns the marked slot, then resets the field to -1 so a second call gets -1; any
     * reflection failure also yields -1.
     */
    static int takeSlot(Object state) {
        try {
            Field field = state.getClass().getDeclaredField("droidBridge$syntheticSlot");
            field.setAccessible(true);
            int slot = field.getInt(state);
            field.setInt(state, -1);
            return slot;
        } catch (Throwable ignored) {
            return -1;
        }
    }
}
