// Stand-in for Forge 1.7.10's tick events.
package cpw.mods.fml.common.gameevent;

/**
 * Forge's TickEvent also has type and side fields.
 */
public class TickEvent {
    public enum Phase { START, END }

    public final Phase phase;

    public TickEvent(Phase phase) {
        this.phase = phase;
    }

    public static class ClientTickEvent extends TickEvent {
        public ClientTickEvent(Phase phase) {
            super(phase);
        }
    }
}
