package standin.tests;

/** A HUD class shaped like Minecraft's: its XP-bar methods carry the profiler markers. */
public class Gui {
    public static int drawn;

    static void push(String marker) {
    }

    public void renderExperienceBar() {
        push("expBar");
        drawn++;
    }

    public void renderExperienceLevel() {
        push("expLevel");
        drawn++;
    }

    public void renderHotbar() {
        push("hotbar");
        drawn++;
    }
}
