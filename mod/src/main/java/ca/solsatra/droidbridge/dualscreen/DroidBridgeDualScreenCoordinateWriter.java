/*
 * Writes the local player's block coordinates as a small JSON file. A daemon thread started at
 * client initialization refreshes it every 100 ms. Each pass finds the game client, its player and
 * the x/y/z position only through reflection, trying readable names, then intermediary names, then
 * scans by type. The JSON is compared with the last text written and is rewritten only when it
 * changes. It goes to each target path derived from system properties, through a temp file and a
 * move. lastJson is read and written only by writerLoop's thread.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.fabricmc.api.ClientModInitializer;

public final class DroidBridgeDualScreenCoordinateWriter implements ClientModInitializer {
    /**
     * Each target directory receives a file with this same name.
     */
    private static final String FILE_NAME = "droidbridge_dual_screen_coordinates.json";
    /**
     * Pause after each pass, so a position change reaches the file roughly within this delay plus
     * the pass time.
     */
    private static final long UPDATE_MS = 100L;

    /**
     * Checked before every pass. Setting it here also keeps a repeated initialization from
     * starting a second thread.
     */
    private volatile boolean running;
    /**
     * Starts empty so the first pass always writes. Null also never equals a built string, so it
     * forces the next pass to write.
     */
    private String lastJson = "";
    /**
     * The static flags make each log message appear once per JVM, not once per pass.
     */
    private static volatile boolean loggedLegacyClient;
    private static volatile boolean loggedFirstValid;

    @Override
    public void onInitializeClient() {
        // Runs before the running guard, so every call primes it, even a repeated one.
        CoordinateStartupSync.prime();
        if (running) return;
        running = true;

        Thread thread = new Thread(this::writerLoop, "DroidBridge-DualScreen-Coordinates");
        // Daemon status keeps this thread from holding the JVM open at shutdown.
        thread.setDaemon(true);
        thread.start();
        System.out.println("[DroidBridgeDualScreen] Coordinate bridge initialized; mapping-neutral 1.21.6+ client lookup active");
    }

    private void writerLoop() {
        while (running) {
            try {
                writeState();
            } catch (Throwable t) {
                System.out.println("[DroidBridgeDualScreen] Coordinate writer error: " + t);
            }

            try {
                Thread.sleep(UPDATE_MS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and ends the loop for good.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * Builds one of three JSON shapes: disabled, enabled without a player, or enabled with floored
     * x/y/z.
     */
    private void writeState() throws Exception {
        String json;
        if (!DroidBridgeDualScreenCoordinateConfig.shouldShowCoordinates()) {
            json = "{\"enabled\":false}";
        } else {
            Object client = getMinecraftClient();
            Object player = findPlayer(client);
            if (player == null) {
                json = "{\"enabled\":true,\"valid\":false}";
            } else {
                // Each axis is floored, not truncated. For example, 12.7 gives 12 and -0.3 gives
                // -1.
                int x = floorCoordinate(readCoordinate(player, 'x'));
                int y = floorCoordinate(readCoordinate(player, 'y'));
                int z = floorCoordinate(readCoordinate(player, 'z'));
                json = "{\"enabled\":true,\"valid\":true,\"x\":" + x + ",\"y\":" + y + ",\"z\":" + z + "}";
                if (!loggedFirstValid) {
                    loggedFirstValid = true;
                    System.out.println("[DroidBridgeDualScreen] Coordinates live on bottom display: x=" + x + " y=" + y + " z=" + z);
                }
            }
        }

        // Skips the disk writes when nothing changed since the last successful pass.
        if (json.equals(lastJson)) return;
        lastJson = json;
        // A failure on one target does not stop the others. Because lastJson becomes null, every
        // target is written again on the next pass, including those that succeeded.
        for (Path target : resolveStatePaths()) {
            try {
                writeAtomically(target, json);
            } catch (Throwable t) {
                lastJson = null; // not written: the next pass writes it again
                System.out.println("[DroidBridgeDualScreen] Coordinate write failed for " + target + ": " + t);
            }
        }
    }

    /**
     * Tries the Mojang-mapped, Yarn-mapped and intermediary class names in order. For each, it
     * tries the getter names, then any static no-arg method whose return type is the client class.
     */
    private static Object getMinecraftClient() throws Exception {
        String[] classes = {
            "net.minecraft.client.Minecraft",
            "net.minecraft.client.MinecraftClient",
            "net.minecraft.class_310"
        };
        Throwable last = null;
        for (String className : classes) {
            try {
                // Passing false loads the class without running its static initializers.
                Class<?> clientClass = Class.forName(className, false, DroidBridgeDualScreenCoordinateWriter.class.getClassLoader());
                for (String methodName : new String[]{"getInstance", "method_1551"}) {
                    Method getInstance = findZeroArg(clientClass, methodName);
                    // Static methods only, because the call below passes no receiver.
                    if (getInstance == null || !Modifier.isStatic(getInstance.getModifiers())) continue;
                    getInstance.setAccessible(true);
                    Object client = getInstance.invoke(null);
                    if (client != null) {
                        if ("net.minecraft.class_310".equals(className) && !loggedLegacyClient) {
                            loggedLegacyClient = true;
                            System.out.println("[DroidBridgeDualScreen] Coordinate bridge resolved intermediary MinecraftClient=net.minecraft.class_310");
                        }
                        return client;
                    }
                }
                // Fallback: pick the first static no-arg method returning the client type.
                for (Method m : clientClass.getDeclaredMethods()) {
                    if (!Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 0) continue;
                    // isAssignableFrom also accepts methods declared to return a subclass of the
                    // client type.
                    if (!clientClass.isAssignableFrom(m.getReturnType())) continue;
                    try {
                        m.setAccessible(true);
                        Object client = m.invoke(null);
                        if (client != null) return client;
                    } catch (Throwable t) {
                        last = t;
                    }
                }
            } catch (Throwable t) {
                last = t;
            }
        }
        // The cause is the most recent failure. It is null when every lookup ran but produced no
        // instance.
        throw new IllegalStateException("Minecraft client instance unavailable", last);
    }

    /**
     * Tries the named fields first, then scans declared fields up the class chain for a
     * player-like type. It returns the first non-null value, or null when there is no player, such
     * as outside a world.
     */
    private static Object findPlayer(Object client) {
        if (client == null) return null;

        for (String fieldName : new String[]{"player", "field_1724"}) {
            Object value = readField(client, fieldName);
            if (value != null) return value;
        }

        Class<?> clazz = client.getClass();
        while (clazz != null) {
            for (Field field : clazz.getDeclaredFields()) {
                try {
                    String typeName = field.getType().getName();
                    String simpleName = field.getType().getSimpleName();
                    if (simpleName.contains("LocalPlayer")
                        || simpleName.contains("ClientPlayer")
                        || "net.minecraft.class_746".equals(typeName)) {
                        field.setAccessible(true);
                        Object value = field.get(client);
                        if (value != null) return value;
                    }
                } catch (Throwable ignored) {
                }
            }
            clazz = clazz.getSuperclass();
        }

        return null;
    }

    /**
     * Tries three ways in order: the entity's own axis getter, a position object's axis field,
     * then that object's axis accessor. If all fail it returns 0.0, so an unreadable axis shows as
     * 0 rather than failing the pass.
     */
    private static double readCoordinate(Object player, char axis) {
        for (String methodName : axis == 'x'
            ? new String[]{"getX", "method_23317"}
            : axis == 'y'
                ? new String[]{"getY", "method_23318"}
                : new String[]{"getZ", "method_23321"}) {
            try {
                Method method = findZeroArg(player.getClass(), methodName);
                if (method == null) continue;
                method.setAccessible(true);
                Object value = method.invoke(player);
                if (value instanceof Number) return ((Number) value).doubleValue();
            } catch (Throwable ignored) {
            }
        }

        for (String methodName : new String[]{"position", "getPos", "method_19538"}) {
            try {
                Method positionMethod = findZeroArg(player.getClass(), methodName);
                if (positionMethod == null) continue;
                positionMethod.setAccessible(true);
                Object position = positionMethod.invoke(player);
                if (position == null) continue;

                // The bare axis letter is used as the field name, for example "x".
                String axisName = String.valueOf(axis);
                Object fieldValue = readField(position, axisName);
                if (!(fieldValue instanceof Number)) {
                    fieldValue = readField(position, axis == 'x' ? "field_1352" : axis == 'y' ? "field_1351" : "field_1350");
                }
                if (fieldValue instanceof Number) return ((Number) fieldValue).doubleValue();

                // Covers a position type that exposes the axis as a no-arg method named x(), y()
                // or z() instead of a readable field.
                Method positionAxis = findZeroArg(position.getClass(), axisName);
                if (positionAxis != null) {
                    positionAxis.setAccessible(true);
                    Object value = positionAxis.invoke(position);
                    if (value instanceof Number) return ((Number) value).doubleValue();
                }
            } catch (Throwable ignored) {
            }
        }

        return 0.0D;
    }

    /**
     * NaN and infinities map to 0, and out-of-range values clamp to the int limits. For example,
     * 3.0E9 becomes Integer.MAX_VALUE.
     */
    private static int floorCoordinate(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) return 0;
        if (value <= Integer.MIN_VALUE) return Integer.MIN_VALUE;
        if (value >= Integer.MAX_VALUE) return Integer.MAX_VALUE;
        return (int) Math.floor(value);
    }

    /**
     * Walks up the superclasses until a declared field of that name can be read. A missing field
     * and a field holding null both return null.
     */
    private static Object readField(Object target, String name) {
        if (target == null) return null;
        Class<?> clazz = target.getClass();
        while (clazz != null) {
            try {
                Field field = clazz.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (Throwable ignored) {
                clazz = clazz.getSuperclass();
            }
        }
        return null;
    }

    /**
     * getDeclaredMethod also finds non-public methods, and superclasses are searched in turn, but
     * interfaces are not.
     */
    private static Method findZeroArg(Class<?> type, String name) {
        Class<?> current = type;
        while (current != null) {
            try {
                return current.getDeclaredMethod(name);
            } catch (Throwable ignored) {
                current = current.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Order of targets: beside the state property's file, the pojav game directory, the working
     * directory, then beside the control property's file. Duplicates are dropped after
     * normalizing.
     */
    private static List<Path> resolveStatePaths() {
        List<Path> paths = new ArrayList<Path>();
        Set<String> seen = new HashSet<String>();
        addSibling(paths, seen, System.getProperty("droidbridge.dualscreen.state", ""));
        addPath(paths, seen, join(System.getProperty("pojav.path.minecraft", ""), FILE_NAME));
        addPath(paths, seen, join(System.getProperty("user.dir", ""), FILE_NAME));
        addSibling(paths, seen, System.getProperty("droidbridge.dualscreen.control", ""));
        // Falls back to a path relative to the working directory only when no target was found.
        if (paths.isEmpty()) addPath(paths, seen, FILE_NAME);
        return paths;
    }

    /**
     * Targets the directory that holds the given file. For example, "/a/b/state.txt" yields
     * "/a/b/" plus FILE_NAME.
     */
    private static void addSibling(List<Path> paths, Set<String> seen, String siblingPath) {
        if (siblingPath == null || siblingPath.trim().isEmpty()) return;
        try {
            Path parent = Paths.get(siblingPath.trim()).toAbsolutePath().normalize().getParent();
            if (parent != null) addPath(paths, seen, parent.resolve(FILE_NAME).toString());
        } catch (Throwable ignored) {
        }
    }

    private static void addPath(List<Path> paths, Set<String> seen, String raw) {
        if (raw == null || raw.trim().isEmpty()) return;
        try {
            Path path = Paths.get(raw.trim()).toAbsolutePath().normalize();
            // Duplicates are detected by the normalized absolute path string.
            if (seen.add(path.toString())) paths.add(path);
        } catch (Throwable ignored) {
        }
    }

    private static String join(String base, String child) {
        // An empty result is then skipped by addPath.
        if (base == null || base.trim().isEmpty()) return "";
        return Paths.get(base.trim(), child).toString();
    }

    private static void writeAtomically(Path target, String json) throws IOException {
        Path parent = target.getParent();
        if (parent != null) Files.createDirectories(parent);
        // The temp file sits in the target's own directory, so the move below stays on one file
        // system.
        Path temp = (parent != null ? parent : Paths.get(".").toAbsolutePath().normalize()).resolve(target.getFileName().toString() + ".tmp");
        Files.write(temp, json.getBytes(StandardCharsets.UTF_8));
        try {
            // With an atomic move, a reader never sees a half-written file. The fallback still
            // replaces the file, but without that guarantee.
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
