package garsavia.gifcaption;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app as its launcher does and drives it as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    MainActivity activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    void menu(int item) {
        shadowOf(activity).clickMenuItem(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs Debian's ImageMagick with the arguments and returns what it prints. */
    static String magick(String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(Arrays.asList(args));
        command.add(0, "/usr/bin/" + command.remove(0));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        assertTrue(output, process.waitFor() == 0);
        return output;
    }

    /** The largest number of colours in any frame of the GIF. */
    static int maxColors(File gif) throws IOException, InterruptedException {
        return Arrays.stream(magick("identify", "-format", "%k ", gif.getPath()).trim().split(" "))
                .mapToInt(Integer::parseInt).max().getAsInt();
    }

    /** A GIF of three frames made by ImageMagick: blue, green, red with delays 10, 20 and 30 (1/100 s). */
    File makeGif() throws IOException, InterruptedException {
        File gif = File.createTempFile("source", ".gif");
        magick("convert", "-size", "80x60", "-delay", "10", "xc:#204080", "-delay", "20", "xc:#208040",
                "-delay", "30", "xc:#802040", "-loop", "0", gif.getPath());
        return gif;
    }

    /** Taps "tap to add" and picks the file in the chooser. */
    void pick(File file) {
        view(R.id.tap_to_add).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** Picks the GIF, types the captions and waits for Generate to finish. */
    File generate(File gif, String top, String bottom) throws InterruptedException {
        pick(gif);
        ((EditText) view(R.id.top_text)).setText(top);
        ((EditText) view(R.id.bottom_text)).setText(bottom);
        view(R.id.button_create_gif).performClick();
        waitFor(() -> activity.basicFragment.getResultGIF() != null && !activity.basicFragment.isProcessing()
                && view(R.id.bottom_button_layout).getVisibility() == View.VISIBLE);
        return new File(activity.basicFragment.getResultGIF());
    }
}
