package ca.solsatra.droidbridge.dualscreen;

/** Holds back hotbar probes while live-icon requests for other items are pending. */
public final class LegacyHotbarProbePriority {
    private LegacyHotbarProbePriority() { }

    public static boolean shouldProbe(int slot, String itemId, String key, boolean hasIconData, long now) {
        // While any live-icon request is pending, only items that already have a pending request
        // may be probed.
        if (DroidBridgeLiveIconMailbox.hasPendingRequests()
                && !DroidBridgeLiveIconMailbox.hasPendingFor(itemId, key)) return false;
        return Legacy1216Compatibility.shouldProbe(slot, itemId, key, hasIconData, now);
    }
}
