// Stand-in for the Forge 1.12.2 loader (see LegacyForgeLauncher).
package standin.host;

public final class Forge1122Launcher {
    private Forge1122Launcher() {
    }

    public static void main(String[] args) throws Exception {
        LegacyForgeLauncher.launch(args, false);
    }
}
