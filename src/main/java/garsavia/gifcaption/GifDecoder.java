package garsavia.gifcaption;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the block structure of a GIF file: the size of its global color table and each frame's
 * delay. Pixels are not decoded; GifInfoHandle does that.
 */
public class GifDecoder {

    private int gctSize = 0;
    private final List<Integer> delays = new ArrayList<>();

    /** Throws when the file is not a GIF or holds no frame. */
    public void read(String path) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(path)))) {
            byte[] header = new byte[6];
            in.readFully(header);
            if (header[0] != 'G' || header[1] != 'I' || header[2] != 'F') {
                throw new IOException("Not a GIF file");
            }
            // Logical screen descriptor: width, height, packed fields, background, aspect ratio.
            in.skipBytes(4);
            int packed = in.readUnsignedByte();
            in.skipBytes(2);
            gctSize = (packed & 0x80) != 0 ? 2 << (packed & 7) : 0;
            in.skipBytes(3 * gctSize);

            delays.clear();
            int delay = 0;
            for (int block = in.read(); block != 0x3B && block != -1; block = in.read()) {
                if (block == 0x21) {
                    int label = in.readUnsignedByte();
                    byte[] data = readSubBlocks(in);
                    // Graphic control extension: packed fields, then the delay in 1/100 s.
                    if (label == 0xF9 && data.length >= 3) {
                        delay = ((data[1] & 0xFF) | (data[2] & 0xFF) << 8) * 10;
                    }
                } else if (block == 0x2C) {
                    // Image descriptor: position and size, then packed fields.
                    in.skipBytes(8);
                    int imagePacked = in.readUnsignedByte();
                    if ((imagePacked & 0x80) != 0) {
                        in.skipBytes(3 * (2 << (imagePacked & 7)));
                    }
                    in.readUnsignedByte(); // LZW minimum code size
                    readSubBlocks(in);
                    delays.add(delay);
                    delay = 0;
                } else {
                    throw new IOException("Bad GIF block " + block);
                }
            }
        }
        if (delays.isEmpty()) {
            throw new IOException("No frame in GIF file");
        }
    }

    private static byte[] readSubBlocks(DataInputStream in) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int size = in.readUnsignedByte(); size > 0; size = in.readUnsignedByte()) {
            byte[] block = new byte[size];
            in.readFully(block);
            data.write(block);
        }
        return data.toByteArray();
    }

    /** The delay of the given frame in milliseconds. */
    public int getDelay(int frame) {
        return delays.get(frame);
    }

    public int getGCTSize() {
        return gctSize;
    }
}
