package ca.solsatra.droidbridge.dualscreen;

import java.io.File;
import java.io.IOException;

/** Forge 1.12.2 PNG writer for captured RGBA icons; the encoding is the 1.7.10 one. */
final class Legacy1122Png {
    private Legacy1122Png() {
    }

    /**
     * Delegates unchanged to the 1.7.10 writer with the same RGBA byte layout.
     */
    static void writeRgba(File file, int width, int height, byte[] rgba) throws IOException {
        Legacy1710Png.write(file, width, height, rgba);
    }
}
