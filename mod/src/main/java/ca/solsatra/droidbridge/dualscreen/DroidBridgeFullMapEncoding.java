/*
 * Serializes a fixed block of 16384 ARGB ints into a compressed Base64 string: the ints become
 * 65536 big-endian bytes in alpha, red, green, blue order, which are deflated at the requested
 * level and then Base64-encoded.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.zip.Deflater;

/**
 * Packs the first 16384 ARGB pixels as big-endian bytes, deflates them and
 * returns the result as Base64.
 */
final class DroidBridgeFullMapEncoding {
    private DroidBridgeFullMapEncoding() {
    }

    /**
     * Returns an empty string for a null or short array and on any failure, such as a level that
     * Deflater rejects; pixels beyond index 16383 are ignored. Example: 0xFF102030 becomes the
     * bytes FF 10 20 30.
     */
    static String encodeArgb(int[] pixels, int level) {
        if (pixels == null || pixels.length < 16384) {
            return "";
        }
        try {
            byte[] raw = new byte[65536];
            int offset = 0;
            for (int index = 0; index < 16384; index++) {
                int value = pixels[index];
                raw[offset++] = (byte) ((value >>> 24) & 0xFF);
                raw[offset++] = (byte) ((value >>> 16) & 0xFF);
                raw[offset++] = (byte) ((value >>> 8) & 0xFF);
                raw[offset++] = (byte) (value & 0xFF);
            }
            Deflater deflater = new Deflater(level);
            try {
                deflater.setInput(raw);
                deflater.finish();
                ByteArrayOutputStream out = new ByteArrayOutputStream(8192);
                byte[] buffer = new byte[4096];
                // Drains the output in 4096-byte chunks until finished; a zero count ends the
                // loop, and end() in finally releases the deflater's native memory.
                while (!deflater.finished()) {
                    int count = deflater.deflate(buffer);
                    if (count <= 0) {
                        break;
                    }
                    out.write(buffer, 0, count);
                }
                return Base64.getEncoder().encodeToString(out.toByteArray());
            } finally {
                deflater.end();
            }
        } catch (Throwable ignored) {
            return "";
        }
    }
}
