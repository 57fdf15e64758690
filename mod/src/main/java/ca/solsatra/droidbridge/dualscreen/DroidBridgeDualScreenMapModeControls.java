/*
 * Splits one option row into two buttons: Map toggles the exploration map setting and Full Map
 * toggles the full-page mode. Each button rereads the stored value to flip it and then relabels
 * itself.
 */
package ca.solsatra.droidbridge.dualscreen;

/** Side-by-side Map and Full Map toggle buttons for the options screen. */
final class DroidBridgeDualScreenMapModeControls {
    private DroidBridgeDualScreenMapModeControls() {}

    static void addMapPair(Object parent, int x, int y, int width) throws Exception {
        // Each half gets the row minus a 4-pixel gap and is at least 70 wide: width 147 gives 71
        // and 72, while width 100 gives 70 and 70, which is wider than the row.
        int leftWidth = Math.max(70, (width - 4) / 2);
        int rightWidth = Math.max(70, width - 4 - leftWidth);
        // Each holder receives its button once addButton returns, so the click handler can relabel
        // its own button.
        final Object[] mapHolder = new Object[1];
        final Object[] fullHolder = new Object[1];
        mapHolder[0] = RuntimeReflection.addButton(parent, x, y, leftWidth, 20, mapLabel(),
                new Runnable() {
                    @Override public void run() {
                        DroidBridgeDualScreenMapConfig.setMapEnabled(!DroidBridgeDualScreenMapConfig.readStoredMapEnabled());
                        RuntimeReflection.setButtonMessage(mapHolder[0], mapLabel());
                    }
                });
        fullHolder[0] = RuntimeReflection.addButton(parent, x + leftWidth + 4, y, rightWidth, 20, fullLabel(),
                new Runnable() {
                    @Override public void run() {
                        DroidBridgeDualScreenFullMapConfig.setShowEntireMap(!DroidBridgeDualScreenFullMapConfig.readStoredShowEntireMap());
                        RuntimeReflection.setButtonMessage(fullHolder[0], fullLabel());
                    }
                });
    }

    private static String mapLabel() {
        return "Map: " + (DroidBridgeDualScreenMapConfig.readStoredMapEnabled() ? "ON" : "OFF");
    }

    private static String fullLabel() {
        return "Full Map: " + (DroidBridgeDualScreenFullMapConfig.readStoredShowEntireMap() ? "ON" : "OFF");
    }
}
