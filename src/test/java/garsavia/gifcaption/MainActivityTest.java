/*
 * Checks navigation between the three screens and that the choices on Advanced and Settings
 * persist. Calling launch again builds a new activity, which reads what the previous one stored;
 * the app's files stay in place within one test. The last test corrupts both stored files and
 * expects every value to fall back to its default.
 */
package garsavia.gifcaption;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;

public class MainActivityTest extends AppTestBase {

    /** The start; also writes target/screen.png, a picture of the window for a person to look at. */
    @Test
    public void startsOnCaptionScreen() throws Exception {
        // The title comes from onSectionAttached with the first entry of the sections array.
        assertEquals("Caption", activity.getTitle().toString());
        assertEquals(View.VISIBLE, view(R.id.tap_to_add).getVisibility());
        assertEquals(View.GONE, view(R.id.image_view_layout).getVisibility());

        // The decor view is drawn into a bitmap of its own size; the PNG is written relative to
        // the working directory, so target must exist there.
        View window = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void menuMovesBetweenScreensAndCaptionScreenKeepsItsState() throws Exception {
        // A GIF is picked first so the test can check that the shown image survives the round
        // trip.
        pick(makeGif());
        ((EditText) view(R.id.top_text)).setText("top line");
        ((EditText) view(R.id.bottom_text)).setText("bottom line");

        menu(2);
        assertEquals("Advanced", activity.getTitle().toString());
        // One spinner entry for each entry of VisualEffects.effects.
        assertEquals(VisualEffects.effects.length, ((Spinner) view(R.id.spinner_apply_effect)).getCount());
        menu(3);
        assertEquals("Settings", activity.getTitle().toString());
        // Three optimize choices, the positions ShareTest calls ASK, ALWAYS and NEVER.
        assertEquals(3, ((Spinner) view(R.id.spinner_optimize_size)).getCount());
        menu(1);
        assertEquals("Caption", activity.getTitle().toString());
        // The same BasicFragment instance returns, and the test requires its typed text and picked
        // image to reappear.
        assertEquals("top line", ((EditText) view(R.id.top_text)).getText().toString());
        assertEquals("bottom line", ((EditText) view(R.id.bottom_text)).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.image_view_layout).getVisibility());
    }

    @Test
    public void advancedChoicesAreShownSavedAndRestored() {
        menu(2);
        ((Spinner) view(R.id.spinner_apply_effect)).setSelection(8);
        ((Spinner) view(R.id.spinner_text_effct)).setSelection(0);
        ((SeekBar) view(R.id.seekbar_text_size)).setProgress(5);
        // This label shows the raw progress value.
        assertEquals("Text size: 5", text(R.id.text_text_size));

        // A fresh activity, so the values below can only come from storage.
        launch();
        menu(2);
        assertEquals(8, ((Spinner) view(R.id.spinner_apply_effect)).getSelectedItemPosition());
        assertEquals(0, ((Spinner) view(R.id.spinner_text_effct)).getSelectedItemPosition());
        assertEquals("Text size: 5", text(R.id.text_text_size));
    }

    @Test
    public void settingsAreShownSavedAndRestored() {
        menu(3);
        ((SeekBar) view(R.id.seekbar_target_color_count)).setProgress(1);
        ((SeekBar) view(R.id.seekbar_target_image_quality)).setProgress(80);
        ((SeekBar) view(R.id.seekbar_target_animation_speed)).setProgress(9);
        ((Spinner) view(R.id.spinner_optimize_size)).setSelection(2);
        // These labels are not the raw progress: progress 1 shows 64 colours and progress 9 shows
        // 10 fps.
        assertEquals("GIF color count: 64", text(R.id.text_target_color_count));
        assertEquals("GIF quality: 80%", text(R.id.text_target_image_quality));
        assertEquals("Animation speed: 10 fps", text(R.id.text_target_animation_speed));

        launch();
        // Position 2 reads back as NEVER before the Settings screen is opened, so loading in
        // onCreate alone restores it.
        assertEquals(Settings.OPTIMIZE_SIZE.NEVER, activity.settingsFragment.settings.optimize_size);
        menu(3);
        assertEquals("GIF color count: 64", text(R.id.text_target_color_count));
        assertEquals("GIF quality: 80%", text(R.id.text_target_image_quality));
        assertEquals("Animation speed: 10 fps", text(R.id.text_target_animation_speed));
        assertEquals(2, ((Spinner) view(R.id.spinner_optimize_size)).getSelectedItemPosition());
    }

    @Test
    public void unreadableSettingsFallBackToDefaults() throws Exception {
        for (String file : new String[] {"settings.ini", "advanced.ini"}) {
            // Mode 0 is MODE_PRIVATE; each file is replaced by text that cannot be parsed.
            try (OutputStream out = activity.openFileOutput(file, 0)) {
                out.write("not settings".getBytes());
            }
        }
        launch();
        menu(3);
        // The defaults are 32 colours, 50% quality, 100 fps, text size 10 and text effect position
        // 1.
        assertEquals("GIF color count: 32", text(R.id.text_target_color_count));
        assertEquals("GIF quality: 50%", text(R.id.text_target_image_quality));
        assertEquals("Animation speed: 100 fps", text(R.id.text_target_animation_speed));
        menu(2);
        assertEquals("Text size: 10", text(R.id.text_text_size));
        assertEquals(1, ((Spinner) view(R.id.spinner_text_effct)).getSelectedItemPosition());
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }
}
