/*
 * Turns one world column into an opaque, shaded ARGB map pixel, reaching the game's block and
 * height APIs only through reflection. sampleSurfaceColor drives each call: prepare resolves the
 * position constructor, block-state getter and height getter for the world's class,
 * ensureFreshMapCache resets the stored map pixels once per map file, resolveY finds the surface,
 * and readMapColor with extractRgb pulls an RGB from the block state, with fallback used when that
 * fails. Resolved members sit in static fields shared by every caller and reused until the world
 * class changes. Any exception that escapes a step makes sampleSurfaceColor return 0.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;

public final class Legacy1216MapSampler {
    private Legacy1216MapSampler() {
    }

    /**
     * The world class the reflected members below were resolved for; a different class makes
     * prepare resolve them all again.
     */
    private static Class<?> cachedWorldClass;
    private static Class<?> blockPosClass;
    private static Constructor<?> blockPosCtor;
    private static Method getBlockState;
    private static Method getTopY;
    /**
     * Enum constant passed as the first argument to getTopY, picked by enumNamed in prepare.
     */
    private static Object topYType;
    /**
     * The state class mapColorMethod was found on; the cached method is reused only for states of
     * exactly this class, and prepare clears both when the world class changes.
     */
    private static Class<?> mapStateClass;
    private static Method mapColorMethod;

    private static Method fallbackColorMethod;

    /**
     * One-shot flags, so each diagnostic line prints at most once while the class is loaded.
     */
    private static boolean loggedWorld;
    private static boolean loggedMapColor;
    private static boolean loggedRenderedMapColor;
    private static boolean loggedFallback;
    /**
     * Absolute paths of map files already checked, locked by synchronizing on the set itself, so
     * the marker check runs once per file.
     */
    private static final HashSet<String> migratedMapFiles = new HashSet<String>();

    /**
     * Returns the pixel for column (x, z), or 0 when the block state can't be read or anything
     * throws; playerY centers the scan used when no height getter was found. The result is the
     * block's RGB scaled by a shade of 255, 220 or 180 out of 255.
     */
    public static int sampleSurfaceColor(Object world, int x, int z, int playerY) {
        try {
            prepare(world);
            ensureFreshMapCache();
            // prepare can finish without finding a block-state getter, and then there is nothing
            // to sample.
            if (getBlockState == null || blockPosCtor == null) return 0;

            int surfaceY = resolveY(world, x, z, playerY);
            Object pos = blockPosCtor.newInstance(x, surfaceY, z);
            Object state = getBlockState.invoke(world, pos);
            if (state == null) return 0;

            String blockId = String.valueOf(state).toLowerCase(Locale.ROOT);
            // When the surface block is air, the block one lower is read instead; only one step is
            // taken, so a deeper gap still gives an air color.
            if (isAirId(blockId)) {
                surfaceY -= 1;
                pos = blockPosCtor.newInstance(x, surfaceY, z);
                state = getBlockState.invoke(world, pos);
                if (state == null) return 0;
                blockId = String.valueOf(state).toLowerCase(Locale.ROOT);
            }

            Integer mapRgb = readMapColor(state, world, pos);
            int rgb = mapRgb != null ? mapRgb.intValue() : fallback(blockId);
            // An RGB whose low 24 bits are 0 is replaced by gray 0x555555, so a sampled pixel
            // never comes out black.
            if ((rgb & 0x00FFFFFF) == 0) rgb = 0x555555;

            int shade;
            // Water is shaded by depth, counting water blocks downward from the surface up to 12,
            // plus 0.18 on odd (x+z) columns. Example: depth 3 on an even column gives 0.36, under
            // 0.55, so 255; depth 5 on an odd column gives 0.78, so 220; depth 8 odd gives 1.14,
            // so 180.
            if (blockId.indexOf("water") >= 0) {
                int depth = 1;
                for (int i = 1; i < 12; i++) {
                    Object testPos = blockPosCtor.newInstance(x, surfaceY - i, z);
                    Object testState = getBlockState.invoke(world, testPos);
                    if (testState == null || String.valueOf(testState).toLowerCase(Locale.ROOT).indexOf("water") < 0) break;
                    depth++;
                }
                double waterShade = depth * 0.12D + (((x + z) & 1) == 0 ? 0.0D : 0.18D);
                shade = waterShade < 0.55D ? 255 : (waterShade > 1.05D ? 180 : 220);
            } else {
                // Terrain is shaded by the height difference to the column at z - 1, with a ±0.18
                // checkerboard on (x+z) parity. Example: one block higher on an even column gives
                // 0.55 - 0.18 = 0.37, so 220; two blocks higher gives 0.92, so 255; any flat
                // column gives ±0.18, so 220.
                int westY = resolveY(world, x, z - 1, playerY);
                double terrainShade = (surfaceY - westY) * 0.55D + (((x + z) & 1) == 0 ? -0.18D : 0.18D);
                shade = terrainShade > 0.60D ? 255 : (terrainShade < -0.60D ? 180 : 220);
            }

            // Each channel is scaled by shade/255 with integer division, e.g. red 200 at shade 220
            // becomes 200*220/255 = 172; alpha is forced to 0xFF.
            int r = ((rgb >>> 16) & 255) * shade / 255;
            int g = ((rgb >>> 8) & 255) * shade / 255;
            int b = (rgb & 255) * shade / 255;
            return 0xFF000000 | (r << 16) | (g << 8) | b;
        } catch (Throwable ignored) {
            return 0;
        }
    }

    /**
     * For each map file, checks once per run for a marker file beside it; if the marker is
     * missing, it zeroes the shared pixel array, marks map and encoded data dirty, deletes the map
     * file and creates the marker, so stored pixels are discarded and drawn again. The marker
     * keeps this reset to once per file across runs. It reaches the state holder's private members
     * by reflection.
     */
    private static void ensureFreshMapCache() {
        try {
            Method activeMapFile = DroidBridgeDualScreenExtraState.class.getDeclaredMethod("activeMapFile");
            activeMapFile.setAccessible(true);
            File file = (File) activeMapFile.invoke(null);
            // With no active map file the key is not recorded, so the check runs again on the next
            // call.
            if (file == null) return;
            String key = file.getAbsolutePath();
            synchronized (migratedMapFiles) {
                if (migratedMapFiles.contains(key)) return;
            }
            File resetMarker = new File(key + ".mapcolor1216v4");
            if (!resetMarker.isFile()) {
                Field mapPixels = DroidBridgeDualScreenExtraState.class.getDeclaredField("mapPixels");
                mapPixels.setAccessible(true);
                int[] pixels = (int[]) mapPixels.get(null);
                if (pixels != null) Arrays.fill(pixels, 0);

                Field mapDirty = DroidBridgeDualScreenExtraState.class.getDeclaredField("mapDirty");
                mapDirty.setAccessible(true);
                mapDirty.setBoolean(null, true);

                Field encodedDirty = DroidBridgeDualScreenExtraState.class.getDeclaredField("encodedDirty");
                encodedDirty.setAccessible(true);
                encodedDirty.setBoolean(null, true);

                try {
                    // Delete and marker failures are ignored; if the marker can't be created, the
                    // reset repeats on a later run.
                    if (file.isFile()) file.delete();
                } catch (Throwable ignored) {
                }
                File parent = resetMarker.getParentFile();
                if (parent != null) parent.mkdirs();
                try {
                    resetMarker.createNewFile();
                } catch (Throwable ignored) {
                }
                System.out.println("[DroidBridgeDualScreen] 1.21.6 map-color migration reset old cached terrain pixels once: " + file.getName());
            }
            // Reached only when no exception was thrown, so a reflection failure leaves the key
            // out and the next call tries again.
            synchronized (migratedMapFiles) {
                migratedMapFiles.add(key);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns at once when the world class is unchanged and both required members exist. A class
     * change also drops the cached map-color method, as it was found for the previous world.
     * Throws if no position class or no (int, int, int) constructor is found; sampleSurfaceColor
     * catches that.
     */
    private static synchronized void prepare(Object world) throws Exception {
        Class<?> worldClass = world.getClass();
        if (worldClass == cachedWorldClass && blockPosCtor != null && getBlockState != null) return;
        cachedWorldClass = worldClass;
        mapStateClass = null;
        mapColorMethod = null;

        ClassLoader loader = worldClass.getClassLoader();
        try {
            // Three class names are tried in order, and the last lookup's exception propagates if
            // none loads.
            blockPosClass = Class.forName("net.minecraft.class_2338", true, loader);
        } catch (Throwable ignored) {
            try {
                blockPosClass = Class.forName("net.minecraft.util.math.BlockPos", true, loader);
            } catch (Throwable ignored2) {
                blockPosClass = Class.forName("net.minecraft.core.BlockPos", true, loader);
            }
        }
        blockPosCtor = blockPosClass.getDeclaredConstructor(int.class, int.class, int.class);
        blockPosCtor.setAccessible(true);

        getBlockState = null;
        // Two known names are tried first, then any method of the right shape.
        String[] stateNames = new String[] { "method_8320", "getBlockState" };
        for (String name : stateNames) {
            try {
                Method m = worldClass.getMethod(name, blockPosClass);
                m.setAccessible(true);
                getBlockState = m;
                break;
            } catch (Throwable ignored) {
            }
        }
        if (getBlockState == null) {
            for (Method m : worldClass.getMethods()) {
                Class<?>[] params = m.getParameterTypes();
                // Shape match: one parameter that accepts the position type and a non-primitive
                // return type whose name matches the listed class or contains blockstate.
                if (params.length != 1 || !params[0].isAssignableFrom(blockPosClass)) continue;
                Class<?> ret = m.getReturnType();
                if (ret.isPrimitive()) continue;
                String returnName = ret.getName();
                if (returnName.equals("net.minecraft.class_2680") || returnName.toLowerCase(Locale.ROOT).contains("blockstate")) {
                    m.setAccessible(true);
                    getBlockState = m;
                    break;
                }
            }
        }

        getTopY = null;
        topYType = null;
        Method fallbackTop = null;
        Object fallbackType = null;
        // Looks for an int method taking (enum, int, int) whose enum has one of the listed
        // constants, taken in that order of preference. A method with one of the three known names
        // wins at once; otherwise the first match is kept, and getMethods returns methods in no
        // fixed order.
        for (Method m : worldClass.getMethods()) {
            Class<?>[] params = m.getParameterTypes();
            if (m.getReturnType() != int.class || params.length != 3 || params[1] != int.class || params[2] != int.class || !params[0].isEnum()) continue;
            Object type = enumNamed(params[0], "WORLD_SURFACE", "MOTION_BLOCKING", "WORLD_SURFACE_WG");
            if (type == null) continue;
            String n = m.getName();
            if ("method_8624".equals(n) || "getTopY".equals(n) || "getHeight".equals(n)) {
                getTopY = m;
                topYType = type;
                break;
            }
            if (fallbackTop == null) {
                fallbackTop = m;
                fallbackType = type;
            }
        }
        if (getTopY == null && fallbackTop != null) {
            getTopY = fallbackTop;
            topYType = fallbackType;
        }
        if (getTopY != null) getTopY.setAccessible(true);

        if (!loggedWorld) {
            loggedWorld = true;
            System.out.println("[DroidBridgeDualScreen] 1.21.6 map reflection resolved: BlockPos="
                    + blockPosClass.getName()
                    + " getBlockState=" + (getBlockState == null ? "<none>" : getBlockState.getName())
                    + " topY=" + (getTopY == null ? "<fallback>" : getTopY.getName() + getTopY.getParameterTypes()[0].getName()));
        }
    }

    /**
     * Returns the Y of the top block at (x, z), treating the height getter's value as one above
     * it. Without a usable getter it scans from fallbackY + 24 down to fallbackY - 24 for the
     * first non-air state, e.g. 88 down to 40 for fallbackY 64; if all 49 are air or the scan
     * throws, fallbackY - 1 is used.
     */
    private static int resolveY(Object world, int x, int z, int fallbackY) {
        try {
            if (getTopY != null && topYType != null) {
                Object result = getTopY.invoke(world, topYType, x, z);
                if (result instanceof Number) return ((Number) result).intValue() - 1;
            }
        } catch (Throwable ignored) {
        }
        int max = fallbackY + 24;
        int min = fallbackY - 24;
        try {
            for (int y = max; y >= min; y--) {
                Object pos = blockPosCtor.newInstance(x, y, z);
                Object state = getBlockState.invoke(world, pos);
                if (state == null) continue;
                String id = String.valueOf(state).toLowerCase(Locale.ROOT);
                if (!isAirId(id)) return y;
            }
        } catch (Throwable ignored) {
        }
        return fallbackY - 1;
    }

    /**
     * Finds an RGB for the state in three passes: the cached method if the state class matches,
     * then methods with the three preferred names, then any method taking (world, pos) that
     * returns an object. The first one giving a color is cached through cacheColor; null sends the
     * caller to the block-id fallback.
     */
    private static Integer readMapColor(Object state, Object world, Object pos) {
        if (state == null) return null;
        Class<?> stateClass = state.getClass();
        try {
            if (mapColorMethod != null && mapStateClass == stateClass) {
                Integer cached = extractRgb(invokeColorMethod(mapColorMethod, state, world, pos));
                if (cached != null) return cached;
                // A cached method that stops giving a color is dropped, so the search below runs
                // again.
                mapColorMethod = null;
            }

            String[] preferredNames = new String[] { "method_26205", "method_26204", "getMapColor" };
            for (String preferred : preferredNames) {
                for (Method m : stateClass.getMethods()) {
                    if (!preferred.equals(m.getName())) continue;
                    // invokeColorMethod gives null for overloads whose parameters fit neither
                    // shape, so those are passed over.
                    Object color = invokeColorMethod(m, state, world, pos);
                    Integer rgb = extractRgb(color);
                    if (rgb != null) {
                        cacheColor(stateClass, m, color, rgb);
                        return rgb;
                    }
                }
            }

            for (Method m : stateClass.getMethods()) {
                Class<?> ret = m.getReturnType();
                if (ret.isPrimitive() || ret == String.class) continue;
                Class<?>[] params = m.getParameterTypes();
                // Matched by instance checks against the actual world and position objects, so
                // declared parameter types may be supertypes.
                if (params.length != 2 || !params[0].isInstance(world) || !params[1].isInstance(pos)) continue;
                Object color;
                try {
                    m.setAccessible(true);
                    color = m.invoke(state, world, pos);
                } catch (Throwable ignored) {
                    continue;
                }
                Integer rgb = extractRgb(color);
                if (rgb != null) {
                    cacheColor(stateClass, m, color, rgb);
                    return rgb;
                }
            }
        } catch (Throwable ignored) {
        }
        if (!loggedFallback) {
            loggedFallback = true;
            System.out.println("[DroidBridgeDualScreen] 1.21.6 vanilla MapColor getter not resolved yet; using block-id fallback until a compatible state is sampled");
        }
        return null;
    }

    /**
     * Calls m with (world, pos) when its two parameters accept those objects, with no arguments
     * when it takes none, and returns null without calling it for any other signature.
     */
    private static Object invokeColorMethod(Method m, Object state, Object world, Object pos) throws Exception {
        Class<?>[] params = m.getParameterTypes();
        m.setAccessible(true);
        if (params.length == 2 && params[0].isInstance(world) && params[1].isInstance(pos)) {
            return m.invoke(state, world, pos);
        }
        if (params.length == 0) return m.invoke(state);
        return null;
    }

    /**
     * Converts a color result into a 24-bit RGB or null: a number is kept when plausible, while an
     * object goes through the two steps below.
     */
    private static Integer extractRgb(Object color) {
        if (color == null) return null;
        if (color instanceof Number) {
            int raw = ((Number) color).intValue();
            return plausible(raw) ? raw & 0x00FFFFFF : null;
        }
        Class<?> colorClass = color.getClass();
        // Prefer a rendered-color getter that takes a brightness enum; HIGH leaves the color unscaled,
        // since sampleSurfaceColor applies the map shade itself.
        for (Method m : colorClass.getDeclaredMethods()) {
            try {
                if (m.getReturnType() != int.class || m.getParameterTypes().length != 1) continue;
                Class<?> brightnessClass = m.getParameterTypes()[0];
                if (!brightnessClass.isEnum()) continue;
                Object brightness = enumNamed(brightnessClass, "HIGH", "NORMAL", "LOW");
                if (brightness == null) continue;
                m.setAccessible(true);
                int rendered = ((Number) m.invoke(color, brightness)).intValue() & 0x00FFFFFF;
                // A black rendered color counts as no answer, and the next method is tried.
                if (rendered == 0) continue;
                if (!loggedRenderedMapColor) {
                    loggedRenderedMapColor = true;
                    System.out.println("[DroidBridgeDualScreen] 1.21.6 MapColor rendered-color API resolved: "
                            + colorClass.getName() + "." + m.getName() + "(" + brightnessClass.getName() + ") -> 0x"
                            + Integer.toHexString(rendered));
                }
                return rendered;
            } catch (Throwable ignored) {
            }
        }
        // Otherwise take the largest plausible int field, but only from small value-like classes.
        int fieldCount = 0;
        Integer best = null;
        for (Class<?> c = colorClass; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                fieldCount++;
                if (f.getType() != int.class) continue;
                try {
                    f.setAccessible(true);
                    int value = f.getInt(color);
                    if (plausible(value) && (best == null || (value & 0x00FFFFFF) > (best.intValue() & 0x00FFFFFF))) {
                        best = value & 0x00FFFFFF;
                    }
                } catch (Throwable ignored) {
                }
            }
        }
        // Example: a class with one int field 0x7FB238 and one other instance field gives
        // 0x7FB238, but any class with 9 or more instance fields, counted up through its
        // superclasses, gives null.
        return fieldCount <= 8 ? best : null;
    }

    /**
     * Accepts only 0x010000 through 0xFFFFFF, meaning no alpha or sign bits and a red byte of at
     * least 1; 0x7FB238 passes, 0xFF7FB238 is negative as an int and fails.
     */
    private static boolean plausible(int raw) {
        if (raw < 0 || raw > 0x00FFFFFF) return false;
        return (raw & 0x00FFFFFF) >= 0x010000;
    }

    /**
     * Remembers m as the color method for states of stateClass; color and rgb are used only in the
     * one-time log line.
     */
    private static void cacheColor(Class<?> stateClass, Method m, Object color, Integer rgb) {
        mapStateClass = stateClass;
        mapColorMethod = m;
        if (!loggedMapColor) {
            loggedMapColor = true;
            System.out.println("[DroidBridgeDualScreen] 1.21.6 vanilla MapColor resolved structurally: "
                    + m.getName() + " -> " + (color == null ? "null" : color.getClass().getName())
                    + " rgb=0x" + Integer.toHexString(rgb.intValue()));
        }
    }

    /**
     * Returns the first constant matching a wanted name, trying the names in the given order and
     * comparing each, case-insensitively, with both name() and toString(); null when the class has
     * no constants or none match. Example: names HIGH, NORMAL, LOW against an enum holding NORMAL
     * and LOW gives NORMAL.
     */
    private static Object enumNamed(Class<?> enumClass, String... names) {
        try {
            Object[] constants = enumClass.getEnumConstants();
            if (constants == null) return null;
            for (String wanted : names) {
                for (Object c : constants) {
                    String name = ((Enum<?>) c).name();
                    String text = String.valueOf(c);
                    if (wanted.equalsIgnoreCase(name) || wanted.equalsIgnoreCase(text)) return c;
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Matches air, cave_air or void_air as a whole token in the lowercase state text, bounded by
     * the ends or by a character other than a-z, 0-9 or underscore; (?s) lets the wildcards cross
     * line breaks. Example: "{x:cave_air}" matches, while "chair" and "air_x" do not.
     */
    private static boolean isAirId(String lowerId) {
        return lowerId.matches("(?s)(.*[^a-z0-9_])?(cave_|void_)?air([^a-z0-9_].*)?");
    }

    /**
     * Asks the state holder's fallbackBlockColor first, keeping the reflected method for later
     * calls; only when that throws or returns a non-number does the substring table apply, top to
     * bottom with the first hit winning, so "sandstone" gets the stone gray before the sand check.
     */
    private static int fallback(String lowerId) {
        try {
            if (fallbackColorMethod == null) {
                Method m = DroidBridgeDualScreenExtraState.class.getDeclaredMethod("fallbackBlockColor", String.class);
                m.setAccessible(true);
                fallbackColorMethod = m;
            }
            Object result = fallbackColorMethod.invoke(null, lowerId);
            if (result instanceof Number) return ((Number) result).intValue();
        } catch (Throwable ignored) {
        }
        if (lowerId.contains("water")) return 0x3F76E4;
        if (lowerId.contains("grass") || lowerId.contains("moss")) return 0x7FB238;
        if (lowerId.contains("leaves")) return 0x5B8C3A;
        if (lowerId.contains("dirt")) return 0x976D4D;
        if (lowerId.contains("stone")) return 0x777777;
        if (lowerId.contains("sand")) return 0xDBCFA3;
        return 0x7A6A58;
    }
}
