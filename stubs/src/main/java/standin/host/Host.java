// Stand-in host: what every launcher shares. It loads the mod jar in its own class loader, builds the
// game objects from the world file and runs the client's ticks.
package standin.host;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;

public final class Host {
    public static final long TICK_MS = 50L;

    public final World world;
    public final ClassLoader modLoader;
    public final Minecraft minecraft = Minecraft.getInstance();
    private final Path jar;
    /** Set by the Fabric launcher's mixin step: (class name, bytes) to the bytes that class is defined from. */
    public volatile BiFunction<String, byte[], byte[]> gameClassTransformer;

    public Host(String[] args) throws IOException {
        if (args.length < 2) {
            throw new IllegalArgumentException("usage: <launcher> <mod jar> <world file>");
        }
        jar = Paths.get(args[0]).toAbsolutePath();
        world = World.load(Paths.get(args[1]));
        modLoader = new URLClassLoader(new URL[]{jar.toUri().toURL()}, Host.class.getClassLoader()) {
            // A game class that the Fabric launcher's mixin transformer changes is defined here, beside the mod;
            // Mixin hands back the very same bytes for a class that no mixin targets.
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                synchronized (getClassLoadingLock(name)) {
                    Class<?> type = findLoadedClass(name);
                    if (type == null && gameClassTransformer != null && name.startsWith("net.minecraft.")) {
                        try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                            byte[] bytes = in == null ? null : in.readAllBytes();
                            byte[] transformed = bytes == null ? null : gameClassTransformer.apply(name, bytes);
                            if (transformed != bytes) {
                                type = defineClass(name, transformed, 0, transformed.length);
                            }
                        } catch (IOException e) {
                            throw new ClassNotFoundException(name, e);
                        }
                    }
                    return type != null ? type : super.loadClass(name, resolve);
                }
            }
        };
        if (world.player) {
            minecraft.level = new ClientLevel(world);
            minecraft.player = new LocalPlayer(world, minecraft.level);
        }
        log("world " + args[1] + " loaded; player=" + world.player + " ticks=" + world.ticks);
    }

    /** The mod class carrying this @Mod annotation type whose test accepts it, as the loader finds it. */
    public <A extends Annotation> Class<?> findModClass(Class<A> annotation, Predicate<A> accepts)
            throws IOException, ClassNotFoundException {
        try (JarFile jar = new JarFile(this.jar.toFile())) {
            for (JarEntry entry : Collections.list(jar.entries())) {
                String name = entry.getName();
                if (name.endsWith(".class") && !name.contains("$")) {
                    Class<?> type = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, modLoader);
                    A found = type.getAnnotation(annotation);
                    if (found != null && accepts.test(found)) {
                        log("found @" + annotation.getName() + " class " + type.getName());
                        return type;
                    }
                }
            }
        }
        throw new IllegalStateException("no @" + annotation.getName() + " class for this loader in the mod jar");
    }

    /** Forge 1.20.1 / NeoForge start: a GL context, the mod constructed. */
    public void constructMod(Class<?> modClass) throws ReflectiveOperationException {
        Gl.open(world);
        modClass.getDeclaredConstructor().newInstance();
    }

    /** One value of a mods.toml file, e.g. modId. */
    public static String tomlValue(String toml, String key) {
        Matcher m = Pattern.compile("(?m)^\\s*" + key + "\\s*=\\s*\"([^\"]*)\"").matcher(toml);
        if (!m.find()) {
            throw new IllegalStateException("no " + key + " in mods.toml");
        }
        return m.group(1);
    }

    /** Puts the mod list on screen, opens the config screen the loader's hook makes over it and clicks its rows by their text. */
    public void clickRows(Function<Screen, Screen> configScreen) {
        Screen parent = new ModListScreen();
        minecraft.setScreen(parent);
        Screen screen = configScreen.apply(parent);
        minecraft.setScreen(screen);
        log("config screen " + screen.getClass().getName() + " opened over " + parent.getClass().getSimpleName());
        for (String label : world.presses) {
            Object[] row = textStartingWith(screen, label);
            if (row == null) {
                log("no row " + label);
                continue;
            }
            screen.mouseClicked((int) row[1] + 1, (int) row[2] + 1, 0);
            Object[] after = textAt(screen, (int) row[2]);
            log("clicked " + label + " -> " + (after == null ? "" : after[0]) + "; screen now "
                    + (minecraft.screen == null ? "none" : minecraft.screen.getClass().getSimpleName()));
        }
    }

    private static Object[] textStartingWith(Screen screen, String label) {
        GuiGraphics graphics = new GuiGraphics();
        screen.render(graphics, 0, 0, 0f);
        for (Object[] text : graphics.texts) {
            if (((String) text[0]).equals(label) || ((String) text[0]).startsWith(label + ":")) {
                return text;
            }
        }
        return null;
    }

    private static Object[] textAt(Screen screen, int y) {
        GuiGraphics graphics = new GuiGraphics();
        screen.render(graphics, 0, 0, 0f);
        for (Object[] text : graphics.texts) {
            if ((int) text[2] == y) {
                return text;
            }
        }
        return null;
    }

    /** Logs which HUD layers a frame cancelled, when that changes. */
    public void logCancelled(List<String> cancelled) {
        if (!cancelled.equals(lastCancelled)) {
            log("HUD frame cancelled layers: " + cancelled);
            lastCancelled = cancelled;
        }
    }

    private List<String> lastCancelled;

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
