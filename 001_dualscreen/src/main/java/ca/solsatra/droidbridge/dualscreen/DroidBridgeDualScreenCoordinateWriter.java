/*
 * Runs a background daemon thread that, every 100 ms, builds a small JSON object saying whether
 * coordinate display is on and, if it is, giving the local player's floored X/Y/Z. It writes that
 * JSON to several files. The on/off flag comes from DroidBridgeDualScreenCoordinateConfig. The
 * client and player are reached only by reflection, trying several class, method and field names
 * in turn and walking superclasses. Each new JSON string is written to every resolved path through
 * a temp file and a rename, and the last one is kept so an unchanged state causes no disk writes.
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

/**
 * Periodically writes the player's X/Y/Z block coordinates as JSON next to the
 * dual-screen state and control files, the game directory and the working directory.
 */
public final class DroidBridgeDualScreenCoordinateWriter implements ClientModInitializer {
    /**
     * Output file name placed in every directory that resolveStatePaths chooses; the temp file
     * appends ".tmp" to it.
     */
    private static final String FILE_NAME = "droidbridge_dual_screen_coordinates.json";
    /**
     * Pause between writer passes; a pass that throws still waits this long before the next one.
     */
    private static final long UPDATE_MS = 100L;

    /**
     * Set by onInitializeClient and read by the writer thread, so it is volatile; being private
     * and assigned only there, the loop ends only when its thread is interrupted.
     */
    private volatile boolean running;
    /**
     * JSON from the last pass that wrote, read and changed only on the writer thread; starting
     * empty means the first pass always writes, and null forces a rewrite.
     */
    private String lastJson = "";

    @Override
    public void onInitializeClient() {
        // Keeps a second initializer call from starting a second writer thread.
        if (running) {
            return;
        }

        running = true;
        Thread thread = new Thread(this::writerLoop, "DroidBridge-DualScreen-Coordinates");
        // Daemon, so this thread does not keep the JVM alive at shutdown.
        thread.setDaemon(true);
        thread.start();
        System.out.println("[DroidBridgeDualScreen] Coordinate bridge initialized; default=Hidden");
    }

    private void writerLoop() {
        while (running) {
            try {
                writeState();
            } catch (Throwable throwable) {
                System.out.println("[DroidBridgeDualScreen] Coordinate writer error: " + throwable);
            }

            try {
                Thread.sleep(UPDATE_MS);
            } catch (InterruptedException exception) {
                // Restores the interrupt flag before leaving the loop, so the thread ends with its
                // interrupted status intact.
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    private void writeState() throws Exception {
        String json;
        // Three output shapes: {"enabled":false} when the option is off, enabled with valid false
        // when no player is found, and the full form. For example, a player at (12.7, 64.0, -3.2)
        // gives x 12, y 64, z -4.
        if (!DroidBridgeDualScreenCoordinateConfig.shouldShowCoordinates()) {
            json = "{\"enabled\":false}";
        } else {
            // Throws IllegalStateException when no client instance can be obtained; the exception
            // reaches writerLoop, which logs it and skips writing for this pass.
            Object client = getMinecraftClient();
            Object player = findPlayer(client);
            if (player == null) {
                json = "{\"enabled\":true,\"valid\":false}";
            } else {
                int x = floorCoordinate(readCoordinate(player, 'x'));
                int y = floorCoordinate(readCoordinate(player, 'y'));
                int z = floorCoordinate(readCoordinate(player, 'z'));
                json = "{\"enabled\":true,\"valid\":true,"
                        + "\"x\":" + x + ","
                        + "\"y\":" + y + ","
                        + "\"z\":" + z + "}";
            }
        }

        // Skips all disk work when nothing changed, so a player standing still causes no writes.
        if (json.equals(lastJson)) {
            return;
        }
        lastJson = json;

        for (Path path : resolveStatePaths()) {
            try {
                writeAtomically(path, json);
            } catch (Throwable throwable) {
                // Null makes the equals check fail on the next pass, so every path is rewritten,
                // including ones that succeeded; the remaining paths in this pass are still tried.
                lastJson = null; // not written: the next pass writes it again
                System.out.println("[DroidBridgeDualScreen] Coordinate write failed for " + path + ": " + throwable);
            }
        }
    }

    /**
     * Tries each class name with each accessor name in order and returns the first non-null
     * result. A missing class or method just moves on, and the last error seen becomes the cause
     * of the exception thrown when every combination fails.
     */
    private static Object getMinecraftClient() throws Exception {
        String[] classNames = {
            "net.minecraft.client.Minecraft",
            "net.minecraft.client.MinecraftClient"
        };

        String[] instanceMethodNames = {
            "getInstance",
            "method_1551"
        };

        Throwable lastError = null;
        for (String className : classNames) {
            try {
                Class<?> clientClass = Class.forName(className);
                for (String methodName : instanceMethodNames) {
                    try {
                        Method getInstance = findMethod(clientClass, methodName);
                        // Skips candidates that are not static or that take arguments, because
                        // invoke(null) with no arguments needs a static no-argument method.
                        if (getInstance == null || !Modifier.isStatic(getInstance.getModifiers()) || getInstance.getParameterCount() != 0) {
                            continue;
                        }

                        getInstance.setAccessible(true);
                        Object instance = getInstance.invoke(null);
                        if (instance != null) {
                            return instance;
                        }
                    } catch (Throwable throwable) {
                        lastError = throwable;
                    }
                }
            } catch (Throwable throwable) {
                lastError = throwable;
            }
        }

        throw new IllegalStateException("Minecraft client instance unavailable", lastError);
    }

    private static Object findPlayer(Object client) {
        if (client == null) {
            return null;
        }

        // Tries the two named fields first; readField returns null for a missing field, so a
        // missing name falls through to the next one.
        String[] fieldNames = {"player", "field_1724"};
        for (String fieldName : fieldNames) {
            Object candidate = readField(client, fieldName);
            if (candidate != null) {
                return candidate;
            }
        }

        // Fallback: scans every declared field up the class chain and takes the first non-null one
        // whose type's simple name contains LocalPlayer or ClientPlayer; fields that cannot be
        // read are skipped.
        for (Class<?> owner = client.getClass(); owner != null; owner = owner.getSuperclass()) {
            for (Field field : owner.getDeclaredFields()) {
                try {
                    String fieldTypeName = field.getType().getSimpleName();
                    if (!fieldTypeName.contains("LocalPlayer") && !fieldTypeName.contains("ClientPlayer")) {
                        continue;
                    }

                    field.setAccessible(true);
                    Object value = field.get(client);
                    if (value != null) {
                        return value;
                    }
                } catch (Throwable ignored) {
                }
            }
        }

        return null;
    }

    /**
     * Gets one axis as a double. It first tries the two getter names for that axis. It then asks
     * each position accessor for an object and reads a field, or a no-argument method, named after
     * the axis letter. It returns 0.0 when every attempt fails, which appears as 0 in the output.
     */
    private static double readCoordinate(Object player, char axis) {
        String[] methodNames;
        if (axis == 'x') {
            methodNames = new String[]{"getX", "method_23317"};
        } else if (axis == 'y') {
            methodNames = new String[]{"getY", "method_23318"};
        } else {
            methodNames = new String[]{"getZ", "method_23321"};
        }

        for (String methodName : methodNames) {
            try {
                Method method = findMethod(player.getClass(), methodName);
                if (method != null && method.getParameterCount() == 0) {
                    method.setAccessible(true);
                    Object value = method.invoke(player);
                    if (value instanceof Number) {
                        return ((Number) value).doubleValue();
                    }
                }
            } catch (Throwable ignored) {
            }
        }

        String[] positionMethodNames = {"position", "getPos", "method_19538"};
        for (String positionMethodName : positionMethodNames) {
            try {
                Method positionMethod = findMethod(player.getClass(), positionMethodName);
                if (positionMethod == null || positionMethod.getParameterCount() != 0) {
                    continue;
                }

                positionMethod.setAccessible(true);
                Object position = positionMethod.invoke(player);
                if (position == null) {
                    continue;
                }

                String axisName = String.valueOf(axis);
                // The axis letter is tried as a field first, then as a method of the same name on
                // the position object.
                Object fieldValue = readField(position, axisName);
                if (fieldValue instanceof Number) {
                    return ((Number) fieldValue).doubleValue();
                }

                Method axisMethod = findMethod(position.getClass(), axisName);
                if (axisMethod != null && axisMethod.getParameterCount() == 0) {
                    axisMethod.setAccessible(true);
                    Object axisValue = axisMethod.invoke(position);
                    if (axisValue instanceof Number) {
                        return ((Number) axisValue).doubleValue();
                    }
                }
            } catch (Throwable ignored) {
            }
        }

        return 0.0D;
    }

    /**
     * Floors to a block coordinate, so negatives round down: -0.5 gives -1 and 3.7 gives 3. NaN
     * and infinities become 0, and values beyond the int range are clamped, so 1e10 gives
     * Integer.MAX_VALUE.
     */
    private static int floorCoordinate(double value) {
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            return 0;
        }
        if (value <= Integer.MIN_VALUE) {
            return Integer.MIN_VALUE;
        }
        if (value >= Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        return (int) Math.floor(value);
    }

    /**
     * Returns the value of the first field with this name found from the runtime class upward,
     * made accessible first. It returns null when the target is null, when no class declares the
     * field or when every read fails.
     */
    private static Object readField(Object target, String name) {
        if (target == null) {
            return null;
        }

        for (Class<?> owner = target.getClass(); owner != null; owner = owner.getSuperclass()) {
            try {
                Field field = owner.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(target);
            } catch (Throwable ignored) {
            }
        }

        return null;
    }

    /**
     * Returns the first method with this name and no parameters declared on the class or a
     * superclass, including non-public ones; overloads that take parameters are not matched.
     */
    private static Method findMethod(Class<?> ownerClass, String methodName) {
        for (Class<?> owner = ownerClass; owner != null; owner = owner.getSuperclass()) {
            try {
                return owner.getDeclaredMethod(methodName);
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Builds the output file list in a fixed order: beside the file named by the
     * droidbridge.dualscreen.state property, in the pojav.path.minecraft directory, in the working
     * directory, and beside the droidbridge.dualscreen.control file. Blank or unusable entries are
     * skipped, and duplicates collapse after absolute normalization. For example, a state file
     * inside the working directory yields one entry for both sources.
     */
    private static List<Path> resolveStatePaths() {
        List<Path> paths = new ArrayList<Path>();
        Set<String> seen = new HashSet<String>();

        addSibling(paths, seen, System.getProperty("droidbridge.dualscreen.state", ""));
        addPath(paths, seen, join(System.getProperty("pojav.path.minecraft", ""), FILE_NAME));
        addPath(paths, seen, join(System.getProperty("user.dir", ""), FILE_NAME));
        addSibling(paths, seen, System.getProperty("droidbridge.dualscreen.control", ""));

        // Only when every source is blank or invalid is the bare file name used, resolved against
        // the current directory.
        if (paths.isEmpty()) {
            addPath(paths, seen, FILE_NAME);
        }
        return paths;
    }

    /**
     * Turns a file-path property into the output file in that file's directory; a path with no
     * parent, or one that fails to parse, adds nothing.
     */
    private static void addSibling(List<Path> paths, Set<String> seen, String filePath) {
        if (filePath == null || filePath.trim().isEmpty()) {
            return;
        }
        try {
            Path parent = Paths.get(filePath.trim()).toAbsolutePath().normalize().getParent();
            if (parent != null) {
                addPath(paths, seen, parent.resolve(FILE_NAME).toString());
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Normalizes to an absolute path and uses its string as the dedupe key, so "a/../b" and "b"
     * count as one entry; invalid paths are ignored.
     */
    private static void addPath(List<Path> paths, Set<String> seen, String rawPath) {
        if (rawPath == null || rawPath.trim().isEmpty()) {
            return;
        }
        try {
            Path path = Paths.get(rawPath.trim()).toAbsolutePath().normalize();
            String key = path.toString();
            if (seen.add(key)) {
                paths.add(path);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns an empty string for a blank directory, so addPath drops it instead of resolving a
     * bare file name.
     */
    private static String join(String directory, String fileName) {
        if (directory == null || directory.trim().isEmpty()) {
            return "";
        }
        return Paths.get(directory.trim(), fileName).toString();
    }

    /**
     * Writes the whole content to a sibling temp file, then renames it over the target so readers
     * never see a partly written file. Missing parent directories are created first. If the file
     * system rejects an atomic move, a plain replacing move is used, which drops that guarantee.
     */
    private static void writeAtomically(Path path, String content) throws IOException {
        Path parent = path.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }

        // The temp file lives in the target's directory so the move stays on one file system; a
        // path with no parent uses the current directory.
        Path temp = (parent == null ? Paths.get(".").toAbsolutePath().normalize() : parent)
            .resolve(path.getFileName().toString() + ".tmp");
        Files.write(temp, content.getBytes(StandardCharsets.UTF_8));

        try {
            Files.move(
                temp,
                path,
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE
            );
        } catch (AtomicMoveNotSupportedException ignored) {
            Files.move(temp, path, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
