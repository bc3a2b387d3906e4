// Stand-in for the GIF library's frame handle, whose native decoder cannot run on the JVM: it
// decodes with the JDK's javax.imageio GIF reader and composes the frames in order, as a viewer
// shows them.
package pl.droidsonroids.gif;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.MemoryCacheImageInputStream;

import org.w3c.dom.Node;

public class GifInfoHandle {

    private static final String IMAGE_FORMAT = "javax_imageio_gif_image_1.0";

    public final int imageCount;
    public final int width;
    public final int height;
    /** Each frame's delay in milliseconds. */
    final int[] delays;

    private final ImageReader reader;
    private final int[] canvas;
    /** What the canvas becomes before the next frame is drawn, by the last frame's disposal; null keeps it. */
    private int[] disposed;
    private int current = -1;

    private GifInfoHandle(ImageReader reader) throws IOException {
        this.reader = reader;
        imageCount = reader.getNumImages(true);
        Node screen = child(reader.getStreamMetadata().getAsTree("javax_imageio_gif_stream_1.0"),
                "LogicalScreenDescriptor");
        width = number(screen, "logicalScreenWidth");
        height = number(screen, "logicalScreenHeight");
        delays = new int[imageCount];
        for (int i = 0; i < imageCount; i++) {
            Node control = child(reader.getImageMetadata(i).getAsTree(IMAGE_FORMAT), "GraphicControlExtension");
            delays[i] = number(control, "delayTime") * 10;
        }
        canvas = new int[width * height];
    }

    public static GifInfoHandle openFile(String filePath, boolean justDecodeMetaData) throws IOException {
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(new MemoryCacheImageInputStream(
                new ByteArrayInputStream(Files.readAllBytes(Paths.get(filePath)))));
        return new GifInfoHandle(reader);
    }

    /** Draws frame index, composed over the frames before it, into bitmap; returns its delay in ms. */
    public int seekToFrame(int index, Bitmap bitmap) {
        if (index < current) {
            reset();
        }
        try {
            while (current < index) {
                draw(++current);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        bitmap.setPixels(canvas, 0, width, 0, 0, width, height);
        return delays[index];
    }

    public void reset() {
        current = -1;
        disposed = null;
        Arrays.fill(canvas, 0);
    }

    /** Releases the decoder; the handle is not used afterwards. */
    public void recycle() {
        reader.dispose();
    }

    private void draw(int index) throws IOException {
        if (disposed != null) {
            System.arraycopy(disposed, 0, canvas, 0, canvas.length);
        }
        Node image = reader.getImageMetadata(index).getAsTree(IMAGE_FORMAT);
        Node descriptor = child(image, "ImageDescriptor");
        Node control = child(image, "GraphicControlExtension");
        String disposal = control == null ? "none" : attribute(control, "disposalMethod");
        // Both restoring disposals start from the canvas as it was before this frame; the
        // background one then clears this frame's area.
        disposed = disposal.startsWith("restoreTo") ? canvas.clone() : null;
        boolean clear = disposal.equals("restoreToBackgroundColor");

        BufferedImage frame = reader.read(index);
        int left = number(descriptor, "imageLeftPosition");
        int top = number(descriptor, "imageTopPosition");
        int right = Math.min(width, left + frame.getWidth());
        int bottom = Math.min(height, top + frame.getHeight());
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                int argb = frame.getRGB(x - left, y - top);
                if (argb >>> 24 != 0) {
                    canvas[y * width + x] = argb;
                }
                if (clear) {
                    disposed[y * width + x] = 0;
                }
            }
        }
    }

    private static Node child(Node parent, String name) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeName().equals(name)) {
                return node;
            }
        }
        return null;
    }

    private static String attribute(Node node, String name) {
        return node.getAttributes().getNamedItem(name).getNodeValue();
    }

    private static int number(Node node, String name) {
        return node == null ? 0 : Integer.parseInt(attribute(node, name));
    }
}
