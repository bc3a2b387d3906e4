// Stand-in for ImageMagick's Android port, which no registry serves: convert runs Debian's
// ImageMagick `convert` (package imagemagick) with the same arguments.
package magick;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MagickImage {

    /** args[0] is the command name; throws with ImageMagick's message when it fails. */
    public void convert(String[] args) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(args).redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            in.transferTo(output);
        }
        if (process.waitFor() != 0) {
            throw new IOException("convert failed: " + output.toString().trim());
        }
    }
}
