// Stand-in for the Forge 1.7.10 loader (see LegacyForgeLauncher).
package standin.host;

public final class Forge1710Launcher {
    private Forge1710Launcher() {
    }

    public static void main(String[] args) throws Exception {
        LegacyForgeLauncher.launch(args, true);
    }
}
