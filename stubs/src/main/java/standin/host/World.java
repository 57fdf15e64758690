// Stand-in host: the world file. Plain text, one "key = value" a line, '#' starts a comment.
// It feeds the stand-in game classes; the sample is stubs/sample.world.
package standin.host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class World {
    private static volatile World current = new World();

    public boolean player = true;
    public float health = 20, maxHealth = 20, absorption, xpProgress;
    public int armor, food = 20, air = 300, maxAir = 300, xpLevel, selected;
    public final ItemLine[] hotbar = new ItemLine[9];
    public ItemLine offhand;
    public String mainArm = "right";
    public double x, y = 64, z;
    public float yaw;
    public String dimension = "minecraft:overworld";
    public String surfaceBlock = "minecraft:grass_block";
    public int surfaceY = 63;
    public final Map<String, String> blocks = new HashMap<>();
    public int guiWidth = 320, guiHeight = 240;
    public int ticks = 60;
    public String gameDir;
    /** The Fabric game version: "" for 26.1, "1.16.5" for the HUD drawn through net.minecraft.class_329. */
    public String game = "";
    public final List<String> presses = new ArrayList<>();
    public final List<double[]> moves = new ArrayList<>();

    public static World current() {
        return current;
    }

    public static World load(Path file) throws IOException {
        World world = new World();
        for (String raw : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            String line = raw.trim();
            int eq = line.indexOf('=');
            if (line.isEmpty() || line.startsWith("#") || eq < 0) {
                continue;
            }
            world.set(line.substring(0, eq).trim().toLowerCase(Locale.ROOT), line.substring(eq + 1).trim());
        }
        current = world;
        return world;
    }

    private void set(String key, String value) {
        String[] parts = value.split("\\s+");
        switch (key) {
            case "player": player = !value.equalsIgnoreCase("none"); break;
            case "health": health = Float.parseFloat(value); break;
            case "maxhealth": maxHealth = Float.parseFloat(value); break;
            case "absorption": absorption = Float.parseFloat(value); break;
            case "armor": armor = Integer.parseInt(value); break;
            case "food": food = Integer.parseInt(value); break;
            case "air": air = Integer.parseInt(value); break;
            case "maxair": maxAir = Integer.parseInt(value); break;
            case "xpprogress": xpProgress = Float.parseFloat(value); break;
            case "xplevel": xpLevel = Integer.parseInt(value); break;
            case "selected": selected = Integer.parseInt(value); break;
            case "offhand": offhand = ItemLine.parse(value); break;
            case "mainarm": mainArm = value; break;
            case "pos":
                x = Double.parseDouble(parts[0]);
                y = Double.parseDouble(parts[1]);
                z = Double.parseDouble(parts[2]);
                break;
            case "yaw": yaw = Float.parseFloat(value); break;
            case "dimension": dimension = value; break;
            case "surface":
                surfaceBlock = parts[0];
                surfaceY = Integer.parseInt(parts[1]);
                break;
            case "block":
                blocks.put(parts[0] + "," + parts[1] + "," + parts[2], parts[3]);
                break;
            case "gui":
                guiWidth = Integer.parseInt(parts[0]);
                guiHeight = Integer.parseInt(parts[1]);
                break;
            case "ticks": ticks = Integer.parseInt(value); break;
            case "gamedir": gameDir = value; break;
            case "game": game = value; break;
            case "press": presses.add(value); break;
            case "move":
                moves.add(new double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1]),
                        Double.parseDouble(parts[2]), Double.parseDouble(parts[3])});
                break;
            default:
                if (key.startsWith("slot")) {
                    hotbar[Integer.parseInt(key.substring(4))] = ItemLine.parse(value);
                } else {
                    throw new IllegalArgumentException("unknown world key: " + key);
                }
        }
    }

    /** Applies the "move = tick x y z" lines due at this tick; true when the player moved. */
    public boolean tick(int tick) {
        boolean moved = false;
        for (double[] move : moves) {
            if ((int) move[0] == tick) {
                x = move[1];
                y = move[2];
                z = move[3];
                moved = true;
            }
        }
        return moved;
    }

    public String blockAt(int bx, int by, int bz) {
        String placed = blocks.get(bx + "," + by + "," + bz);
        if (placed != null) {
            return placed;
        }
        if (by > surfaceY) {
            return "minecraft:air";
        }
        return by == surfaceY ? surfaceBlock : "minecraft:stone";
    }

    public int topY(int bx, int bz) {
        int top = surfaceY;
        for (Map.Entry<String, String> entry : blocks.entrySet()) {
            String[] p = entry.getKey().split(",");
            if (Integer.parseInt(p[0]) == bx && Integer.parseInt(p[2]) == bz && !entry.getValue().endsWith(":air")) {
                top = Math.max(top, Integer.parseInt(p[1]));
            }
        }
        return top;
    }

    /** The colour the stand-in item renderers draw an item's square in. */
    public static int itemColor(String id) {
        return 0xFF000000 | (id.hashCode() & 0x00FFFFFF) | 0x00404040;
    }

    /** One item: "id count [damage maxDamage [name...]]". */
    public static final class ItemLine {
        public String id;
        public int count = 1, damage, maxDamage;
        public String name;

        static ItemLine parse(String value) {
            String[] parts = value.split("\\s+", 5);
            ItemLine line = new ItemLine();
            line.id = parts[0].contains(":") ? parts[0] : "minecraft:" + parts[0];
            if (parts.length > 1) line.count = Integer.parseInt(parts[1]);
            if (parts.length > 3) {
                line.damage = Integer.parseInt(parts[2]);
                line.maxDamage = Integer.parseInt(parts[3]);
            }
            line.name = parts.length > 4 ? parts[4] : line.id.substring(line.id.indexOf(':') + 1);
            return line;
        }

        public int color() {
            return itemColor(id);
        }
    }
}
