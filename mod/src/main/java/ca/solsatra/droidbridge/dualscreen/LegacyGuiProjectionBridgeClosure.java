package ca.solsatra.droidbridge.dualscreen;

final class LegacyGuiProjectionBridgeClosure {
    private LegacyGuiProjectionBridgeClosure() {
    }
}
