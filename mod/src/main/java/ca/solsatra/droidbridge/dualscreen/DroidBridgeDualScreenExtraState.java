/*
 * Appends extra fields to a caller-supplied JSON object: the offhand item, the main arm, a
 * map-enabled flag and, when the map is enabled, a 128x128 ARGB map of the area around the player.
 * Game objects are read by reflection through lists of candidate method and field names, and the
 * first one that resolves is used. The map lives in one shared static int array that is re-centred
 * on 128-block pages. Each page is saved to and restored from a file keyed by dimension and page
 * centre. Sampling is throttled to every 220 ms and saving to once a second, and the Base64 map
 * string is cached until a pixel change or an invalidation marks it dirty.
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
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Base64;
import java.util.Locale;
import java.util.zip.Deflater;

public final class DroidBridgeDualScreenExtraState {
    /**
     * Side length of the square map in blocks, one pixel per block, which matches the "mapScale":1
     * that is emitted.
     */
    private static final int MAP_SIZE = 128;
    /**
     * Row-major pixels indexed z * MAP_SIZE + x (16384 ints). The array is also the monitor that
     * guards page switches, sampling, saving and the default encoding.
     */
    private static final int[] MAP = new int[MAP_SIZE * MAP_SIZE];
    private static boolean mapInitialized = false;
    private static int centerX = 0;
    private static int centerZ = 0;
    /**
     * Wall-clock millisecond deadlines that throttle sampling and page saves.
     */
    private static long nextMapUpdate = 0L;
    private static long nextMapSave = 0L;
    private static String activeDimension = "";
    /**
     * Set when a sampled pixel changes and cleared only after a successful save or a fresh page
     * load, so unsaved pixels survive a failed write.
     */
    private static boolean mapDirty = false;

    /**
     * Cached Base64 map payload, reused while encodedDirty is false.
     */
    private static volatile String encoded = "";
    private static volatile boolean encodedDirty = true;
    /**
     * Lets logYaw print only the first successful fallback yaw lookup.
     */
    private static boolean loggedYaw = false;

    private DroidBridgeDualScreenExtraState() {}

    /**
     * The base must end in '}'; otherwise it is returned unchanged. The new fields are spliced in
     * before that brace, so {"a":1} becomes {"a":1,"offhand":{...},"mainArm":"right",...}.
     */
    public static String augmentJson(String base, Object mod) {
        if (base == null || base.length() < 2 || base.charAt(base.length() - 1) != '}') {
            return base;
        }

        try {
            // Can throw, because invokeDeclared lets reflection errors through; the catch below
            // then supplies the reduced output.
            Object mc = invokeDeclared(mod, "getMinecraftClient", new Object[0]);
            Object player = findField(mc, new String[]{"player", "field_1724"});

            StringBuilder out = new StringBuilder(4096);
            // The first zero-argument method in the list that resolves on the player wins, and a
            // null player skips the lookup.
            Object offhandStack = player == null ? null : invokeAny(player, new String[]{
                    "getOffhandItem", "getOffHandStack", "method_6079", "m_21206_"
            });
            // readHotbarItem turns the stack into an object whose label, id, icon, count and
            // damage fields appendHudItem reads by name.
            Object offhandHud = offhandStack == null ? null : invokeDeclared(mod, "readHotbarItem", new Object[]{offhandStack});
            out.append(",\"offhand\":");
            appendHudItem(out, offhandHud);
            out.append(",\"mainArm\":\"").append(escape(readMainArm(player))).append('"');
            out.append(",\"compatProfile\":\"mc-1.16.5\"");
            boolean show = DroidBridgeDualScreenMapConfig.shouldShowMap();
            out.append(",\"mapEnabled\":").append(show);

            // Map fields are added only when the config enables the map and both client and player
            // were found. Otherwise only "mapEnabled" describes the map.
            if (show && mc != null && player != null) {
                appendMap(out, mc, player);
            }

            return base.substring(0, base.length() - 1) + out.toString() + "}";
        } catch (Throwable t) {
            return base.substring(0, base.length() - 1) + ",\"compatProfile\":\"mc-1.16.5\",\"mapEnabled\":" + DroidBridgeDualScreenMapConfig.shouldShowMap() + "}";
        }
    }

    /**
     * A null item writes a fixed empty object with count 0 and damage -1, so the receiver always
     * gets the same keys.
     */
    private static void appendHudItem(StringBuilder out, Object hud) {
        if (hud == null) {
            out.append("{\"empty\":true,\"label\":\"\",\"id\":\"\",\"iconPath\":\"\",\"iconMode\":\"\",\"count\":0,\"damage\":-1,\"maxDamage\":-1}");
            return;
        }
        String label = stringField(hud, "label");
        String id = stringField(hud, "id");
        String iconPath = stringField(hud, "iconPath");
        String iconMode = stringField(hud, "iconMode");
        int count = intField(hud, 0, "count");
        int damage = intField(hud, -1, "damage");
        int maxDamage = intField(hud, -1, "maxDamage");
        // Without a boolean "empty" field, an item counts as empty when its count is zero or
        // negative.
        boolean empty = boolField(hud, count <= 0, "empty");
        out.append('{')
                .append("\"empty\":").append(empty)
                .append(",\"label\":\"").append(escape(label)).append('"')
                .append(",\"id\":\"").append(escape(id)).append('"')
                .append(",\"iconPath\":\"").append(escape(iconPath)).append('"')
                .append(",\"iconMode\":\"").append(escape(iconMode)).append('"')
                .append(",\"count\":").append(Math.max(0, count))
                .append(",\"damage\":").append(damage)
                .append(",\"maxDamage\":").append(maxDamage)
                .append('}');
    }

    private static void appendMap(StringBuilder out, Object mc, Object player) {
        // The world is taken from the client's fields first, then from the player's methods.
        // Without a world, no map keys are written at all.
        Object world = findField(mc, new String[]{"level", "world", "field_1687"});
        if (world == null) {
            world = invokeAny(player, new String[]{"getWorld", "method_37908", "level"});
        }
        if (world == null) {
            return;
        }

        double px = readDouble(player, 0.0D, new String[]{"getX", "method_23317"});
        // When no Y can be read, sampling uses height 64.
        double py = readDouble(player, 64.0D, new String[]{"getY", "method_23318"});
        double pz = readDouble(player, 0.0D, new String[]{"getZ", "method_23321"});
        float yaw = readYaw(player);
        int snapX = snap(px);
        int snapZ = snap(pz);
        String dimension = dimension(world);

        synchronized (MAP) {
            // The page switches on first use, when the player crosses into another 128-block page,
            // or when the dimension changes. The old page is saved before centre and dimension are
            // overwritten, because pageFile builds its name from those statics, and the array is
            // cleared before loading so a missing or bad file leaves a blank page.
            if (!mapInitialized || snapX != centerX || snapZ != centerZ || !dimension.equals(activeDimension)) {
                saveCurrentPage();
                for (int i = 0; i < MAP.length; i++) {
                    MAP[i] = 0;
                }
                centerX = snapX;
                centerZ = snapZ;
                activeDimension = dimension;
                mapInitialized = true;
                loadCurrentPage();
                encodedDirty = true;
            }

            // Sampling runs at most once every 220 ms, however often the payload is built.
            long now = System.currentTimeMillis();
            if (now >= nextMapUpdate) {
                nextMapUpdate = now + 220L;
                sample(world, px, py, pz);
            }
            // Disk writes are limited to one per second and happen only when pixels actually
            // changed.
            if (mapDirty && now >= nextMapSave) {
                saveCurrentPage();
                nextMapSave = now + 1000L;
            }
        }

        // Player position in pixel coordinates within the page. For example px = 70.5 with centerX
        // = 128 gives 70.5 - 128 + 64 = 6.5.
        float localX = (float)(px - centerX + MAP_SIZE / 2.0D);
        float localZ = (float)(pz - centerZ + MAP_SIZE / 2.0D);

        out.append(",\"mapSize\":").append(MAP_SIZE)
                .append(",\"mapScale\":1")
                .append(",\"mapCenterX\":").append(centerX)
                .append(",\"mapCenterZ\":").append(centerZ)
                .append(",\"mapPlayerX\":").append(format(localX))
                .append(",\"mapPlayerY\":").append(format(localZ))
                .append(",\"mapRotation\":").append(format(yaw))
                .append(",\"mapDimension\":\"").append(escape(dimension)).append('"')
                .append(",\"mapEncoding\":\"zlib-argb32-be\"")
                .append(",\"mapData\":\"").append(encodedMap()).append('"');
    }

    /**
     * Rounds to the nearest multiple of 128, so the player always sits in [centre - 64, centre +
     * 64). For example 63.9 gives floor(127.9/128) = 0, so 0; 64 gives 128; -65 gives
     * floor(-1/128) = -1, so -128.
     */
    private static int snap(double value) {
        return (int) (Math.floor((value + MAP_SIZE / 2.0D) / (double) MAP_SIZE) * MAP_SIZE);
    }

    /**
     * Samples a 17x17 block square around the player, skipping cells that fall outside the current
     * page. A sampled colour of 0 is treated as no data and leaves the stored pixel untouched.
     */
    private static void sample$droidbridgeFullMapOriginal(Object world, double px, double py, double pz) {
        int localX = (int) Math.floor(px - centerX + MAP_SIZE / 2.0D);
        int localZ = (int) Math.floor(pz - centerZ + MAP_SIZE / 2.0D);
        int y = (int) Math.floor(py);

        for (int z = localZ - 8; z <= localZ + 8; z++) {
            if (z < 0 || z >= MAP_SIZE) continue;
            for (int x = localX - 8; x <= localX + 8; x++) {
                if (x < 0 || x >= MAP_SIZE) continue;
                // Converts a pixel column to world coordinates: x = 0 is centerX - 64 and x = 127
                // is centerX + 63.
                int worldX = centerX + x - MAP_SIZE / 2;
                int worldZ = centerZ + z - MAP_SIZE / 2;
                int color = Legacy1216MapSampler.sampleSurfaceColor(world, worldX, worldZ, y);
                if (color != 0) {
                    int index = z * MAP_SIZE + x;
                    // Only real changes mark the encoding and the page file dirty, which avoids
                    // re-encoding and re-saving unchanged pixels.
                    if (MAP[index] != color) {
                        MAP[index] = color;
                        encodedDirty = true;
                        mapDirty = true;
                    }
                }
            }
        }
    }

    /**
     * Page files go in a fixed-name folder next to the state file, else next to the control file,
     * else under pojav.path.minecraft, else under user.dir, each chosen only when its property is
     * non-blank.
     */
    private static File pageDirectory() {
        String state = System.getProperty("droidbridge.dualscreen.state", "");
        if (state != null && state.trim().length() > 0) {
            File parent = new File(state.trim()).getAbsoluteFile().getParentFile();
            if (parent != null) return new File(parent, "droidbridge_dual_screen_map_pages116");
        }
        String control = System.getProperty("droidbridge.dualscreen.control", "");
        if (control != null && control.trim().length() > 0) {
            File parent = new File(control.trim()).getAbsoluteFile().getParentFile();
            if (parent != null) return new File(parent, "droidbridge_dual_screen_map_pages116");
        }
        String minecraft = System.getProperty("pojav.path.minecraft", "");
        if (minecraft != null && minecraft.trim().length() > 0) {
            return new File(minecraft.trim(), "droidbridge_dual_screen_map_pages116");
        }
        return new File(System.getProperty("user.dir", "."), "droidbridge_dual_screen_map_pages116");
    }

    /**
     * Characters outside letters, digits, '.', '_' and '-' become '_'. For example dimension "a:b"
     * at centre 128,-256 gives "a_b_128_-256.argb116".
     */
    private static File pageFile() {
        String dimension = activeDimension == null ? "unknown" : activeDimension;
        StringBuilder name = new StringBuilder(dimension.length());
        for (int i = 0; i < dimension.length(); i++) {
            char c = dimension.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '.' || c == '_' || c == '-') {
                name.append(c);
            } else {
                name.append('_');
            }
        }
        return new File(pageDirectory(), name.toString() + "_" + centerX + "_" + centerZ + ".argb116");
    }

    /**
     * Clears mapDirty first, so a freshly entered page is not written back until sampling changes
     * it. The file is two header ints (a fixed marker and the map size) followed by MAP.length
     * big-endian ints.
     */
    private static void loadCurrentPage() {
        mapDirty = false;
        File file = pageFile();
        if (!file.isFile() || file.length() <= 0L) return;
        DataInputStream in = null;
        try {
            in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
            int magic = in.readInt();
            int size = in.readInt();
            // On a wrong marker or size, the file is ignored and the array stays as the caller
            // cleared it.
            if (magic != 0x44424D31 || size != MAP_SIZE) return;
            for (int i = 0; i < MAP.length; i++) {
                MAP[i] = in.readInt();
            }
            System.out.println("[DroidBridgeDualScreen] Minecraft 1.16.5 restored map page " + centerX + "," + centerZ);
        } catch (Throwable ignored) {
            // A read that fails part-way would leave a mix of old and new pixels, so the whole
            // page is zeroed instead.
            for (int i = 0; i < MAP.length; i++) MAP[i] = 0;
        } finally {
            if (in != null) try { in.close(); } catch (Throwable ignored) {}
        }
    }

    private static void saveCurrentPage() {
        // Nothing is written before the first page is set up, when no pixel changed, or when the
        // dimension is empty.
        if (!mapInitialized || !mapDirty || activeDimension == null || activeDimension.length() == 0) return;
        File dir = pageDirectory();
        if (!dir.isDirectory() && !dir.mkdirs()) return;
        File finalFile = pageFile();
        // Writing to a .tmp file first means a failed write leaves the previous page file intact.
        File tempFile = new File(finalFile.getParentFile(), finalFile.getName() + ".tmp");
        DataOutputStream out = null;
        try {
            out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(tempFile)));
            out.writeInt(0x44424D31);
            out.writeInt(MAP_SIZE);
            for (int i = 0; i < MAP.length; i++) {
                out.writeInt(MAP[i]);
            }
            out.flush();
            out.close();
            out = null;
            // The existing file is deleted before renaming. If that delete fails, the save is
            // abandoned with mapDirty still set, so a later save tries again.
            if (finalFile.isFile() && !finalFile.delete()) return;
            // When the rename fails, the temp bytes are copied into place instead. A failed copy
            // throws to the outer catch, which also keeps mapDirty set.
            if (!tempFile.renameTo(finalFile)) {
                DataInputStream in = null;
                DataOutputStream copy = null;
                try {
                    in = new DataInputStream(new BufferedInputStream(new FileInputStream(tempFile)));
                    copy = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(finalFile)));
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) > 0) copy.write(buffer, 0, read);
                    copy.flush();
                } finally {
                    if (in != null) try { in.close(); } catch (Throwable ignored) {}
                    if (copy != null) try { copy.close(); } catch (Throwable ignored) {}
                    try { tempFile.delete(); } catch (Throwable ignored) {}
                }
            }
            mapDirty = false;
        } catch (Throwable ignored) {
        } finally {
            if (out != null) try { out.close(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Serialises each pixel as four big-endian bytes, so 0xFF336699 becomes FF 33 66 99. It then
     * compresses them with a zlib Deflater at level 3 and Base64-encodes the result.
     */
    private static String encodedMap$droidbridgeFullMapOriginal() {
        if (!encodedDirty && encoded.length() > 0) return encoded;
        synchronized (MAP) {
            try {
                byte[] raw = new byte[MAP.length * 4];
                int j = 0;
                for (int i = 0; i < MAP.length; i++) {
                    int p = MAP[i];
                    raw[j++] = (byte)((p >>> 24) & 0xFF);
                    raw[j++] = (byte)((p >>> 16) & 0xFF);
                    raw[j++] = (byte)((p >>> 8) & 0xFF);
                    raw[j++] = (byte)(p & 0xFF);
                }
                Deflater deflater = new Deflater(3);
                deflater.setInput(raw);
                deflater.finish();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream(raw.length / 3);
                byte[] buffer = new byte[4096];
                while (!deflater.finished()) {
                    int count = deflater.deflate(buffer);
                    // Stops if deflate produces no bytes, so the loop cannot spin without
                    // progress.
                    if (count <= 0) break;
                    bytes.write(buffer, 0, count);
                }
                deflater.end();
                encoded = Base64.getEncoder().encodeToString(bytes.toByteArray());
                encodedDirty = false;
            } catch (Throwable ignored) {
                encoded = "";
            }
            return encoded;
        }
    }

    /**
     * Tries zero-argument getters first, then one-argument getters given 1.0, then fields. Any
     * value found is normalised, and 0 is returned if nothing resolves.
     */
    private static float readYaw(Object player) {
        Object value = invokeAny(player, new String[]{"getYRot", "getYaw", "method_36454"});
        if (value instanceof Number) return normalizeYaw(((Number)value).floatValue());

        // Fall back to getYaw(tickDelta), then to the yaw fields under either mapping.
        String[] yawMethods = new String[]{"getYaw", "method_5705"};
        for (int i = 0; i < yawMethods.length; i++) {
            Object v = invokeOneNumeric(player, yawMethods[i], 1.0f);
            if (v instanceof Number) {
                float yaw = normalizeYaw(((Number)v).floatValue());
                logYaw(yawMethods[i], yaw);
                return yaw;
            }
        }

        String[] yawFields = new String[]{"yaw", "yRot", "field_6031", "field_5982"};
        for (int i = 0; i < yawFields.length; i++) {
            Object v = field(player, yawFields[i]);
            if (v instanceof Number) {
                float yaw = normalizeYaw(((Number)v).floatValue());
                logYaw(yawFields[i], yaw);
                return yaw;
            }
        }
        return 0.0f;
    }

    private static void logYaw(String source, float yaw) {
        if (!loggedYaw) {
            loggedYaw = true;
            System.out.println("[DroidBridgeDualScreen] Minecraft 1.16.5 map yaw resolved via " + source + " yaw=" + yaw);
        }
    }

    /**
     * Wraps into (-180, 180]. For example 370 becomes 10 and -180 becomes 180.
     */
    private static float normalizeYaw(float yaw) {
        while (yaw > 180.0f) yaw -= 360.0f;
        while (yaw <= -180.0f) yaw += 360.0f;
        return yaw;
    }

    /**
     * Calls the first same-named one-parameter method that takes a float or double, passing
     * preferred in that type. A failing invocation moves on to the next candidate instead of
     * giving up.
     */
    private static Object invokeOneNumeric(Object target, String name, float preferred) {
        if (target == null) return null;
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            Method[] methods = c.getDeclaredMethods();
            for (int i = 0; i < methods.length; i++) {
                Method m = methods[i];
                if (!name.equals(m.getName())) continue;
                if (m.getParameterTypes().length != 1) continue;
                Class<?> p = m.getParameterTypes()[0];
                Number arg;
                if (p == float.class || p == Float.class) {
                    arg = Float.valueOf(preferred);
                } else if (p == double.class || p == Double.class) {
                    arg = Double.valueOf(preferred);
                } else {
                    continue;
                }
                try {
                    m.setAccessible(true);
                    return m.invoke(target, arg);
                } catch (Throwable ignored) {}
            }
        }
        return null;
    }

    /**
     * The result keys both page switching and the page file name. When no dimension accessor
     * resolves, the world's simple class name stands in.
     */
    private static String dimension(Object world) {
        Object value = invokeAny(world, new String[]{"dimension", "getRegistryKey", "method_27983"});
        if (value == null) return world.getClass().getSimpleName();
        return String.valueOf(value);
    }

    /**
     * Any value whose lower-case text contains "left" maps to "left". Everything else, including
     * no value, maps to "right".
     */
    private static String readMainArm(Object player) {
        Object value = invokeAny(player, new String[]{"getMainArm", "getMainHand", "method_6068"});
        String text = value == null ? "right" : String.valueOf(value).toLowerCase(Locale.ROOT);
        return text.indexOf("left") >= 0 ? "left" : "right";
    }

    /**
     * Walks the class hierarchy for the first method with this name and argument count. An
     * IllegalArgumentException moves on to the next candidate, while other reflection errors reach
     * the caller.
     */
    private static Object invokeDeclared(Object target, String name, Object[] args) throws Exception {
        if (target == null) return null;
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            Method[] methods = c.getDeclaredMethods();
            for (int i = 0; i < methods.length; i++) {
                Method m = methods[i];
                if (!name.equals(m.getName()) || m.getParameterTypes().length != args.length) continue;
                try {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                } catch (IllegalArgumentException ignored) {}
            }
        }
        return null;
    }

    /**
     * Names are tried in list order, and each name is searched through the whole hierarchy before
     * the next name is tried. A method that throws when invoked is skipped.
     */
    private static Object invokeAny(Object target, String[] names) {
        if (target == null) return null;
        for (int a = 0; a < names.length; a++) {
            for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
                Method[] methods = c.getDeclaredMethods();
                for (int i = 0; i < methods.length; i++) {
                    Method m = methods[i];
                    if (!names[a].equals(m.getName()) || m.getParameterTypes().length != 0) continue;
                    try {
                        m.setAccessible(true);
                        return m.invoke(target);
                    } catch (Throwable ignored) {}
                }
            }
        }
        return null;
    }

    /**
     * A field holding null is treated the same as a missing one, and the search moves on to the
     * next name.
     */
    private static Object findField(Object target, String[] names) {
        if (target == null) return null;
        for (int i = 0; i < names.length; i++) {
            Object value = field(target, names[i]);
            if (value != null) return value;
        }
        return null;
    }

    /**
     * Searches declared fields from the runtime class up through its superclasses, returning the
     * first match, including private ones.
     */
    private static Object field(Object target, String name) {
        if (target == null) return null;
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (Throwable ignored) {}
        }
        return null;
    }

    private static String stringField(Object target, String name) {
        Object v = field(target, name);
        return v == null ? "" : String.valueOf(v);
    }

    /**
     * Non-numeric or missing values fall back to the given default.
     */
    private static int intField(Object target, int fallback, String name) {
        Object v = field(target, name);
        return v instanceof Number ? ((Number)v).intValue() : fallback;
    }

    private static boolean boolField(Object target, boolean fallback, String name) {
        Object v = field(target, name);
        return v instanceof Boolean ? ((Boolean)v).booleanValue() : fallback;
    }

    /**
     * Any non-numeric result, including a missing method, yields the fallback.
     */
    private static double readDouble(Object target, double fallback, String[] names) {
        Object v = invokeAny(target, names);
        return v instanceof Number ? ((Number)v).doubleValue() : fallback;
    }

    /**
     * Uses three decimals with a US locale so the decimal separator is always '.'. NaN and
     * infinity become "0" so the JSON stays valid. For example 6.5f gives "6.500".
     */
    private static String format(float value) {
        if (Float.isNaN(value) || Float.isInfinite(value)) return "0";
        return String.format(Locale.US, "%.3f", value);
    }

    /**
     * Escapes only backslash, double quote, newline, carriage return and tab for embedding in a
     * JSON string. Null becomes "".
     */
    private static String escape(String value) {
        if (value == null) return "";
        StringBuilder out = new StringBuilder(value.length() + 8);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' || c == '"') out.append('\\').append(c);
            else if (c == '\n') out.append("\\n");
            else if (c == '\r') out.append("\\r");
            else if (c == '\t') out.append("\\t");
            else out.append(c);
        }
        return out.toString();
    }

    /**
     * Local sampling always runs. When the full-map option is on and its sampler reports a change,
     * the result is synced back into MAP and the encoding is marked dirty.
     */
    private static void sample(Object world, double px, double py, double pz) {
        sample$droidbridgeFullMapOriginal(world, px, py, pz);
        if (DroidBridgeDualScreenFullMapConfig.showEntireMap()
                && DroidBridgeDualScreenFullMapSampler.sample(world, MAP, centerX, centerZ, (int)Math.floor(py))) {
            DroidBridge116FastMapCacheFix.syncResolvedToBaseMap(MAP);
            encodedDirty = true;
        }
    }

    /**
     * With the full-map option off, this delegates to the default encoder. Otherwise it caches its
     * own encoding of the sampler's display pixels at level 3.
     */
    private static String encodedMap() {
        if (!DroidBridgeDualScreenFullMapConfig.showEntireMap()) {
            return encodedMap$droidbridgeFullMapOriginal();
        }
        if (!encodedDirty && encoded != null && encoded.length() > 0) return encoded;
        String out = DroidBridgeFullMapEncoding.encodeArgb(DroidBridgeDualScreenFullMapSampler.displayPixels(MAP), 3);
        encoded = out;
        encodedDirty = false;
        return out;
    }

    /**
     * Drops the cached string and forces a fresh encoding on the next encodedMap call.
     */
    public static void droidbridgeInvalidateMapEncoding() {
        encodedDirty = true;
        encoded = "";
    }
}
