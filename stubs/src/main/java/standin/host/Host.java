// Stand-in host: what every launcher shares. It loads the mod jar in its own class loader, builds the
// game objects from the world file and runs the client's ticks.
package standin.host;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

public final class Host {
    public static final long TICK_MS = 50L;

    public final World world;
    public final ClassLoader modLoader;
    public final Minecraft minecraft = Minecraft.getInstance();

    public Host(String[] args) throws IOException {
        if (args.length < 2) {
            throw new IllegalArgumentException("usage: <launcher> <mod jar> <world file>");
        }
        Path jar = Paths.get(args[0]).toAbsolutePath();
        world = World.load(Paths.get(args[1]));
        modLoader = new URLClassLoader(new URL[]{jar.toUri().toURL()}, Host.class.getClassLoader());
        if (world.player) {
            minecraft.level = new ClientLevel(world);
            minecraft.player = new LocalPlayer(world, minecraft.level);
        }
        log("world " + args[1] + " loaded; player=" + world.player + " ticks=" + world.ticks);
    }

    /** A text resource of the mod jar (not of the host's class path), or null. */
    public String modResource(String name) throws IOException {
        URL url = ((URLClassLoader) modLoader).findResource(name);
        if (url == null) {
            return null;
        }
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Runs the world's ticks; each tick calls the loader's per-tick work and sleeps one tick. */
    public void run(IntConsumer perTick) throws InterruptedException {
        for (int tick = 0; tick < world.ticks; tick++) {
            if (world.tick(tick)) {
                log("tick " + tick + ": player moved to " + world.x + " " + world.y + " " + world.z);
            }
            perTick.accept(tick);
            Thread.sleep(TICK_MS);
        }
        log("run finished after " + world.ticks + " ticks");
    }

    /** The tick at which the world file's config-screen presses happen. */
    public static final int PRESS_TICK = 5;

    public static void log(String message) {
        System.out.println("[StandInHost] " + message);
    }
}
