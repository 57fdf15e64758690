/*
 * Downsamples a bottom-up RGBA readback of any size to a 64x64 image and wraps it in a minimal
 * PNG. The resampling loop fills a raw scanline buffer, then the encoder writes the signature,
 * IHDR, one zlib-compressed IDAT and IEND, each through writeChunk. Colour is averaged with alpha
 * as an extra weight, so transparent neighbours do not darken edges.
 */
package ca.solsatra.droidbridge.dualscreen;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.ByteBuffer;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Resamples an RGBA glReadPixels buffer (rows bottom-up) into a 64x64 RGBA PNG
 * using alpha-weighted bilinear filtering. Returns null when the input is
 * invalid or no visible pixel was produced.
 */
public final class DroidBridge116IconNormalizer {
    public static final int OUTPUT_SIZE = 64;
    private DroidBridge116IconNormalizer() {}

    public static byte[] encodeNormalizedPng(ByteBuffer rgba, int width, int height) throws Exception {
        // The product is computed in long so large sizes cannot overflow int; reads use absolute
        // get, so only the limit bounds them.
        if (rgba == null || width <= 0 || height <= 0 || (long) width * height * 4L > rgba.limit()) return null;
        // Each PNG scanline is a filter byte plus 64 RGBA pixels: 257 bytes, 16448 in total.
        int rowBytes = 1 + OUTPUT_SIZE * 4;
        byte[] raw = new byte[rowBytes * OUTPUT_SIZE];
        int out = 0;
        boolean alphaSeen = false;
        for (int y = 0; y < OUTPUT_SIZE; y++) {
            raw[out++] = 0;
            // Source coordinate of this output row's pixel centre, kept inside the first source row.
            float sy = Math.max(0f, ((y + 0.5f) * height / OUTPUT_SIZE) - 0.5f);
            int y0 = clamp((int) Math.floor(sy), 0, height - 1);
            int y1 = Math.min(height - 1, y0 + 1);
            float fy = Math.max(0f, Math.min(1f, sy - (float) Math.floor(sy)));
            for (int x = 0; x < OUTPUT_SIZE; x++) {
                // With a 40-pixel-wide source, x=10 gives 10.5*40/64-0.5 = 6.0625, blending
                // columns 6 and 7 with fx=0.0625; at x=0 the negative value is clamped to 0.
                float sx = Math.max(0f, ((x + 0.5f) * width / OUTPUT_SIZE) - 0.5f);
                int x0 = clamp((int) Math.floor(sx), 0, width - 1);
                int x1 = Math.min(width - 1, x0 + 1);
                float fx = Math.max(0f, Math.min(1f, sx - (float) Math.floor(sx)));
                float alpha = 0f, red = 0f, green = 0f, blue = 0f;
                for (int yy = 0; yy < 2; yy++) {
                    // The readback rows run bottom-up, so the source row is
                    // flipped to make output row 0 the top of the image.
                    int sy0 = yy == 0 ? y0 : y1;
                    float wy = yy == 0 ? 1f - fy : fy;
                    for (int xx = 0; xx < 2; xx++) {
                        int source = (xx == 0 ? x0 : x1);
                        float weight = wy * (xx == 0 ? 1f - fx : fx);
                        int pos = ((height - 1 - sy0) * width + source) * 4;
                        float sampleAlpha = (rgba.get(pos + 3) & 0xff) / 255f;
                        // Scaling each bilinear weight by the sample's alpha turns alpha into the
                        // covered weight and red, green and blue into premultiplied sums.
                        float effectiveWeight = weight * sampleAlpha;
                        alpha += effectiveWeight;
                        red += effectiveWeight * (rgba.get(pos) & 0xff);
                        green += effectiveWeight * (rgba.get(pos + 1) & 0xff);
                        blue += effectiveWeight * (rgba.get(pos + 2) & 0xff);
                    }
                }
                // Dividing by alpha un-premultiplies: opaque red at weight 0.5 plus a transparent
                // texel gives alpha 0.5 and red 127.5, so the pixel keeps red 255 with alpha
                // round(127.5) = 128.
                if (alpha > 0.0001f) {
                    raw[out++] = (byte) roundByte(red / alpha);
                    raw[out++] = (byte) roundByte(green / alpha);
                    raw[out++] = (byte) roundByte(blue / alpha);
                    int outAlpha = roundByte(alpha * 255f);
                    raw[out++] = (byte) outAlpha;
                    // An alpha of 5 or lower does not count as visible, so faint residue alone
                    // still makes the method return null.
                    if (outAlpha > 5) {
                        alphaSeen = true;
                    }
                } else {
                    out += 4; // leave RGBA zero for fully transparent pixels
                }
            }
        }
        if (!alphaSeen) return null;
        ByteArrayOutputStream png = new ByteArrayOutputStream(16000);
        DataOutputStream stream = new DataOutputStream(png);
        stream.writeLong(0x89504E470D0A1A0AL);
        ByteArrayOutputStream header = new ByteArrayOutputStream(13);
        DataOutputStream hd = new DataOutputStream(header);
        // Header: 64x64, 8 bits per channel, colour type 6 (RGBA), then the default compression,
        // filter and interlace methods.
        hd.writeInt(OUTPUT_SIZE); hd.writeInt(OUTPUT_SIZE); hd.writeByte(8);
        hd.writeByte(6); hd.writeByte(0); hd.writeByte(0); hd.writeByte(0);
        hd.flush();
        writeChunk(stream, "IHDR", header.toByteArray());
        ByteArrayOutputStream compressed = new ByteArrayOutputStream(12000);
        // Level 1 favours speed. Closing a DeflaterOutputStream does not end a Deflater the caller
        // supplied, so end() in the outer finally frees its native memory.
        Deflater deflater = new Deflater(1);
        try {
            DeflaterOutputStream deflaterStream = new DeflaterOutputStream(compressed, deflater);
            try { deflaterStream.write(raw); deflaterStream.finish(); } finally { deflaterStream.close(); }
        } finally { deflater.end(); }
        writeChunk(stream, "IDAT", compressed.toByteArray());
        writeChunk(stream, "IEND", new byte[0]);
        stream.flush();
        return png.toByteArray();
    }

    private static int clamp(int value, int low, int high) { return Math.max(low, Math.min(high, value)); }
    /**
     * Clamping after Math.round keeps the result in 0..255 even when float error pushes a quotient
     * past 255.
     */
    private static int roundByte(float value) { return Math.min(255, Math.max(0, Math.round(value))); }

    /**
     * Writes one chunk as length, type, data and a CRC-32 computed over type and data only.
     */
    private static void writeChunk(DataOutputStream stream, String type, byte[] data) throws Exception {
        byte[] name = type.getBytes("US-ASCII");
        stream.writeInt(data.length);
        stream.write(name);
        stream.write(data);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        stream.writeInt((int) crc.getValue());
    }
}
