/*
 * Builds a top-down colour map of the 128x128-block page that holds the player and serves it as a
 * compressed text string. Each tick works out the player's page. When the page or dimension
 * changes, it saves the old page and loads the new one from disk. It then samples up to 64 surface
 * columns within 24 blocks of the player, resuming where the last tick stopped, and shades each
 * column by its neighbours' heights. Changed pixels mark both the string and the disk copy stale:
 * encoded() rebuilds the string lazily, and tick saves the page 5 seconds after its last save and
 * at once on leaving a page. tick and every accessor are synchronized on the sampler.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Base64;
import java.util.Locale;
import java.util.zip.Deflater;

/**
 * Forge 1.12.2 map sampler: a 128x128 page around the player, revealed a few blocks per tick from
 * the client world (1.12.2 names: BlockPos, getBlockState, getHeight, IBlockState.getMapColor),
 * encoded like the 1.7.10 page (zlib, big-endian ARGB, base64) and kept per page in the game directory.
 */
final class Legacy1122MapSampler {
    /**
     * Pages are aligned to multiples of 128, so each world column belongs to exactly one page.
     */
    static final int SIZE = 128;
    static final int REVEAL_RADIUS = 24;
    /**
     * Counts only cells that are inside the circle and on the page, and a tick never looks at more
     * than one full pass of the 49x49 square.
     */
    static final int SAMPLES_PER_TICK = 64;
    private static final int MAGIC = 0x44423132; // DB12
    private final File gameDir;
    /**
     * Integer.MIN_VALUE means no page has been set up yet, so persist writes nothing before the
     * first tick.
     */
    private int centerX = Integer.MIN_VALUE;
    private int centerZ = Integer.MIN_VALUE;
    private String dimension = "";
    /**
     * Row-major, indexed z * SIZE + x, where 0 means not revealed yet.
     */
    private int[] pixels = new int[SIZE * SIZE];
    /**
     * Position in the 49x49 reveal square, taken modulo its 2401 cells, so sampling carries on
     * where the previous tick stopped.
     */
    private int revealCursor;
    /**
     * dirty tracks the cached string and persistDirty tracks the page file; encode and persist
     * clear them separately.
     */
    private boolean dirty = true;
    private boolean persistDirty;
    private long lastPersist;
    private String encoded = "";
    /**
     * Filled by prepare on first use. height may stay null, and then heightAt scans the column
     * instead.
     */
    private Constructor<?> blockPos;
    private Method blockState;
    private Method height;
    private boolean logged;

    Legacy1122MapSampler(File gameDir) { this.gameDir = gameDir; }

    synchronized void tick(Object world, double px, double pz) {
        if (world == null) return;
        String dim = dimensionName(world);
        // Example: px = -5 gives floorDiv(-5, 128) = -1, so cx = -128 + 64 = -64 and the page
        // spans x -128..-1. px = 130 gives cx = 192.
        int cx = Math.floorDiv((int) Math.floor(px), SIZE) * SIZE + SIZE / 2;
        int cz = Math.floorDiv((int) Math.floor(pz), SIZE) * SIZE + SIZE / 2;
        if (cx != centerX || cz != centerZ || !dim.equals(dimension)) {
            // Must run before the fields are reassigned, because it saves under the old centre and
            // dimension.
            persist();
            centerX = cx; centerZ = cz; dimension = dim;
            revealCursor = 0;
            pixels = new int[SIZE * SIZE];
            loadPage();
            dirty = true;
        }
        int playerMapX = (int) Math.floor(px) - (centerX - SIZE / 2);
        int playerMapZ = (int) Math.floor(pz) - (centerZ - SIZE / 2);
        int diameter = REVEAL_RADIUS * 2 + 1;
        for (int accepted = 0, checked = 0; accepted < SAMPLES_PER_TICK && checked < diameter * diameter; checked++) {
            // Cells run row by row from offset (-24, -24). For example, cell 1200 gives 1200 % 49
            // = 24 and 1200 / 49 = 24, so offset (0, 0), which is the player's own column.
            int cell = (revealCursor++) % (diameter * diameter);
            int ox = cell % diameter - REVEAL_RADIUS, oz = cell / diameter - REVEAL_RADIUS;
            int x = playerMapX + ox, z = playerMapZ + oz;
            // The corners beyond radius 24 and any cells off the page are skipped without using up
            // the per-tick quota.
            if (ox * ox + oz * oz > REVEAL_RADIUS * REVEAL_RADIUS || x < 0 || z < 0 || x >= SIZE || z >= SIZE) continue;
            int color = sample(world, centerX - SIZE / 2 + x, centerZ - SIZE / 2 + z);
            // A failed sample (0) never erases a known pixel, but it still counts toward the 64.
            if (color != 0 && pixels[z * SIZE + x] != color) { pixels[z * SIZE + x] = color; dirty = true; persistDirty = true; }
            accepted++;
        }
        // lastPersist only advances after a successful write, so after a failed save this retries
        // on every tick.
        if (persistDirty && System.currentTimeMillis() - lastPersist >= 5000L) persist();
    }

    private File pageFile() {
        File dir = new File(gameDir, "droidbridge_dual_screen_map_pages");
        if (!dir.isDirectory()) dir.mkdirs();
        // Example: dimension dim_-1 with centre (64, -64) gives mc1122v4_dim_-1_64_-64.bin.
        // Characters other than letters, digits, dot, underscore and hyphen become underscores.
        return new File(dir, "mc1122v4_" + dimension.replaceAll("[^A-Za-z0-9._-]", "_") + "_" + centerX + "_" + centerZ + ".bin");
    }

    private void loadPage() {
        File file = pageFile();
        if (!file.isFile()) return;
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
            try {
                // With a wrong header the page stays blank. With a truncated file, the swallowed
                // exception keeps the pixels that were read before the end.
                if (in.readInt() != MAGIC) return;
                for (int i = 0; i < pixels.length; i++) pixels[i] = in.readInt();
            } finally {
                in.close();
            }
        } catch (Throwable ignored) {
        }
    }

    private void persist() {
        if (!persistDirty || centerX == Integer.MIN_VALUE) return;
        try {
            File file = pageFile();
            // The page is written to a .tmp sibling first, so an interrupted write leaves the old
            // file untouched. The file holds a 4-byte header and then 16384 big-endian ints.
            File tmp = new File(file.getParentFile(), file.getName() + ".tmp");
            DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)));
            try {
                out.writeInt(MAGIC);
                for (int p : pixels) out.writeInt(p);
            } finally {
                out.close();
            }
            if (file.isFile()) file.delete();
            tmp.renameTo(file);
            persistDirty = false;
            lastPersist = System.currentTimeMillis();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Re-encodes only after the pixels have changed. A failed encode leaves dirty set and an empty
     * string, so the next call tries again.
     */
    synchronized String encoded() { if (dirty) encode(); return encoded; }
    synchronized int centerX() { return centerX; }
    synchronized int centerZ() { return centerZ; }
    synchronized String dimension() { return dimension; }
    synchronized float playerX(double px) { return (float) (px - (centerX - SIZE / 2)); }
    /**
     * Uses the world Z coordinate, which is the map's vertical axis, measured from the page's
     * minimum corner.
     */
    synchronized float playerY(double pz) { return (float) (pz - (centerZ - SIZE / 2)); }

    private int sample(Object world, int x, int z) {
        try {
            prepare(world);
            // Starts just below the reported height, clamped to 0..255, and walks down past air to
            // the first non-air block. A column of only air returns 0.
            int y = Math.max(0, Math.min(255, heightAt(world, x, z) - 1));
            for (; y >= 0; y--) {
                Object pos = blockPos.newInstance(x, y, z);
                Object state = blockState.invoke(world, pos);
                if (state == null || isAir(state)) continue;
                int rgb = mapColorRgb(Legacy1122Reflect.invokeAny(state, new String[]{"getMapColor", "func_185909_g"}, world, pos));
                if (rgb == 0) rgb = 0x8A7A55;
                // Compares the heights to the west and north (n) with those to the east and south
                // (s). For example, n = 130 and s = 126 give 4 > 1, so brightness is 255. A
                // difference of -1..1 gives 220, and a difference below -1 gives 180.
                int n = heightAt(world, x - 1, z) + heightAt(world, x, z - 1);
                int s = heightAt(world, x + 1, z) + heightAt(world, x, z + 1);
                int b = n - s > 1 ? 255 : (n - s < -1 ? 180 : 220);
                // Scales each channel by b/255. For example, the fallback red 0x8A = 138 at 220
                // becomes 138 * 220 / 255 = 119.
                rgb = ((((rgb >> 16) & 255) * b / 255) << 16) | ((((rgb >> 8) & 255) * b / 255) << 8) | ((rgb & 255) * b / 255);
                if (!logged) {
                    logged = true;
                    System.out.println("[DroidBridgeDualScreen] Forge 1.12.2 surface map sampler active rgb=0x" + Integer.toHexString(rgb));
                }
                // Forcing alpha opaque means a real colour is never 0, which is the value tick
                // reads as no data.
                return 0xFF000000 | rgb;
            }
        } catch (Throwable ignored) {
        }
        return 0;
    }

    private void prepare(Object world) throws Exception {
        if (blockState != null) return;
        // Loads the class through the world's class loader, so it matches the parameter type of
        // the game's own methods.
        Class<?> posClass = Class.forName("net.minecraft.util.math.BlockPos", false, world.getClass().getClassLoader());
        blockPos = posClass.getConstructor(int.class, int.class, int.class);
        // Walks from the runtime world class up through its superclasses and matches each method
        // by either listed name and its exact signature, stopping once both are found.
        for (Class<?> c = world.getClass(); c != null && (blockState == null || height == null); c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                Class<?>[] p = m.getParameterTypes();
                if (blockState == null && p.length == 1 && p[0] == posClass && (m.getName().equals("getBlockState") || m.getName().equals("func_180495_p"))) blockState = m;
                if (height == null && p.length == 2 && p[0] == int.class && p[1] == int.class && m.getReturnType() == int.class
                        && (m.getName().equals("getHeight") || m.getName().equals("func_189649_b"))) height = m;
            }
        }
        if (blockState == null) throw new NoSuchMethodException("getBlockState(BlockPos)");
        blockState.setAccessible(true);
        if (height != null) height.setAccessible(true);
    }

    private int heightAt(Object world, int x, int z) {
        try {
            if (height != null) return ((Number) height.invoke(world, x, z)).intValue();
            // Without a height method, scans down from 255 and returns one above the first non-air
            // block. Returns 0 for an empty column or on any error.
            for (int y = 255; y >= 0; y--) if (!isAir(blockState.invoke(world, blockPos.newInstance(x, y, z)))) return y + 1;
        } catch (Throwable ignored) {
        }
        return 0;
    }

    private static boolean isAir(Object state) {
        Object block = Legacy1122Reflect.invokeAny(state, new String[]{"getBlock", "func_177230_c"});
        String name = String.valueOf(Legacy1122Reflect.invokeAny(block, new String[]{"getRegistryName"})).toLowerCase(Locale.ROOT);
        return state == null || name.equals("minecraft:air");
    }

    private static int mapColorRgb(Object mapColor) {
        // Prefers the low 24 bits of getMapColor called with 2. If that result is missing or
        // black, it falls back to the colorValue field, or 0.
        Object rendered = Legacy1122Reflect.invokeAny(mapColor, new String[]{"getMapColor", "func_151643_b"}, 2);
        if (rendered instanceof Number && (((Number) rendered).intValue() & 0xFFFFFF) != 0) return ((Number) rendered).intValue() & 0xFFFFFF;
        return Legacy1122Reflect.getInt(mapColor, 0, "colorValue", "field_76291_p") & 0xFFFFFF;
    }

    private static String dimensionName(Object world) {
        Object provider = Legacy1122Reflect.get(world, "provider", "field_73011_w");
        Object id = Legacy1122Reflect.invokeAny(provider, new String[]{"getDimension"});
        // A missing provider or a non-numeric id counts as dimension 0, named overworld.
        int dim = id instanceof Number ? ((Number) id).intValue() : 0;
        return dim == 0 ? "overworld" : "dim_" + dim;
    }

    private void encode() {
        try {
            // Uses 4 bytes per pixel in alpha, red, green, blue order, so 16384 pixels give 65536
            // bytes before compression.
            byte[] raw = new byte[pixels.length * 4];
            int o = 0;
            for (int p : pixels) { raw[o++] = (byte) (p >>> 24); raw[o++] = (byte) (p >>> 16); raw[o++] = (byte) (p >>> 8); raw[o++] = (byte) p; }
            Deflater deflater = new Deflater(Deflater.BEST_SPEED);
            deflater.setInput(raw);
            deflater.finish();
            ByteArrayOutputStream out = new ByteArrayOutputStream(raw.length / 2);
            byte[] buf = new byte[8192];
            while (!deflater.finished()) { int n = deflater.deflate(buf); if (n > 0) out.write(buf, 0, n); }
            // Releases the compressor's native memory now instead of waiting for garbage
            // collection.
            deflater.end();
            encoded = Base64.getEncoder().encodeToString(out.toByteArray());
            dirty = false;
        } catch (Throwable ignored) {
            encoded = "";
        }
    }
}
