package standin.tests;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Starts one launcher of the stand-in host on the built mod jar, in a fresh game directory. */
final class Run {
    final Path dir;
    String output = "";

    Run() throws IOException {
        // Every Run gets a new temp directory, and nothing here deletes it.
        dir = Files.createTempDirectory("droidbridge-run");
    }

    /** Writes a config/NAME.properties file in the game directory. */
    Run config(String name, String body) throws IOException {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config").resolve(name + ".properties"), body);
        return this;
    }

    /** The sample world with these "key = value" lines appended (later lines win). */
    static String world(String... lines) throws IOException {
        // The build must set sample.world, standin.jar and mod.jar as system properties.
        return Files.readString(Paths.get(System.getProperty("sample.world"))) + "\n" + String.join("\n", lines) + "\n";
    }

    Run start(String launcher, String world, String... jvmArgs) throws Exception {
        return finish(startAsync(launcher, world, jvmArgs));
    }

    /** Starts the launcher and returns at once; finish(process) waits for it and keeps its output. */
    Process startAsync(String launcher, String world, String... jvmArgs) throws Exception {
        Path worldFile = dir.resolve("test.world");
        Files.writeString(worldFile, world);
        List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString()));
        // JVM arguments must come before -cp and the main class, or -D properties would reach main
        // as plain arguments.
        command.addAll(List.of(jvmArgs));
        command.addAll(List.of("-cp", System.getProperty("standin.jar"), "standin.host." + launcher,
                System.getProperty("mod.jar"), worldFile.toString()));
        // The output goes to a file rather than a pipe, so the launcher can never block on a full
        // pipe nobody reads. stderr is merged into it.
        return new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("launcher.log").toFile()).start();
    }

    Run finish(Process process) throws Exception {
        // A launcher still running after 120 s is killed. Its log is read anyway, and the content
        // asserts fail instead.
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
        }
        output = Files.readString(dir.resolve("launcher.log"));
        return this;
    }

    /** Waits up to 20 s for a file of the game directory to exist and be non-empty. */
    Path await(String name) throws Exception {
        Path path = dir.resolve(name);
        // 200 tries of 100 ms each make 20 s. The path is returned even if the file never
        // appeared.
        for (int i = 0; i < 200 && !(Files.isRegularFile(path) && Files.size(path) > 0); i++) {
            Thread.sleep(100);
        }
        return path;
    }

    /** Asks the icon mailbox (under icons/) for a live_stack key, as the companion app does; returns the response PNG. */
    Path askMailbox(String iconMode, String request) throws Exception {
        // Files.writeString does not create parent directories, so icons/requests must already
        // exist, made by the mod.
        Files.writeString(dir.resolve("icons/requests/" + request + ".req"), iconMode + "\n");
        return await("icons/responses/" + request + ".png");
    }

    String file(String name) throws IOException {
        return Files.readString(dir.resolve(name));
    }

    /** The raw JSON text of a top-level or first-found key (number, boolean, string or object). */
    static String value(String json, String key) {
        // The group matches one of three forms. First, a quoted string with escapes. Second, an
        // object without nested braces. Third, a bare token up to ",", "}" or "]". The first
        // occurrence anywhere wins, so a nested key can match before a later top-level one.
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\":\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|\\{[^}]*\\}|[^,}\\]]+)").matcher(json);
        if (!m.find()) {
            throw new AssertionError("no key " + key + " in " + json);
        }
        String v = m.group(1);
        // Only the surrounding quotes are stripped; escapes inside stay as written.
        return v.startsWith("\"") ? v.substring(1, v.length() - 1) : v;
    }

    static double number(String json, String key) {
        return Double.parseDouble(value(json, key));
    }

    /** The state's mapData: base64 of zlib of 128x128 big-endian ARGB ints. */
    static int[] map(String json) throws Exception {
        java.util.zip.Inflater inflater = new java.util.zip.Inflater();
        inflater.setInput(java.util.Base64.getDecoder().decode(value(json, "mapData")));
        byte[] raw = new byte[128 * 128 * 4];
        // One inflate call must fill exactly 128 * 128 * 4 = 65536 bytes, or the assert below
        // fails.
        int length = inflater.inflate(raw);
        if (length != raw.length) {
            throw new AssertionError("mapData inflates to " + length + " bytes");
        }
        int[] pixels = new int[128 * 128];
        // ByteBuffer is big-endian by default, which matches the ARGB layout of mapData.
        java.nio.ByteBuffer.wrap(raw).asIntBuffer().get(pixels);
        return pixels;
    }

    /** The RGB of the brightest opaque pixel of a PNG: the top row of a stand-in item square. */
    static int brightestRgb(Path png) throws IOException {
        java.awt.image.BufferedImage image = javax.imageio.ImageIO.read(png.toFile());
        int brightest = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int argb = image.getRGB(x, y);
                // Alpha above 200 counts as opaque. "Brightest" means the largest 24-bit RGB
                // value, so the red byte outranks green and blue.
                if ((argb >>> 24) > 200 && (argb & 0xFFFFFF) > (brightest & 0xFFFFFF)) {
                    brightest = argb;
                }
            }
        }
        // If no pixel is opaque, this returns 0.
        return brightest & 0xFFFFFF;
    }

    /** Asserts two RGB colours agree to within 8 per channel. */
    static void assertColor(int expected, int actual) {
        // Shifts 0, 8 and 16 check blue, green and red in turn. Alpha is ignored.
        for (int shift = 0; shift <= 16; shift += 8) {
            int e = (expected >> shift) & 255;
            int a = (actual >> shift) & 255;
            if (Math.abs(e - a) > 8) {
                throw new AssertionError("expected colour " + Integer.toHexString(expected & 0xFFFFFF) + " but was " + Integer.toHexString(actual));
            }
        }
    }

    /** Asserts the map's grass is green, water blue and stairs (a block, not air) grey. */
    static void assertTerrain(int grass, int water, int stairs) {
        int[] g = {(grass >> 16) & 255, (grass >> 8) & 255, grass & 255};
        int[] w = {(water >> 16) & 255, (water >> 8) & 255, water & 255};
        int[] s = {(stairs >> 16) & 255, (stairs >> 8) & 255, stairs & 255};
        if (!(g[1] > g[0] && g[1] > g[2])) throw new AssertionError("grass is not green: " + Integer.toHexString(grass));
        if (!(w[2] > w[0] && w[2] > w[1])) throw new AssertionError("water is not blue: " + Integer.toHexString(water));
        // Grey means three equal channels above zero, so a black pixel fails here.
        if (!(s[0] == s[1] && s[1] == s[2] && s[0] > 0)) throw new AssertionError("stairs are not drawn: " + Integer.toHexString(stairs));
    }

    /** The objects of the "hotbar" array. */
    static List<String> hotbar(String json) {
        List<String> items = new ArrayList<>();
        // The text runs from "hotbar":[ to the first "]" after it. Slot objects must not hold
        // nested braces. If there is no hotbar key, substring throws.
        Matcher m = Pattern.compile("\\{[^{}]*\\}").matcher(json.substring(json.indexOf("\"hotbar\":["), json.indexOf(']', json.indexOf("\"hotbar\":["))));
        while (m.find()) {
            items.add(m.group());
        }
        return items;
    }
}
