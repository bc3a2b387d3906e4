/*
 * Drives the caption screen end to end. Each test builds a GIF, generates a captioned copy and
 * inspects it with ImageMagick and ImageIO. Settings are changed by opening Advanced or Settings
 * through menu and returning to screen 1 before generating, so the choice reaches the encoder. One
 * test calls drawTextToBitmap directly, without generating.
 */
package garsavia.gifcaption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;

public class GenerateTest extends AppTestBase {

    @Test
    public void generateWritesCaptionedGif() throws Exception {
        File output = generate(makeGif(), "Top", "Bottom");

        // The format prints frame count, width, height and delay for each frame, so the check
        // covers size and the delays 10, 20 and 30 of all three frames.
        assertEquals("3 80 60 10\n3 80 60 20\n3 80 60 30\n",
                magick("identify", "-format", "%n %w %h %T\\n", output.getPath()));
        // The label uses integer division, e.g. 2500 bytes shows "Size: 2 kb".
        assertEquals("Size: " + output.length() / 1024 + " kb", ((TextView) view(R.id.text_gif_size)).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.image_view_layout).getVisibility());
        assertEquals(80, ((ImageView) view(R.id.image_view_pick)).getDrawable().getIntrinsicWidth());

        BufferedImage frame = ImageIO.read(output);
        // ImageIO.read returns the first frame; its centre pixel must keep the plain blue, so the
        // captions do not cover the middle.
        assertEquals(0x204080, frame.getRGB(40, 30) & 0xffffff);
        // Rows 0 to 20 and 40 to 60 of the 60-row frame are the top and bottom bands where the two
        // captions go.
        assertTrue(changedRows(frame, 0, 20));
        assertTrue(changedRows(frame, 40, 60));
    }

    @Test
    public void visualEffectFromAdvancedChangesFrames() throws Exception {
        // Advanced must be shown for its spinner to exist; position 8 is Invert.
        menu(2);
        ((Spinner) view(R.id.spinner_apply_effect)).setSelection(8); // Invert
        menu(1);
        File output = generate(makeGif(), "", "");
        // The encoder keeps five bits a channel: 0xdfbf7f, the inverse of 0x204080, becomes 0xd8b878.
        assertEquals(0xd8b878, ImageIO.read(output).getRGB(40, 30) & 0xffffff);
    }

    @Test
    public void colorCountFromSettingsBoundsEachFrame() throws Exception {
        menu(3);
        ((SeekBar) view(R.id.seekbar_target_color_count)).setProgress(1); // 64 colours
        menu(1);
        File source = File.createTempFile("rose", ".gif");
        // Two 80x60 frames of ImageMagick's built-in rose, the second mirrored; "!" forces the
        // exact size despite the aspect ratio.
        magick("convert", "rose:", "-resize", "80x60!", "rose:", "-resize", "80x60!", "-flop", source.getPath());
        File output = generate(source, "", "");

        int colors = maxColors(output);
        // More than 32 colours shows the bound comes from this setting, not from the default of 32
        // seen in MainActivityTest.
        assertTrue(colors + " colours", colors > 32 && colors <= 64);
    }

    @Test
    public void largeLettersUpperCasesCaptions() {
        BasicFragment basic = activity.basicFragment;
        // Drawn with the default text effect, before the effect is changed on the next line.
        Bitmap large = basic.drawTextToBitmap(activity, blank(), "hello", "there", 0);
        activity.advancedFragment.advanced.text_effect = 0; // "None"
        // Matching the upper-case text drawn with "None" shows that the default effect upper-cases
        // the captions; the next check shows that "None" keeps the case.
        assertTrue(large.sameAs(basic.drawTextToBitmap(activity, blank(), "HELLO", "THERE", 0)));
        assertFalse(large.sameAs(basic.drawTextToBitmap(activity, blank(), "hello", "there", 0)));
    }

    @Test
    public void generateWithoutGifDoesNothing() {
        // With no GIF picked, Generate must change nothing; menu(1) only runs the main looper,
        // since screen 1 is already shown.
        view(R.id.button_create_gif).performClick();
        menu(1);
        assertEquals(View.VISIBLE, view(R.id.tap_to_add).getVisibility());
        assertEquals(View.GONE, view(R.id.wait_processing).getVisibility());
        assertFalse(new File(activity.getCacheDir(), "output.gif").exists());
    }

    private static Bitmap blank() {
        // A new bitmap for each call, so no two drawings share pixels.
        return Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
    }

    /** Whether any pixel in rows from..to differs from the first frame's plain colour. */
    private static boolean changedRows(BufferedImage frame, int from, int to) {
        // from is inclusive and to exclusive.
        for (int y = from; y < to; y++) {
            for (int x = 0; x < frame.getWidth(); x++) {
                if ((frame.getRGB(x, y) & 0xffffff) != 0x204080) {
                    return true;
                }
            }
        }
        return false;
    }
}
