/*
 * Covers sharing and saving under each optimize_size mode. Every share must start a chooser
 * wrapping an ACTION_SEND image/gif intent whose stream file lies in Pictures/GIFCaption. shared()
 * takes that intent and assertSameBytes compares contents. The ALWAYS mode and the Optimize answer
 * write output_optimized.gif beside the output on a background thread, so those tests wait for the
 * started activity.
 */
package garsavia.gifcaption;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.Spinner;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ShareTest extends AppTestBase {

    /**
     * Positions in the optimize_size spinner; tests that never call optimize run with the default,
     * which askLetsTheUserChoose expects to ask.
     */
    private static final int ASK = 0, ALWAYS = 1, NEVER = 2;

    @Test
    public void neverSharesTheGeneratedGif() throws Exception {
        optimize(NEVER);
        File output = generate(makeGif(), "Hello world", "bottom");
        view(R.id.button_share).performClick();
        File shared = shared();
        // The name is the first eight characters of the top caption, "Hello world" giving "Hello
        // wo", then eight digits, an underscore, six digits and ".gif".
        assertTrue(shared.getName(), shared.getName().matches("Hello wo\\d{8}_\\d{6}\\.gif"));
        assertSameBytes(output, shared);
    }

    @Test
    public void alwaysOptimizesThenSharesOnce() throws Exception {
        optimize(ALWAYS);
        File output = generate(makeGif(), "Hello", "");
        view(R.id.button_share).performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        File optimized = new File(output.getParent(), "output_optimized.gif");
        assertSameBytes(optimized, shared());
        // At most 32 colours, the default colour count.
        assertTrue(maxColors(optimized) <= 32);
        // Waiting and then running the looper shows that no second share and no toast follow the
        // first share.
        Thread.sleep(200);
        menu(1);
        assertNull(shadowOf(activity).peekNextStartedActivity());
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void askLetsTheUserChoose() throws Exception {
        File output = generate(makeGif(), "Hi", "");
        view(R.id.button_share).performClick();
        // Negative shares the output unchanged; positive optimizes first.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertSameBytes(output, shared());

        view(R.id.button_share).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertSameBytes(new File(output.getParent(), "output_optimized.gif"), shared());
    }

    @Test
    public void optimizationFailureIsShown() throws Exception {
        optimize(ALWAYS);
        // Deleting the generated file makes optimization fail, which must give a toast and no
        // share.
        assertTrue(generate(makeGif(), "Hi", "").delete());
        view(R.id.button_share).performClick();
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Optimization error: "));
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }

    @Test
    public void sharesPickedGifAsIs() throws Exception {
        File gif = makeGif();
        pick(gif);
        view(R.id.button_share).performClick();
        // A picked GIF with no generation is shared byte for byte.
        assertSameBytes(gif, shared());
    }

    @Test
    public void saveCopiesResultToPictures() throws Exception {
        // Item 4 is Save; before any generation it only shows a message.
        menu(4);
        assertEquals("Nothing to save, please create a captioned GIF first.", ShadowToast.getTextOfLatestToast());

        File output = generate(makeGif(), "Saved", "");
        menu(4);
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.startsWith("Saved to: "));
        // The saved path is read from the toast text.
        File saved = new File(toast.substring("Saved to: ".length()));
        assertEquals(gallery(), saved.getParentFile());
        assertSameBytes(output, saved);
    }

    @Test
    public void withoutLicenceGenerateAndShareAreDisabled() {
        // Set before leaving and returning, so the recreated caption screen reads it.
        activity.basicFragment.licenseOK = false;
        menu(2);
        menu(1);
        assertFalse(view(R.id.button_create_gif).isEnabled());
        assertFalse(view(R.id.button_share).isEnabled());
        assertEquals("License", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    private void optimize(int mode) {
        menu(3);
        ((Spinner) view(R.id.spinner_optimize_size)).setSelection(mode);
        menu(1);
    }

    private void answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        // The caption screen is already shown, so this only runs the main looper after the click.
        menu(1);
    }

    /** The file in the ACTION_SEND image/gif intent of the chooser the app started. */
    private File shared() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/gif", send.getType());
        // The stream Uri's path is taken as the file path.
        File file = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(gallery(), file.getParentFile());
        return file;
    }

    private static File gallery() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "GIFCaption");
    }

    private static void assertSameBytes(File expected, File actual) throws Exception {
        assertArrayEquals(Files.readAllBytes(expected.toPath()), Files.readAllBytes(actual.toPath()));
    }
}
