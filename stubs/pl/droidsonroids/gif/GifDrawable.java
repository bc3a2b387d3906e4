// Stand-in for the GIF library's drawable, whose native decoder cannot run on the JVM: it shows
// the GIF's first frame, decoded by GifInfoHandle, at the GIF's size.
package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;

public class GifDrawable extends BitmapDrawable {

    private int duration;

    public GifDrawable(String filePath) throws IOException {
        this(GifInfoHandle.openFile(filePath, false));
    }

    private GifDrawable(GifInfoHandle handle) {
        super(null, firstFrame(handle));
        for (int delay : handle.delays) {
            duration += delay;
        }
    }

    private static Bitmap firstFrame(GifInfoHandle handle) {
        Bitmap bitmap = Bitmap.createBitmap(handle.width, handle.height, Bitmap.Config.ARGB_8888);
        bitmap.setDensity(Bitmap.DENSITY_NONE);
        handle.seekToFrame(0, bitmap);
        return bitmap;
    }

    /** The sum of the frames' delays in milliseconds. */
    public int getDuration() {
        return duration;
    }

    /** Only the first frame is shown, so there is no animation to rewind. */
    public void reset() {
    }

    public void recycle() {
        getBitmap().recycle();
    }
}
